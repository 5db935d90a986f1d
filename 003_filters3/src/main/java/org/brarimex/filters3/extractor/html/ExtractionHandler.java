/*
 * Turns HTML parser events into pseudo-DOM skeleton and translatable runs. Inline tags, text,
 * newlines, comments and declarations collect in m_candidates. Any block-level event calls
 * flushText, which moves the leading and trailing elements that open no text into the skeleton and
 * emits the rest as one run, with a tag generator around each tag. A start tag with an attribute
 * the rules mark as a non-translatable paragraph turns on skip mode: everything is copied to the
 * skeleton until its matching end tag, counted with m_depth. Translatable attributes and embedded
 * JavaScript are extracted as tags reach the skeleton.
 */
package org.brarimex.filters3.extractor.html;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.common.BaseExtractor;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.ExtractorInput;
import org.brarimex.filters3.common.TagGenerationContext;
import org.brarimex.filters3.pseudodom.DocumentElement;
import org.brarimex.filters3.pseudodom.PseudoDom;
import org.brarimex.filters3.pseudodom.SubGenerator;
import org.brarimex.filters3.pseudodom.TagGenerator;
import org.brarimex.foundation3.codec.HtmlCodec;
import org.brarimex.foundation3.core.utils.Text;

/**
 * Receives the parser events and writes the pseudo-DOM. Text and inline tags are gathered until a
 * block-level event; then they become one translatable run (with the inline tags as TMX tags) when
 * they hold visible text, or go to the skeleton when they do not. Translatable attributes, meta
 * content and JavaScript in script elements and event attributes are extracted from the tags.
 */
public class ExtractionHandler implements HtmlHandler
{
    /** Elements with no end tag; they become placeholders. */
    private static final String VOID_TAGS = ",area,base,br,col,embed,hr,img,input,link,meta,param,source,wbr,";

    private PseudoDom m_output;

    private BaseExtractor m_extractor;

    private TagGenerationContext m_tagGenerator;

    private ExtractionRules m_rules;

    /**
     * Elements of the run being gathered, in source order; flushText empties the list each time it
     * runs.
     */
    private ArrayList<HtmlObjects.HtmlElement> m_candidates = new ArrayList<HtmlObjects.HtmlElement>();

    /**
     * Set once any gathered text is not blank after HTML decoding, so a run of only "&nbsp;"
     * leaves it false. flushText reads it to decide whether the run is translatable at all.
     */
    private boolean m_containsText;

    /** Name of the element that is copied whole to the skeleton, or null; m_depth counts nesting. */
    private String m_skippable;

    private int m_depth;

    /**
     * Decodes entities before the blank test, so text made only of entity spaces counts as blank.
     */
    private HtmlCodec m_htmlDecoder = new HtmlCodec();

    protected ExtractionHandler(ExtractorInput input, PseudoDom output, BaseExtractor extractor, ExtractionRules rules)
    {
        m_output = output;
        m_extractor = extractor;
        m_tagGenerator = extractor.getTagGenerationContext();
        m_rules = rules;
    }

    /**
     * Clears the run, the skip state and the tag numbering, so a parse starts with nothing
     * pending.
     */
    public void handleStart()
    {
        m_candidates.clear();
        m_containsText = false;
        m_skippable = null;
        m_tagGenerator.reset();
    }

    /**
     * The last run has no block-level event after it to end it, so it is flushed here.
     */
    public void handleFinish()
    {
        flushText();
        m_tagGenerator.reset();
    }

    public void handleText(HtmlObjects.Text t)
    {
        if (!skip(t))
        {
            // The |= keeps the flag once it is set; a later blank text does not clear it.
            m_containsText |= !Text.isBlankOrNbsp(m_htmlDecoder.decodeString(t.text, null));
            m_candidates.add(t);
        }
    }

    public void handleNewline(HtmlObjects.Newline n)
    {
        if (!skip(n))
        {
            m_candidates.add(n);
        }
    }

    /**
     * Inside a pending run a comment becomes a placeholder; with no run pending it goes to the
     * skeleton.
     */
    public void handleComment(HtmlObjects.Comment c)
    {
        addToText(c);
    }

    public void handleDeclaration(HtmlObjects.Declaration d)
    {
        addToText(d);
    }

    public void handlePI(HtmlObjects.PI p)
    {
        toSkeleton(p);
    }

