package org.brarimex.filters3.extractor.htmllexer;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.extractor.html.ExtractionRules;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Node;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Remark;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Tag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Text;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.abbreviations.AbbreviationFactory;
import org.brarimex.foundation3.abbreviations.Abbreviations;

/**
 * Moves formatting around a line of nodes into the before/after lists, then splits it at breaking
 * BRs. getTagLists holds alternating lists: even indexes are skeletons, odd indexes are segments,
 * and the first and last lists are always skeletons.
 */
public class BrSimplifier implements Simplifier
{

    /**
     * Flag 32 is Pattern.DOTALL, so text spanning line breaks still matches. The text must end in
     * ".", "?" or "!" followed only by whitespace. "Done. " matches; "Mr. Smith" does not.
     */
    private static final Pattern re_trailingEsp = Pattern.compile("^.*(\\.|\\?|\\!)\\s*$", 32);

    // states
    private static int s_SKELETON = 0;

    private static int s_SEGMENT  = 1;

    private Configuration m_configuration;

    // rules
    private Locale m_locale;

    /**
     * Never changed in this class, so removeOuterFormatting always takes the two-tag branch.
     */
    private boolean trulyTradosCompatible = true;

    private ExtractionRules m_rules;

    // lines of tags to be simplified
    private ArrayList<Node> m_before;

    private ArrayList<Node> m_tags;

    private ArrayList<Node> m_after;

    // results
    private ArrayList<ArrayList<Node>> m_tagLists = new ArrayList<ArrayList<Node>>();
    
    public BrSimplifier(ExtractionRules p_rules, ArrayList<Node> p_before,
            ArrayList<Node> p_tags, ArrayList<Node> p_after, Locale p_locale)
    {
        m_rules = p_rules;
        m_before = p_before;
        m_tags = p_tags;
        m_after = p_after;
        m_locale = p_locale;
    }
    
    public void setConfiguration(Configuration config)
    {
        m_configuration = config;
    }

    // ACCESS METHODS ---------------------------------------------------------
    public ArrayList<ArrayList<Node>> getTagLists()
    {
        // Empty until simplify has run.
        return m_tagLists;
    }

    // OTHER METHODS --------------------------------------------------------
    public void simplify()
    {
        // remove unnecessary tags around and between text
        simplifyPass1();

        // at this point the "tags" list may have been changed (paired tags
        // may have been removed). There may now be no tags left.
        if (containsBr())
        {
            // Both segmenting methods set m_before, m_tags and m_after to null, so simplify can
            // run only once per instance.
            segmentByBr();
            simplifyPass2();
        }
        else
        {
            // no BR to handle => no segmentation needed,
            // but we still want the simplification result
            segmentByNothing();
        }

    }

    private void simplifyPass1()
    {
        // remove formatting tags surrounding the entire block
        PairingStatus.reAssignPairingStatus(m_tags, m_rules);
        // Pairing status must be assigned first, because removeOuterPairedFormatting relies on
        // isPaired and partnerId.
        removeOuterFormatting(m_before, m_tags, m_after);

        // At this point the partners of some paired tags may have been
        // removed, so we need to re-assign pairing status of remaining tags.
        PairingStatus.reAssignPairingStatus(m_tags, m_rules);
    }

    private void simplifyPass2()
    {
        // repeat simplify for Tag sets around BR elements,
        // until nothing changes any more.
        boolean b_changed = true;
        // After a merge the indexes shift and max is stale, so the scan restarts from index 0. The
        // loop ends only after a full pass leaves every segment non-empty.
        outer: while(b_changed)
        {
            int state = s_SKELETON;
            int max = m_tagLists.size();
            for(int i = 0; i < max; i++)
            {
                ArrayList<Node> tags = m_tagLists.get(i);
                // The state starts as skeleton and alternates, matching the list layout. A segment
                // is never first or last, so i - 1 and i + 1 always exist.
                if(state == s_SKELETON)
                {
                    // SKELETONs are not simplified
                    state = s_SEGMENT;
                }
                else
                {
                    ArrayList<Node> before = m_tagLists.get(i - 1);
                    ArrayList<Node> after = m_tagLists.get(i + 1);

                    PairingStatus.reAssignPairingStatus(tags, m_rules);
                    removeOuterFormatting(before, tags, after);

                    // At this point the partners of some paired tags may
                    // have been removed, so we need to re-assign pairing
                    // status of remaining tags.
                    PairingStatus.reAssignPairingStatus(tags, m_rules);

                    // An empty segment joins its two skeletons. For example, [S0, G1, S2, G3, S4]
                    // with G1 empty becomes [S0+S2, G3, S4], which keeps the alternation.
                    if(tags.size() == 0){
                        before.addAll(after); // i-1 now holds combined tag sets
                        m_tagLists.remove(i + 1); // remove after
                        m_tagLists.remove(i); // remove segment
                        continue outer;
                    }
                    state = s_SKELETON;
                }
            }
            b_changed = false;
        }
    }

    // add all tags as one single segment
    private void segmentByNothing()
    {
        // The same layout as segmentByBr, with a single segment.
        m_tagLists.add(m_before);
        m_tagLists.add(m_tags);
        m_tagLists.add(m_after);
        m_after = null;
        m_before = null;
        m_tags = null;
    }

    private void segmentByBr()
    {
        int offset, start, end;
        int state = s_SKELETON;
        start = 0;
        end = m_tags.size();
        Node o;
        ArrayList<Node> list = m_before;
        m_tagLists.add(m_before);
        state = s_SKELETON;
        while(start < end)
        {
            o = m_tags.get(start);
            if(o instanceof Tag)
            {
                Tag tag = (Tag) o;
                // A BR breaks the line if the rules always extract BRs, or if isBreakingBr says
                // so. Any other BR stays inside the segment text.
                if(isBr(tag) && (m_rules.doExtractBrAlways() || isBreakingBr(m_tags, start)))
                {
                    // copy any following BR tags into the skeleton
                    if(state == s_SEGMENT)
                    {
                        list = new ArrayList<Node>();
                        m_tagLists.add(list);
                        state = s_SKELETON;
                    }
                    list.add(tag);
                    offset = getLastBrOffset(m_tags, start);
                    // When this loop ends, start points at the first node after the BR run.
                    while(++start <= offset){
                        list.add(m_tags.get(start));
                    }
                    continue;
                }
            }

            if(state == s_SKELETON)
            {
                list = new ArrayList<Node>();
                m_tagLists.add(list);
                state = s_SEGMENT;
            }
            // should handle paired tags and their contents,
            // and pieces of text.
            list.add(o);
            start++;
        }
        // If the line ends in a skeleton, m_after is appended to it. Otherwise m_after becomes the
        // final skeleton.
        if(state == s_SKELETON){
            list.addAll(m_after);
        }
        else{
            m_tagLists.add(m_after);
        }
        m_after = null;
        m_before = null;
        m_tags = null;
    }

    // to decide if the BR terminates the line of Tags,
    // or if is should be part of the next line.
    private boolean isBreakingBr(ArrayList<Node> p_tags, int brOffset)
    {
        // a BR at the start or end of the Tag set always breaks.
        if((brOffset == 0) || (brOffset == p_tags.size() - 1))
        {
            return true;
        }

        // Both neighbours exist here, because the BR is neither the first node nor the last.
        Object first = p_tags.get(brOffset - 1);
        Object last = p_tags.get(brOffset + 1);
        String text;

        // blank text on both sides of the <br/>:
        // consider the <br/> to be a "break" tag
        if(first instanceof Text && last instanceof Text)
        {
            text = ((Text) first).getText();
            if(org.brarimex.foundation3.core.utils.Text.isBlankOrNbsp(text) && org.brarimex.foundation3.core.utils.Text
                    .isBlankOrNbsp(((Text) last).getText()))
            {
                return true;
            }
        }

        // Text ending in a period, question or exclamation mark ends the
        // line, unless it ends with an abbreviation.
        if(first instanceof Text)
        {
            text = ((Text) first).getText();
            // Text such as "Hello world. " ends a line, unless the abbreviation pattern matches,
            // as it may for "etc.".
            if(re_trailingEsp.matcher(text).matches())
            {
                // it's probably not an abbreviation
                if(!endsWithAbbreviation(text))
                {
                    return true;
                }
            }
        }

        // "aword...<br />"
        Text before = getTextBefore(p_tags, brOffset);
        // Blank text, tags and remarks are skipped, so "word.</b><br/>" still breaks.
        if(before != null)
        {
            text = before.getText();
            if(re_trailingEsp.matcher(text).matches())
            {
                // it's probably not an abbreviation
                if(!endsWithAbbreviation(text))
                {
                    return true;
                }
            }
        }
        return false;
    }