    public void handleStartTag(HtmlObjects.Tag t)
    {
        // In skip mode only a non-void start tag with the skipped name raises m_depth. For
        // example, <div><div></div></div> ends skipping at the second </div>, not the first.
        if (m_skippable != null)
        {
            if (t.name.equalsIgnoreCase(m_skippable) && !isEmpty(t))
            {
                m_depth++;
            }
            m_output.addSkeleton(t.tag);
            return;
        }
        // Void or self-closed tags never start skip mode, since no end tag would bring m_depth
        // back to zero.
        if (!isEmpty(t))
        {
            for (HtmlObjects.Attribute a : t.attributes)
            {
                if (a.value != null && m_rules.isNonTranslatableParagraph(t.name, a.name, a.getValue()))
                {
                    // The pending run is flushed first so that its text keeps its place before the
                    // skipped element in the output.
                    flushText();
                    m_skippable = t.name;
                    m_depth = 1;
                    m_output.addSkeleton(t.tag);
                    return;
                }
            }
        }
        // Inline tags join the run; any other tag ends it and goes to the skeleton with its
        // attributes extracted.
        if (m_rules.isInlineTag(t.name))
        {
            m_candidates.add(t);
        }
        else
        {
            flushText();
            addTagToSkeleton(t);
        }
    }

    public void handleEndTag(HtmlObjects.EndTag t)
    {
        if (m_skippable != null)
        {
            m_output.addSkeleton(t.text);
            // The end tag is written even when it closes the skipped element. Only end tags with
            // the skipped name lower m_depth.
            if (t.tag.equalsIgnoreCase(m_skippable) && --m_depth == 0)
            {
                m_skippable = null;
            }
            return;
        }
        if (m_rules.isInlineTag(t.tag))
        {
            m_candidates.add(t);
        }
        else
        {
            toSkeleton(t);
        }
    }

    /**
     * End tags reported through this callback always end the run and go to the skeleton.
     */
    public void handleCFEndTag(HtmlObjects.EndTag t)
    {
        toSkeleton(t);
    }

    public void handleScript(HtmlObjects.Script s)
    {
        // The script stays in the skeleton inside a skipped element or when JavaScript extraction
        // is off.
        if (m_skippable == null && m_rules.doExtractJavascript())
        {
            flushText();
            switchToFormat("javascript", s.text);
        }
        else
        {
            toSkeleton(s);
        }
    }

    public void handleStyle(HtmlObjects.Style s)
    {
        toSkeleton(s);
    }

    /** Copies an element inside a skipped element to the skeleton; true if it did. */
    private boolean skip(HtmlObjects.HtmlElement e)
    {
        if (m_skippable != null)
        {
            m_output.addSkeleton(e.toHtml());
        }
        return m_skippable != null;
    }

    /** Comments, declarations (and code blocks of other formats) inside text stay there as placeholders. */
    protected void addToText(HtmlObjects.HtmlElement e)
    {
        // Keeps runs from starting with a comment or declaration: with nothing pending, the
        // element goes to the skeleton.
        if (m_candidates.isEmpty())
        {
            toSkeleton(e);
        }
        else if (!skip(e))
        {
            m_candidates.add(e);
        }
    }

    /** Ends the current text and copies the element to the skeleton. */
    protected void toSkeleton(HtmlObjects.HtmlElement e)
    {
        if (!skip(e))
        {
            flushText();
            m_output.addSkeleton(e.toHtml());
        }
    }

    private static boolean isEmpty(HtmlObjects.Tag t)
    {
        // Commas frame the name so that "b" does not match inside ",br,": searching for ",b,"
        // finds nothing.
        return t.isEmpty || VOID_TAGS.contains("," + t.name.toLowerCase(Locale.ROOT) + ",");
    }