    // returns the nearest non-blank text before the BR,
    // skipping blank text, tags and remarks.
    private Text getTextBefore(ArrayList<Node> p_tags, int brOffset)
    {
        int i = brOffset - 1;
        Node o;
        while(i >= 0)
        {
            o = p_tags.get(i);
            if((o instanceof Text && org.brarimex.foundation3.core.utils.Text.isBlankOrNbsp(((Text) o).getText())) ||
				o instanceof Tag ||
                o instanceof Remark)
            {
                i--;
                continue;
            }
            else
            {
                if(o instanceof Text)
                {
                    return (Text) o;
                }
                // Any other node type ends the search without a result.
                break;
            }
        }
        return null;
    }

    // p_brOffset is offset of a BR tag.
    // returns the offset of the last element in the run of BRs,
    // remarks and blank text that follows it.
    private int getLastBrOffset(ArrayList<Node> p_tags, int brOffset)
    {
        String text;
        int i, result;
        Node o;
        result = brOffset;
        for(i = brOffset + 1; i < p_tags.size(); i++)
        {
            o = m_tags.get(i);
            if(o instanceof Text)
            {
                text = ((Text) o).getText();
                // Blank text and an encoded carriage return ("&#xd;" or "&#13;", with or without
                // one trailing space) belong to the BR run.
                if(org.brarimex.foundation3.core.utils.Text.isBlankOrNbsp(text) || "&#xd;".equals(text) || "&#xd; ".equals(text) ||
                        "&#13;".equals(text) || "&#13; ".equals(text))
                {
                    result = i;
                    continue;
                }
                break;
            }
            else if(o instanceof Remark)
            {
                result = i;
                continue;
            }
            else if(o instanceof Tag && isBr((Tag) o))
            {
                result = i;
                continue;
            }
            break;
        }
        // Equals brOffset when nothing that belongs to the run follows the BR.
        return result;
    }

    private boolean endsWithAbbreviation(String text)
    {
        // Abbreviations are looked up on every call. A null set or a null pattern means no
        // abbreviation, so the punctuation ends the line.
        Abbreviations abbrevs = new AbbreviationFactory().getAbbreviations(m_locale, m_configuration);
        if(abbrevs == null){
            return false;
        }
        Pattern pattern = abbrevs.getRegexp();
        if(pattern == null){
            return false;
        }
        Matcher matcher = pattern.matcher(text.trim());
        return matcher.find();
    }

    /*
     * Moves formatting that surrounds the whole tag list into p_before and
     * p_after. In Trados compatible mode only an outer tag pair is moved, and
     * only when the list holds exactly two tags.
     */
    private void removeOuterFormatting(ArrayList<Node> p_before, ArrayList<Node> p_tags, ArrayList<Node> p_after)
    {
        if(trulyTradosCompatible){
            // Only Tag nodes are counted. "<b>xyz</b>" has two tags, so its pair can be moved out.
            // With three or more tags, nothing is moved.
            if(tagCount(p_tags) == 2){
                removeOuterPairedFormatting(p_before, p_tags, p_after);
            }
        }
        else{
            // repeat, because p_tags changes each iteration
            boolean changed = true;
            // Each helper reports whether it moved something. The loop repeats until none does or
            // the list is empty.
            while(changed && (p_tags.size() > 0))
            {
                changed = false;
                changed |= removeLeadingFormatting(p_before, p_tags, p_after);
                changed |= removeTrailingFormatting(p_before, p_tags, p_after);
                changed |= removeOuterPairedFormatting(p_before, p_tags, p_after);
            }
        }
    }

    // moves leading isolated tags, BRs, remarks and blank text to p_before
    private boolean removeLeadingFormatting(ArrayList<Node> p_before, ArrayList<Node> p_tags, ArrayList<Node> p_after)
    {
        boolean result = false;
        boolean b_changed = true;
        Object o;
        Tag tag;
        Text text;
        while(b_changed && (p_tags.size() > 0))
        {
            o = p_tags.get(0);
            b_changed = false;

            if(o instanceof Tag)
            {
                tag = (Tag) o;
                // A leading paired tag stops the removal. Paired tags are handled only by
                // removeOuterPairedFormatting.
                if(tag.isIsolated() || isBr(tag))
                {
                    p_before.add(tag);
                    p_tags.remove(0);
                    result = true;
                    b_changed = true;
                }
            }
            else if(o instanceof Remark)
            {
                p_before.add((Remark) o);
                p_tags.remove(0);
                result = true;
                b_changed = true;
            }
            // blank text only means something within a text flow
            else if(o instanceof Text)
            {
                text = (Text) o;
                String string = text.getText();
                if(org.brarimex.foundation3.core.utils.Text.isBlankOrNbsp(string))
                {
                    p_before.add((Text) o);
                    p_tags.remove(0);
                    result = true;
                    b_changed = true;
                }
            }
        }
        return result;
    }