    private void flushText()
    {
        List<HtmlObjects.HtmlElement> list = m_candidates;
        // With no visible text, the whole run goes to the skeleton unchanged, tags and whitespace
        // included.
        if (!m_containsText)
        {
            toSkeleton(list);
            list.clear();
            return;
        }
        int n = list.size();
        // first is the first element that opens text, last the final one. Tracing <i>, " ", <b>,
        // "Hi", </b>, newline: <i> has no partner in the run and " " is blank, so first is 2. The
        // newline is neither text nor paired, so last is 4. Then <i> and " " go to the skeleton,
        // <b>Hi</b> becomes the run, and the newline follows in the skeleton.
        boolean[] paired = pair(list);
        int first = 0;
        while (first < n && !opensText(list.get(first), paired[first]))
        {
            first++;
        }
        int last = n - 1;
        while (last > first && !opensText(list.get(last), paired[last]))
        {
            last--;
        }
        toSkeleton(list.subList(0, first));
        for (int i = first; i <= last; i++)
        {
            HtmlObjects.HtmlElement e = list.get(i);
            if (e instanceof HtmlObjects.Text || e instanceof HtmlObjects.Newline)
            {
                // Each text and newline inside the run is added with the "html" datatype and the
                // "text" type.
                m_output.addTranslatable(e.toHtml());
                m_output.setTranslatableAttrs("html", null, "text");
            }
            else if (e instanceof HtmlObjects.Tag)
            {
                HtmlObjects.Tag t = (HtmlObjects.Tag) e;
                TagGenerator tg;
                if (isEmpty(t))
                {
                    // Void tags get a placeholder named by the lower-case tag. Other start tags
                    // pass whether their partner is missing from the run and whether they have
                    // attributes.
                    tg = m_tagGenerator.getPlaceholderTag(t.name.toLowerCase(Locale.ROOT));
                }
                else
                {
                    tg = m_tagGenerator.getStartTag(t.name, !paired[i], !t.attributes.isEmpty());
                }
                if (t.name.equalsIgnoreCase("br"))
                {
                    // A br is marked as a line break with a single space as its equivalent text.
                    tg.setInlineType("lb");
                    tg.setEquivText(" ");
                }
                addTagToTranslatable(tg, t);
            }
            else
            {
                TagGenerator tg;
                if (e instanceof HtmlObjects.EndTag)
                {
                    tg = m_tagGenerator.getEndTag(((HtmlObjects.EndTag) e).tag, !paired[i]);
                }
                else
                {
                    // Comments and declarations get placeholders named "comment" and
                    // "declaration". Any other element class gets "x-" plus its lower-case simple
                    // class name.
                    tg = m_tagGenerator.getPlaceholderTag(e instanceof HtmlObjects.Comment ? "comment"
                            : e instanceof HtmlObjects.Declaration ? "declaration"
                            : "x-" + e.getClass().getSimpleName().toLowerCase(Locale.ROOT));
                }
                m_output.addTranslatable(tg.getStart());
                m_output.addTranslatable(e.toHtml());
                m_output.addTranslatable(tg.getEnd());
            }
        }
        m_tagGenerator.resetInternalCounter();
        toSkeleton(list.subList(last + 1, n));
        list.clear();
        // The flag is cleared here and in handleStart; the blank-run branch above never set it.
        m_containsText = false;
    }

    /** Text that is not blank, or a start tag whose end tag is in the same run. */
    private boolean opensText(HtmlObjects.HtmlElement e, boolean paired)
    {
        if (e instanceof HtmlObjects.Text)
        {
            return !Text.isBlankOrNbsp(m_htmlDecoder.decodeString(((HtmlObjects.Text) e).text, null));
        }
        return paired;
    }

    /** For each start and end tag: whether its partner is in the list. */
    private static boolean[] pair(List<HtmlObjects.HtmlElement> list)
    {
        boolean[] paired = new boolean[list.size()];
        ArrayList<Integer> open = new ArrayList<Integer>();
        for (int i = 0; i < list.size(); i++)
        {
            HtmlObjects.HtmlElement e = list.get(i);
            if (e instanceof HtmlObjects.Tag && !isEmpty((HtmlObjects.Tag) e))
            {
                open.add(i);
            }
            else if (e instanceof HtmlObjects.EndTag)
            {
                // An end tag pairs with the nearest open start tag of the same name, searching
                // backwards. Tags opened after that one are dropped unpaired: in <b><i></b>, b
                // pairs with </b> and <i> stays unpaired. An end tag with no open match stays
                // unpaired.
                for (int j = open.size() - 1; j >= 0; j--)
                {
                    if (((HtmlObjects.Tag) list.get(open.get(j))).name.equalsIgnoreCase(((HtmlObjects.EndTag) e).tag))
                    {
                        paired[open.get(j)] = true;
                        paired[i] = true;
                        open.subList(j, open.size()).clear();
                        break;
                    }
                }
            }
        }
        return paired;
    }

    /**
     * Tags go through addTagToSkeleton, so their attributes are extracted even when the run held
     * no visible text.
     */
    private void toSkeleton(List<HtmlObjects.HtmlElement> list)
    {
        for (HtmlObjects.HtmlElement e : list)
        {
            if (e instanceof HtmlObjects.Tag)
            {
                addTagToSkeleton((HtmlObjects.Tag) e);
            }
            else
            {
                m_output.addSkeleton(e.toHtml());
            }
        }
    }

    private void addTagToSkeleton(HtmlObjects.Tag t)
    {
        m_output.addSkeleton("<" + t.name);
        for (HtmlObjects.Attribute a : t.attributes)
        {
            String value = a.getValue();
            String quote = a.getQuote();
            // Attributes without a value, or with a blank one, are copied as they are.
            if (a.value == null || StringUtils.isBlank(value))
            {
                m_output.addSkeleton(a.toHtml());
            }
            else if (isJavascript(a))
            {
                m_output.addSkeleton(a.space + a.name + a.equals + quote);
                // The 11-character "javascript:" prefix stays in the skeleton; only the code after
                // it is extracted.
                if (value.toLowerCase(Locale.ROOT).startsWith("javascript:"))
                {
                    m_output.addSkeleton(value.substring(0, 11));
                    value = value.substring(11);
                }
                // The extracted code elements land between the opening and the closing quote.
                switchToFormat("javascript", value);
                m_output.addSkeleton(quote);
            }
            else if (isTranslatable(t, a))
            {
                m_output.addSkeleton(a.space + a.name + a.equals + quote);
                // The value becomes its own translatable unit, typed by the lower-case attribute
                // name, such as "alt".
                m_output.addTranslatable(value);
                m_output.setTranslatableAttrs("html", null, a.name.toLowerCase(Locale.ROOT));
                m_output.addSkeleton(quote);
            }
            else
            {
                m_output.addSkeleton(a.toHtml());
            }
        }
        m_output.addSkeleton(t.end);
    }

    /** Like addTagToSkeleton, inside a translatable run: attribute texts become sub segments. */
    private void addTagToTranslatable(TagGenerator tg, HtmlObjects.Tag t)
    {
        m_output.addTranslatable(tg.getStart());
        m_output.addTranslatable("<" + t.name);
        for (HtmlObjects.Attribute a : t.attributes)
        {
            // Inside a run, translatable attribute values become sub segments inside the tag.
            // JavaScript attributes are not extracted here but copied as they are.
            if (a.value != null && !StringUtils.isBlank(a.getValue()) && isTranslatable(t, a))
            {
                SubGenerator sub = m_tagGenerator.getSubTag("html", null, a.name.toLowerCase(Locale.ROOT), true, null);
                m_output.addTranslatable(a.space + a.name + a.equals + a.getQuote());
                m_output.addTranslatable(sub.getStart());
                m_output.addTranslatable(a.getValue());
                m_output.addTranslatable(sub.getEnd());
                m_output.addTranslatable(a.getQuote());
            }
            else
            {
                m_output.addTranslatable(a.toHtml());
            }
        }
        m_output.addTranslatable(t.end);
        m_output.addTranslatable(tg.getEnd());
    }

    private boolean isJavascript(HtmlObjects.Attribute a)
    {
        if (!m_rules.doExtractJavascript())
        {
            return false;
        }
        // href and action count as JavaScript only with the "javascript:" prefix; other names are
        // checked against the rules' event-handler attributes.
        if (a.name.equalsIgnoreCase("href") || a.name.equalsIgnoreCase("action"))
        {
            return a.getValue().toLowerCase(Locale.ROOT).startsWith("javascript:");
        }
        return m_rules.isEventHandlerAttribute(a.name);
    }

    /**
     * Attributes the rules name, the value of text, submit and button inputs, and the content of
     * meta elements that carry a name the rules do not exclude.
     */
    private boolean isTranslatable(HtmlObjects.Tag t, HtmlObjects.Attribute a)
    {
        // An input's value counts only for type text, submit or button; an input with no type
        // attribute is not translated.
        if (t.name.equalsIgnoreCase("input") && a.name.equalsIgnoreCase("value"))
        {
            String type = t.getAttribute("type");
            return type != null && (type.equalsIgnoreCase("text") || type.equalsIgnoreCase("submit") || type.equalsIgnoreCase("button"));
        }
        if (t.name.equalsIgnoreCase("meta") && a.name.equalsIgnoreCase("content"))
        {
            String name = t.getAttribute("name");
            // Meta content needs meta extraction turned on, no http-equiv attribute, and a name
            // the rules do not exclude.
            return m_rules.doExtractMeta() && t.getAttribute("http-equiv") == null && name != null
                    && !m_rules.isNonTranslatableMetaAttribute(name);
        }
        return m_rules.isTranslatableAttribute(t.name, a.name);
    }

    /** Extracts embedded code with the extractor of its format; on failure it stays as it is. */
    private void switchToFormat(String datatype, String code)
    {
        // Null or empty code adds nothing at all, not even to the skeleton.
        if (StringUtils.isEmpty(code))
        {
            return;
        }
        PseudoDom output;
        try
        {
            output = m_extractor.switchExtractor(datatype, code);
        }
        catch (ExtractorException ex)
        {
            // On a parse failure the code goes to the skeleton unchanged with a warning, so the
            // output still holds the input text.
            m_output.addSkeleton(code);
            m_extractor.warn("HTML: Ignoring embedded " + datatype + " parse exception: " + ex.getMessage());
            return;
        }
        // The sub-extractor's elements are appended in order at the current position of this
        // output.
        Iterator<DocumentElement> it = output.iterator();
        while (it.hasNext())
        {
            m_output.addDocumentElement(it.next());
        }
    }
}