    // see removeLeadingFormatting
    private boolean removeTrailingFormatting(ArrayList<Node> p_before, ArrayList<Node> p_tags, ArrayList<Node> p_after)
    {
        boolean result = false;
        boolean b_changed = true;
        Object o;
        Tag tag;
        Text text;
        while(b_changed && (p_tags.size() > 0))
        {
            o = p_tags.get(p_tags.size() - 1);
            b_changed = false;

            if(o instanceof Tag)
            {
                tag = (Tag) o;
                if(tag.isIsolated() || isBr(tag))
                {
                    // Nodes taken from the end are inserted at the front of p_after, which keeps
                    // document order.
                    p_after.add(0, tag);
                    p_tags.remove(p_tags.size() - 1);
                    result = true;
                    b_changed = true;
                }
            }
            else if(o instanceof Remark)
            {
                p_after.add(0, (Remark) o);
                p_tags.remove(p_tags.size() - 1);
                result = true;
                b_changed = true;
            }
            else if(o instanceof Text)
            {
                text = (Text) o;
                // blank text only means something within a text flow
                String string = text.toString();
                if(org.brarimex.foundation3.core.utils.Text.isBlankOrNbsp(string))
                {
                    p_after.add((Text) o);
                    p_tags.remove(p_tags.size() - 1);
                    result = true;
                    b_changed = true;
                }
            }
        }
        return result;
    }

    /**
     * Rule: move outer-most paired tags that surround all remaining content
     * into p_before and p_after.
     * 
     * For example: "<a><b>xyz</b></a>" becomes "xyz".
     */
    private boolean removeOuterPairedFormatting(ArrayList<Node> p_before, ArrayList<Node> p_tags,
            ArrayList<Node> p_after)
    {
        boolean result = false;
        boolean b_changed = true;

        // if there is nothing left in the Tag list,
        // or only one tag, we know there is nothing more to simplify.
        while(b_changed && (p_tags.size() >= 2))
        {
            Object o1 = p_tags.get(0);
            Object o2 = p_tags.get(p_tags.size() - 1);
            b_changed = false;

            if((o1 instanceof Tag) && (o2 instanceof Tag))
            {
                Tag t1 = (Tag) o1;
                Tag t2 = (Tag) o2;
                // The first and last tags must be partners of each other. Each pass peels one
                // level: "<b><i>x</i></b>" moves b, then i.
                if(t1.isPaired() && t2.isPaired() && t1.partnerId() == t2.partnerId())
                {
                    // Under Trados, HTML links <a> are
                    // never removed.
                    if(t1.getTagName().equalsIgnoreCase("A"))
                    {
                        // This stops all peeling, so pairs nested inside an outer <a> stay as
                        // well.
                        break;
                    }
                    // Under Trados, HTML nontranslatable spans (<jsp:text> ...
                    // </jsp:text>)
                    // are never removed. We cannot have leading or trailing
                    // newline, whitespace or other tags added as a
                    // consequence of simplifying.
                    if(t1.isNontranslatableSpan())
                    {
                        break;
                    }
                    p_before.add(t1);
                    // Closing tags go to the front of p_after, so peeling "<b><i>x</i></b>" leaves
                    // p_after as [</i>, </b>].
                    p_after.add(0, t2);
                    p_tags.remove(p_tags.size() - 1);
                    p_tags.remove(0);
                    result = true;
                    b_changed = true;
                }
            }
        }
        return result;
    }

    /**
     * Text and remark nodes are not counted.
     */
    private int tagCount(ArrayList<Node> tags)
    {
        int result = 0;
        int max = tags.size();
        Object o;
        for(int i = 0; i < max; i++)
        {
            o = tags.get(i);
            if(o instanceof Tag)
            {
                result++;
            }
        }
        return result;
    }

    private boolean containsBr()
    {
        int max = m_tags.size();
        Object o;
        for(int i = 0; i < max; i++)
        {
            o = m_tags.get(i);
            if((o instanceof Tag) && (isBr((Tag) o)))
            {
                return true;
            }
        }
        return false;
    }

    // this is correct for both XHTML and HTML
    private boolean isBr(Tag tag)
    {
        // The match ignores case, so "br", "BR" and XHTML "<br/>" all match.
        return tag.getTagName().equalsIgnoreCase("BR");
    }
}
