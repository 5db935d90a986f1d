/*
 * Turns the lexer's callbacks for one HTML document into skeleton, translatable and localizable
 * pieces of a PseudoDom. Text, inline tags, comments and declarations are buffered in
 * m_extractionCandidates until a block tag, script, style or processing instruction calls
 * flushText. A buffered run holding real text becomes a translatable segment, with its tags turned
 * into placeholders by the shared TagGenerationContext; a run without real text goes to the
 * skeleton. Attribute values can also yield translatable text, JavaScript handed to a
 * sub-extractor through switchToFormat, meta content or charsets, and .swt generator parameters.
 * handleStart must come first, and handleFinish last so the final run is flushed.
 */
package org.brarimex.filters3.extractor.htmllexer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.ExtractorInput;
import org.brarimex.filters3.common.TagGenerationContext;
import org.brarimex.filters3.extractor.html.ExtractionRules;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Attribute;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Node;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Remark;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Tag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Text;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.DoctypeTag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.JspTag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.ProcessingInstructionTag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.ScriptTag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.StyleTag;
import org.brarimex.filters3.pseudodom.DocumentElement;
import org.brarimex.filters3.pseudodom.LocalizableElement;
import org.brarimex.filters3.pseudodom.PseudoDom;
import org.brarimex.filters3.pseudodom.SkeletonElement;
import org.brarimex.filters3.pseudodom.SubGenerator;
import org.brarimex.filters3.pseudodom.TagGenerator;
import org.brarimex.filters3.pseudodom.TranslatableElement;
import org.brarimex.foundation3.codec.HtmlCodec;

class ExtractionHandler implements HtmlHandler, HtmlConstants {

    /**
     * Line separator placed between the header and the parser's message in the warning built by
     * switchToFormat.
     */
    private static transient String EOL = System.getProperty("line.separator");

    private static final String ACTION = "action";

    private static final String SRC = "src";

    private static final String HREF = "href";

    private static final String CONTENT = "content";

    private static final String NAME = "name";

    private static final String HTTP_EQUIV = "http-equiv";

    private static final String VALUE = "value";

    private ExtractorInput m_input = null;

    private PseudoDom m_output = null;

    private Extractor m_extractor = null;

    private TagGenerationContext m_tagGenerator = null;

    private ExtractionRules m_rules = null;

    /**
     * The four iEmbedded fields hold the source span of the code passed to switchToFormat; they
     * are read only to build the warning when the sub-extractor fails.
     */
    private int iEmbeddedStartLine;

    private int iEmbeddedStartCol;

    private int iEmbeddedEndLine;

    private int iEmbeddedEndCol;

    private static boolean debug = false;

    private static boolean debugScript = false;

    /**
     * Inline nodes waiting for flushText; created by handleStart, emptied by every flushText and
     * set to null by handleFinish.
     */
    private ArrayList<Node> m_extractionCandidates;

    /**
     * True once the buffered run holds a Text node that is not just blanks or &nbsp; after entity
     * decoding; flushText uses it to choose translatable or skeleton output.
     */
    private boolean m_bContainsText;

    /**
     * Name of the tag that opened a non-translatable paragraph; while it is non-null, every
     * handler copies its node to the skeleton verbatim.
     */
    private String m_skippableContext = null;

    /**
     * Set when a white-preserving tag starts and cleared when one ends; only normalizeString reads
     * it.
     */
    private boolean m_bPreserveWhite;

    /**
     * Decodes entities both for the blank-text test in addToText and for attribute values in
     * decodeEntities.
     */
    private HtmlCodec m_htmlDecoder = new HtmlCodec();

    /**
     * The tag generation context comes from the extractor, so placeholder ids are handed out by
     * the same object the extractor uses.
     */
    public ExtractionHandler(ExtractorInput p_input, PseudoDom p_output, Extractor p_extractor, ExtractionRules p_rules) {
        m_output = p_output;
        m_input = p_input;
        m_extractor = p_extractor;
        m_tagGenerator = p_extractor.getTagGenerationContext();
        m_rules = p_rules;
    }

    /**
     * handleStart must run before any other handler, because it creates the candidate list that
     * addToText appends to and resets the tag generator.
     */
    @Override
    public void handleStart() {
        m_bContainsText = false;
        m_bPreserveWhite = false;
        m_extractionCandidates = new ArrayList<>();
        m_tagGenerator.reset();
    }

    /**
     * Flushes the last buffered run before dropping the list, so text at the end of the document
     * is not lost.
     */
    @Override
    public void handleFinish() {
        flushText();
        m_tagGenerator.reset();
        m_extractionCandidates = null;
    }

    /**
     * A comment outside a skipped paragraph is buffered like inline content, so it can end up as a
     * placeholder inside a segment.
     */
    @Override
    public void handleComment(Remark c) {
        if (isInsideSkippableContext()) {
            m_output.addSkeleton(c.toHtml(true));
            return;
        }
        addToText(c);
    }

    /**
     * Declarations are buffered the same way as comments; flushTextToTranslatable turns them into
     * a declaration placeholder.
     */
    @Override
    public void handleDeclaration(DoctypeTag d) {
        if (isInsideSkippableContext()) {
            m_output.addSkeleton(d.toHtml(true));
            return;
        }
        addToText(d);
    }

    @Override
    public void handlePI(ProcessingInstructionTag t) {
        String pi = t.toHtml(true);
        if (isInsideSkippableContext()) {
            m_output.addSkeleton(pi);
            return;
        }
        // Make exception for Microsoft smart tags extension...as they can
        // contain contextual text to be translated. Smart tag prefixes have the
        // urn:schemas-microsoft-com:office:smarttags namespace. Smart tag
        // postfix tags have the namespace: schemas-microsoft-com:office:office.
        if ((pi.indexOf("urn:schemas-microsoft-com:office:smarttags") >= 0) || (pi.indexOf("schemas-microsoft-com:office:office") >= 0)) {
            addToText(t);
        } else {
            flushText();
            m_output.addSkeleton(pi);
        }
    }

    /**
     * A start tag either opens a skipped paragraph, joins the current run as inline content, or
     * ends the run and is rebuilt in the skeleton with its attributes examined.
     */
    @Override
    public void handleStartTag(Tag t) {

        if (isInsideSkippableContext()) {
            m_output.addSkeleton(t.toHtml(true));
            return;
        }

        // The opening tag of a skipped paragraph goes to the skeleton verbatim, so its own
        // attributes are not extracted.
        if (isSkippableParagraphStart(t)) {
            setSkippableContext(t);
            flushText();
            m_output.addSkeleton(t.toHtml(true));
            return;
        }
        String name = t.getTagName();
        // A tag without a name, an inline tag and, when BR handling is on, a BR stay in the run
        // instead of breaking it.
        if ((name == null) || (m_rules.isInlineTag(name)) || ((m_rules.doExtractBrSpecial()) && (name.equalsIgnoreCase("BR")))) {
            addToText(t);
        } else {
            // Block tag path: the run so far is flushed before the tag is written, so the tag
            // never becomes part of a segment.
            m_bPreserveWhite = m_rules.isWhitePreservingTag(name);
            flushText();
            addTagToSkeleton(t, false);
        }
    }

    /**
     * Inside a skipped paragraph, only an end tag whose name matches the opening tag, compared
     * ignoring case, closes the context; that end tag itself still goes to the skeleton.
     */
    @Override
    public void handleEndTag(Tag t) {

        if (isInsideSkippableContext()) {
            m_output.addSkeleton(t.toHtml(true));
            if (isSkippableContextEnd(t)) {
                setSkippableContext(null);
            }
            return;
        }
        String name = t.getTagName();
        // The flag can only be cleared here: it stays true only if it was true and this end tag is
        // not a white-preserving one.
        m_bPreserveWhite = m_bPreserveWhite && !m_rules.isWhitePreservingTag(name);
        if ((m_rules.isInlineTag(name)) || ((m_rules.doExtractBrSpecial()) && (name.equalsIgnoreCase("BR")))) {
            addToText(t);
        } else {
            // Block end tags are copied with toHtml rather than rebuilt, so their attributes are
            // not examined.
            flushText();
            m_output.addSkeleton(t.toHtml(true));
        }
    }

    /**
     * Server-side tags always end the current run and are copied to the skeleton verbatim.
     */
    @Override
    public void handleXsp(JspTag s) {

        if (isInsideSkippableContext()) {
            m_output.addSkeleton(s.toHtml(true));
            return;
        }
        flushText();
        m_output.addSkeleton(s.toHtml(true));
    }

    /**
     * The script start tag is rebuilt with entity decoding of its attribute values; the body goes
     * either to the JavaScript sub-extractor or to the skeleton unchanged, and the end tag
     * follows.
     */
    @Override
    public void handleScript(ScriptTag s) {
        if (debugScript) {
            System.err.println("script isEndTag=" + s.isEndTag() + " isEmptyXmlTag=" + s.isEmptyXmlTag() + "\n" + s.toHtml(true) + "\nEndtag=" + s.getEndTag());
        }
        if (isInsideSkippableContext()) {
            m_output.addSkeleton(s.toHtml(true));
            return;
        }
        flushText();
        addTagToSkeleton(s, true);
        // The span recorded here runs from the end of the start tag to the start of the end tag,
        // with one added to each line number, and is only used in the parse-failure warning.
        if (m_rules.doExtractJavascript()) {
            iEmbeddedStartLine = s.getEndingLineNumber() + 1;
            iEmbeddedStartCol = s.getEndingColumnNumber();
            iEmbeddedEndLine = iEmbeddedEndCol = 0;
            Tag endTag = s.getEndTag();
            if (endTag != null) {
                iEmbeddedEndLine = endTag.getStartingLineNumber() + 1;
                iEmbeddedEndCol = endTag.getStartingColumnNumber();
            }
            // Not embedded, so the sub-extractor's elements are appended to this document as they
            // are.
            switchToJavaScript(s.getScriptCode(), false);
        } else {
            m_output.addSkeleton(s.getScriptCode());
        }
        // A non-empty script is expected to have an end tag; for an empty XML-style script, only
        // an end tag that covers at least one character of input is written.
        if (!s.isEmptyXmlTag()) {
            m_output.addSkeleton(s.getEndTag().toHtml(true));
        } else {
            Tag endTag = s.getEndTag();
            if ((endTag != null) && (endTag.getStartPosition() != endTag.getEndPosition())) {
                m_output.addSkeleton(endTag.toHtml(true));
            }
        }
    }

    /**
     * Style tags end the run like scripts, but their code is always copied to the skeleton; no
     * style sheet extraction is done.
     */
    @Override
    public void handleStyle(StyleTag s) {
        if (debugScript) {
            System.err.println("style isEndTag=" + s.isEndTag() + " isEmptyXmlTag=" + s.isEmptyXmlTag() + "\n" + s.toHtml(true) + "\nEndtag=" + s.getEndTag());
        }
        if (isInsideSkippableContext()) {
            m_output.addSkeleton(s.toHtml(true));
            return;
        }
        flushText();
        addTagToSkeleton(s, true);
        if (!s.isEmptyXmlTag()) {
            m_output.addSkeleton(s.getStyleCode());
            m_output.addSkeleton(s.getEndTag().toHtml(true));
        } else {
            m_output.addSkeleton(s.getStyleCode());
            Tag endTag = s.getEndTag();
            if ((endTag != null) && (endTag.getStartPosition() != endTag.getEndPosition())) {
                m_output.addSkeleton(endTag.toHtml(true));
            }
        }
    }

    /**
     * Text inside a skipped paragraph bypasses the buffer, so it never sets m_bContainsText.
     */
    @Override
    public void handleText(Text t) {

        if (isInsideSkippableContext()) {
            m_output.addSkeleton(t.toHtml(true));
            return;
        }
        addToText(t);
    }

    /**
     * Writes one attribute of a skeleton tag, extracting translatable values and JavaScript; when
     * decode is true the value is entity-decoded first and the decoded form is what gets written.
     */
    private void addAttributeToSkeleton(Tag t, Attribute attrib, boolean decode) {
        // Attributes without a name or with a blank value are copied as they are.
        if ((attrib.getName() == null) || StringUtils.isBlank(attrib.getValue())) {
            m_output.addSkeleton(attrib.toString());
            return;
        }
        String name = attrib.getName();
        String equals = attrib.getAssignment();
        String value = attrib.getValue();
        // A quote character of '\0' means the value was unquoted, so no quote is written around
        // it.
        String quote = (attrib.getQuote() != '\0') ? String.valueOf(attrib.getQuote()) : "";
        if (decode) {
            value = decodeEntities(value);
        }
        // For a javascript: URL in href or action, the prefix is written in lower case and the
        // remainder, 11 characters on, is URL-decoded before extraction; for example
        // href="javascript:go('a%20b')" sends go('a b') to the JavaScript extractor, and the
        // decoded code is what is written.
        if ((name.equalsIgnoreCase(HREF) || name.equalsIgnoreCase(ACTION)) && (value.toLowerCase(Locale.ROOT).startsWith("javascript:")) && (m_rules.doExtractJavascript())) {
            iEmbeddedStartLine = t.getStartingLineNumber() + 1;
            iEmbeddedStartCol = t.getStartingColumnNumber();
            iEmbeddedEndLine = t.getEndingLineNumber() + 1;
            iEmbeddedEndCol = t.getEndingColumnNumber();
            m_output.addSkeleton(name + equals + quote);
            m_output.addSkeleton("javascript:");
            // now deal with url encoding...
            String temp = decodeUrl(value.substring(11));
            switchToJavaScript(temp, false);
            m_output.addSkeleton(quote);
            return;
        }
        // Event handler values are passed to the JavaScript extractor without URL decoding.
        if (m_rules.isEventHandlerAttribute(name) && (m_rules.doExtractJavascript())) {
            iEmbeddedStartLine = t.getStartingLineNumber() + 1;
            iEmbeddedStartCol = t.getStartingColumnNumber();
            iEmbeddedEndLine = t.getEndingLineNumber() + 1;
            iEmbeddedEndCol = t.getEndingColumnNumber();
            m_output.addSkeleton(name + equals + quote);
            switchToJavaScript(value, false);
            m_output.addSkeleton(quote);
            return;
        }

        // An input value is translatable only for types submit, button and text; any other type,
        // or no type attribute, leaves it in the skeleton.
        if ((t.getTagName().equalsIgnoreCase("input")) && ((name.equalsIgnoreCase(VALUE)))) {
            String type = t.getAttribute("type");
            if ((type == null) || !(type.equalsIgnoreCase("submit") || type.equalsIgnoreCase("button") || type.equalsIgnoreCase("text"))) {
                m_output.addSkeleton(attrib.toString());
                return;
            }
            m_output.addSkeleton(name + equals + quote);
            m_output.addTranslatable(value);
            m_output.setTranslatableAttrs("html", null, name.toLowerCase(Locale.ROOT));
            m_output.addSkeleton(quote);
            return;
        }
        // Otherwise the extraction rules decide per tag and attribute name whether the value
        // becomes its own translatable.
        if (m_rules.isTranslatableAttribute(t.getTagName(), name)) {
            m_output.addSkeleton(name + equals + quote);
            m_output.addTranslatable(value);
            m_output.setTranslatableAttrs("html", null, name.toLowerCase(Locale.ROOT));
            m_output.addSkeleton(quote);
            return;
        }
        m_output.addSkeleton(attrib.toString());
    }

    /**
     * Rebuilds a tag in the skeleton from its attribute list alone; meta tags, param tags with a
     * value and embed tags with a src take their own paths first.
     */
    private void addTagToSkeleton(Tag t, boolean decode) {
        String name = t.getTagName();
        if (name.equalsIgnoreCase("meta")) {
            // special HTML!
            processMeta(t);
            return;
        }
        if (name.equalsIgnoreCase("param")) {
            // special HTML
            if (t.getAttribute(VALUE) != null) {
                processGenerator(t);
                return;
            }
        }
        if ((name.equalsIgnoreCase("embed")) && (t.getAttribute(SRC) != null)) {
            processGenerator(t);
            return;
        }
        // The tag name is never written on its own here, so the rebuild relies on the attribute
        // list holding the name and the spacing between attributes.
        m_output.addSkeleton("<");
        Iterator<Attribute> it = t.getAttributesEx().iterator();
        while (it.hasNext()) {
            Attribute attr = it.next();
            addAttributeToSkeleton(t, attr, decode);
        }
        m_output.addSkeleton(">");
    }

    /**
     * Adds a node to the current run; only Text nodes can set m_bContainsText, and tags, comments
     * and declarations are added without changing it.
     */
    private void addToText(Node p_elt) {
        if (p_elt instanceof Text tag) {
            if (!m_bContainsText) {
                // Once set, the flag stays true until flushText. Entities are decoded first, so
                // text made only of blanks or &nbsp; does not make the buffer count as text.
                m_bContainsText = !org.brarimex.foundation3.core.utils.Text.isBlankOrNbsp(m_htmlDecoder.decodeString(tag.getText(), null));
            }
        } else if (p_elt instanceof Tag) {
        }
        m_extractionCandidates.add(p_elt);
    }

    /**
     * Moves nodes from the front of the run to the skeleton while they cannot start a segment:
     * empty XML tags, isolated tags, blank text, comments and declarations; it stops at the first
     * real text, paired tag or other node.
     */
    private void flushLeadingIsolatedEndTags(ArrayList<Node> p_segments) {
        while (p_segments.size() > 0) {
            Node o = p_segments.get(0);
            if (o instanceof Tag t) {
                if (t.isEmptyXmlTag()) {
                    addTagToSkeleton(t, false);
                    p_segments.remove(0);
                    continue;
                }
                // An isolated end tag whose name has no open external id in the tag generator is
                // copied verbatim; an isolated end tag that does have one falls to the next check
                // and is rebuilt instead.
                if ((t.isEndTag()) && (t.isIsolated()) && (m_tagGenerator.peekExternalId(t.getTagName()) == -1)) {
                    m_output.addSkeleton(t.toString());
                    p_segments.remove(0);
                    continue;
                }
                if (t.isIsolated()) {
                    addTagToSkeleton(t, false);
                    p_segments.remove(0);
                    continue;
                }
            } else if (o instanceof Text) {
                String text = ((Text) o).getText();
                if (org.brarimex.foundation3.core.utils.Text.isBlank(text)) {
                    m_output.addSkeleton(text);
                    p_segments.remove(0);
                    continue;
                }
            } else if (o instanceof Remark) {
                m_output.addSkeleton(((Remark) o).toHtml(true));
                p_segments.remove(0);
                continue;
            } else if (o instanceof DoctypeTag) {
                String text = ((DoctypeTag) o).toHtml(true);
                m_output.addSkeleton(text);
                p_segments.remove(0);
                // copy everything up to the matching endif into the skeleton
                if (text.equals("<![if !supportLists]>")) {
                    do {
                        o = p_segments.get(0);
                        text = o.toHtml(true);
                        m_output.addSkeleton(text);
                        p_segments.remove(0);
                    } while (!text.equals("<![endif]>"));
                }
                continue;
            }
            // Any node not handled above ends the scan, leaving it as the first node of the
            // segment.
            break;
        }
    }

    /**
     * Run after the end-tag scan, so isolated FONT tags and blank text are removed from the front
     * only once the other leading tags are gone.
     */
    private void flushLeadingIsolatedFontTags(ArrayList<Node> p_segments) {
        while (p_segments.size() > 0) {
            Node o = p_segments.get(0);
            if (o instanceof Tag t) {
                if ((t.isIsolated()) && (t.getTagName().equalsIgnoreCase("FONT"))) {
                    addTagToSkeleton(t, false);
                    p_segments.remove(0);
                    continue;
                }
            } else if (o instanceof Text) {
                String text = ((Text) o).getText();
                if (org.brarimex.foundation3.core.utils.Text.isBlank(text)) {
                    m_output.addSkeleton(text);
                    p_segments.remove(0);
                    continue;
                }
            }
            break;
        }
    }

    /**
     * Moves blank text, empty XML tags and isolated tags from the end of the run into p_after,
     * keeping document order by inserting at index 0; for example [Hello, " ", </p>] with an
     * isolated </p> leaves [Hello] and gives p_after [" ", </p>].
     */
    private void removeTrailingIsolatedEndTags(ArrayList<Node> p_segments, ArrayList<Node> p_after) {
        while (p_segments.size() > 0) {
            Node o = p_segments.get(p_segments.size() - 1);
            if (o instanceof Text) {
                String text = ((Text) o).getText();
                if (org.brarimex.foundation3.core.utils.Text.isBlank(text)) {
                    p_after.add(0, p_segments.remove(p_segments.size() - 1));
                    continue;
                }
            } else if (o instanceof Tag t) {
                if (t.isEmptyXmlTag()) {
                    p_after.add(0, p_segments.remove(p_segments.size() - 1));
                    continue;
                }
                if ((t.isEndTag()) && (t.isIsolated()) && (m_tagGenerator.peekExternalId(t.getTagName()) == -1)) {
                    p_after.add(0, p_segments.remove(p_segments.size() - 1));
                    continue;
                }
                if (t.isIsolated()) {
                    p_after.add(0, p_segments.remove(p_segments.size() - 1));
                    continue;
                }
            }
            break;
        }
    }

    /**
     * Copies each remaining node with toHtml, so tags written here are not rebuilt and their
     * attributes are not examined.
     */
    private void flushLeftOverTags(ArrayList<Node> p_segments) {
        while (p_segments.size() > 0) {
            Node o = p_segments.remove(0);
            m_output.addSkeleton(o.toHtml(true));
        }
    }

    /**
     * Ends the current run: one with real text is trimmed of leading and trailing isolated tags
     * and sent to the translatable output; one without real text goes entirely to the skeleton.
     */
    private void flushText() {
        if (m_bContainsText) {
            ArrayList<Node> tagsBefore = new ArrayList<>();
            ArrayList<Node> tagsAfter = new ArrayList<>();

            // Pairing status must be set before the trims, because they test isIsolated and
            // isPaired.
            PairingStatus.assignPairingStatus(m_extractionCandidates, m_rules);
            flushLeadingIsolatedEndTags(m_extractionCandidates);
            flushLeadingIsolatedFontTags(m_extractionCandidates);
            // The trailing nodes are held back in tagsAfter instead of being written now, so they
            // reach the skeleton after the segment.
            removeTrailingIsolatedEndTags(m_extractionCandidates, tagsAfter);

            if (m_rules.doExtractBrSpecial()) {
                Simplifier s = new BrSimplifier(m_rules, tagsBefore, m_extractionCandidates, tagsAfter, m_input.getLocale());
                s.setConfiguration(m_extractor.getConfiguration());
                s.simplify();
                // The simplifier's lists are read as one leading skeleton list followed by pairs
                // of a translatable list and a skeleton list, so there must be an odd number of
                // lists.
                Iterator<ArrayList<Node>> it = s.getTagLists().iterator();
                ArrayList<Node> tags = it.next();
                flushLeftOverTags(tags);
                while (it.hasNext()) {
                    tags = it.next();
                    flushTextToTranslatable(tags);
                    tags = it.next();
                    flushLeftOverTags(tags);
                }
            } else {
                flushTextToTranslatable(m_extractionCandidates);
                flushLeftOverTags(tagsAfter);
            }
        } else {
            // Even without real text, tags are rebuilt through addTagToSkeleton, so their
            // translatable attributes are still extracted.
            flushTextToSkeleton(m_extractionCandidates);
        }
        m_bContainsText = false;
        m_extractionCandidates.clear();
    }

    /**
     * Tags are rebuilt with addTagToSkeleton without entity decoding; every other node is copied
     * with toHtml.
     */
    private void flushTextToSkeleton(ArrayList<Node> p_elements) {
        int max = p_elements.size();
        for (int i = 0; i < max; i++) {
            Node o = p_elements.get(i);
            if (o instanceof Tag) {
                addTagToSkeleton((Tag) o, false);
            } else {
                m_output.addSkeleton(o.toHtml(true));
            }
        }
    }

    /**
     * Writes one segment: text is added directly, and each tag, comment or declaration is wrapped
     * in a placeholder from the tag generator, with the raw markup between its start and end.
     */
    private void flushTextToTranslatable(ArrayList<Node> p_segments) {
        ListIterator<Node> it = p_segments.listIterator();
        while (it.hasNext()) {
            Node o = it.next();
            if (o instanceof Text) {
                m_output.addTranslatable(normalizeString(((Text) o).getText()));
                m_output.setTranslatableAttrs("html", null, "text");
            } else if ((o instanceof Tag) && (!((Tag) o).isEndTag())) {
                Tag t = (Tag) o;
                // A span marked non-translatable absorbs every following node up to the end tag
                // with the same name and the same partner id as a paired tag; if none matches, it
                // absorbs the rest of the segment.
                if (t.isNontranslatableSpan()) {
                    // collect everything up to the partner end tag as one untranslatable placeholder
                    StringBuffer buf = new StringBuffer(t.toHtml(true));
                    while (it.hasNext()) {
                        Node n = it.next();
                        buf.append(n.toHtml(true));
                        if (n instanceof Tag e) {
                            if ((t.getTagName().equalsIgnoreCase(e.getTagName())) && (t.isPaired()) && (e.isPaired()) && (t.partnerId() == e.partnerId())) {
                                break;
                            }
                        }
                    }
                    // The absorbed markup becomes one placeholder marked as not erasable.
                    TagGenerator tg = m_tagGenerator.getPlaceholderTag("x-untranslatable");
                    tg.setErasable(false);
                    m_output.addTranslatable(tg.getStart());
                    m_output.addTranslatable(buf.toString());
                    m_output.addTranslatable(tg.getEnd());
                } else {
                    TagGenerator tg;
                    // Empty XML tags and tags that are neither paired nor isolated get a
                    // placeholder named by the lower-cased tag name; the other start tags get a
                    // start tag, told whether they are isolated and whether they have attributes.
                    if ((t.isEmptyXmlTag()) || ((!t.isPaired()) && (!t.isIsolated()))) {
                        tg = m_tagGenerator.getPlaceholderTag(t.getTagName().toLowerCase(Locale.ROOT));
                    } else {
                        tg = m_tagGenerator.getStartTag(t.getTagName(), t.isIsolated(), t.getAttributesEx().size() > 0);
                    }
                    // A BR is marked as a line break whose equivalent text is a single space.
                    if (t.getTagName().equalsIgnoreCase("br")) {
                        tg.setInlineType("lb");
                        tg.setEquivText(" ");
                    }
                    flushTagToTranslatable(tg, t);
                }
            } else if (o instanceof Tag t) {
                TagGenerator tg = m_tagGenerator.getEndTag(t.getTagName(), t.isIsolated());
                m_output.addTranslatable(tg.getStart());
                m_output.addTranslatable(t.toHtml(true));
                m_output.addTranslatable(tg.getEnd());
            } else if (o instanceof Remark c) {
                TagGenerator tg = m_tagGenerator.getPlaceholderTag("comment");
                m_output.addTranslatable(tg.getStart());
                m_output.addTranslatable(c.toHtml(true));
                m_output.addTranslatable(tg.getEnd());
            } else if (o instanceof DoctypeTag t) {
                TagGenerator tg = m_tagGenerator.getPlaceholderTag("declaration");
                m_output.addTranslatable(tg.getStart());
                m_output.addTranslatable(t.toHtml(true));
                m_output.addTranslatable(tg.getEnd());
            }
        }
        // The generator's internal counter is reset after each segment, so the next call starts
        // counting again.
        m_tagGenerator.resetInternalCounter();
    }

    /**
     * Rebuilds a start tag inside a segment between the placeholder's start and end; unlike
     * addAttributeToSkeleton, values are not entity-decoded and input values get no special case.
     */
    private void flushTagToTranslatable(TagGenerator tg, Tag t) {
        m_output.addTranslatable(tg.getStart());
        m_output.addTranslatable("<");
        Iterator<Attribute> it = t.getAttributesEx().iterator();
        while (it.hasNext()) {
            Attribute attrib = it.next();
            if ((attrib.getName() == null) || StringUtils.isBlank(attrib.getValue())) {
                m_output.addTranslatable(attrib.toString());
                continue;
            }
            String name = attrib.getName();
            String equals = attrib.getAssignment();
            String value = attrib.getValue();
            String quote = (attrib.getQuote() != '\0') ? String.valueOf(attrib.getQuote()) : "";
            // JavaScript found here goes through switchToFormat in embedded mode, so its pieces
            // stay inside the current segment.
            if ((name.equalsIgnoreCase(HREF) || name.equalsIgnoreCase(ACTION)) && (value.toLowerCase(Locale.ROOT).startsWith("javascript:")) && (m_rules.doExtractJavascript())) {
                iEmbeddedStartLine = t.getStartingLineNumber() + 1;
                iEmbeddedStartCol = t.getStartingColumnNumber();
                iEmbeddedEndLine = t.getEndingLineNumber() + 1;
                iEmbeddedEndCol = t.getEndingColumnNumber();
                m_output.addTranslatable(name + equals + quote);
                m_output.addTranslatable("javascript:");
                // now deal with url encoding...
                String temp = decodeUrl(value.substring(11));
                switchToJavaScript(temp, true);
                m_output.addTranslatable(quote);
                continue;
            }
            if (m_rules.isEventHandlerAttribute(name) && (m_rules.doExtractJavascript())) {
                iEmbeddedStartLine = t.getStartingLineNumber() + 1;
                iEmbeddedStartCol = t.getStartingColumnNumber();
                iEmbeddedEndLine = t.getEndingLineNumber() + 1;
                iEmbeddedEndCol = t.getEndingColumnNumber();
                m_output.addTranslatable(name + equals + quote);
                switchToJavaScript(value, true);
                m_output.addTranslatable(quote);
            } else if (m_rules.isTranslatableAttribute(t.getTagName(), name)) {
                // A translatable attribute value stays inline, wrapped in a sub tag named after
                // the lower-cased attribute name, rather than becoming a separate translatable.
                SubGenerator sub = m_tagGenerator.getSubTag("html", null, name.toLowerCase(Locale.ROOT), false, null);
                m_output.addTranslatable(name + equals + quote);
                m_output.addTranslatable(sub.getStart());
                m_output.addTranslatable(value);
                m_output.addTranslatable(sub.getEnd());
                m_output.addTranslatable(quote);
            } else {
                m_output.addTranslatable(attrib.toString());
            }
        }
        m_output.addTranslatable(">");
        m_output.addTranslatable(tg.getEnd());
    }

    // text is passed through unchanged; white space is always preserved
    private String normalizeString(String p_text) {
        if (!m_bPreserveWhite) {
        }
        return p_text;
    }

    /**
     * Rebuilds a param or embed tag in the skeleton; for each attribute with a name and a
     * non-blank value, only a generator text found inside the value becomes translatable.
     */
    private void processGenerator(Tag t) {
        m_output.addSkeleton("<");
        Iterator<Attribute> it = t.getAttributesEx().iterator();
        while (it.hasNext()) {
            Attribute attrib = it.next();
            if ((attrib.getName() == null) || StringUtils.isBlank(attrib.getValue())) {
                m_output.addSkeleton(attrib.toString());
                continue;
            }
            String name = attrib.getName();
            String equals = attrib.getAssignment();
            String value = attrib.getValue();
            String quote = (attrib.getQuote() != '\0') ? String.valueOf(attrib.getQuote()) : "";
            m_output.addSkeleton(name + equals + quote);
            // only the value following mytext= or message= in a .swt query is translatable

            Pattern pattern = Pattern.compile("\\.swt\\?.*(mytext|message)=([^\\&\\'\"]+)");
            // Example: movie.swt?mytext=Hello&x=1 gives movie.swt?mytext= to the skeleton, Hello
            // as the translatable and &x=1 to the skeleton; because .* is greedy, the last mytext=
            // or message= in the value is used.
            Matcher matcher = pattern.matcher(value);
            if (matcher.find()) {
                int generatorStart = matcher.start(2);
                int generatorEnd = matcher.end(2);
                String first = value.substring(0, generatorStart);
                m_output.addSkeleton(first);
                String second = value.substring(generatorStart, generatorEnd);
                m_output.addTranslatable(second);
                m_output.setTranslatableAttrs("html", null, "generator");
                String third = value.substring(generatorEnd);
                m_output.addSkeleton(third);
            } else {
                m_output.addSkeleton(value);
            }
            m_output.addSkeleton(quote);
        }
        m_output.addSkeleton(">");

    }

    /**
     * Two passes are needed because the content attribute can come before the http-equiv or name
     * attribute that decides how it is treated.
     */
    private void processMeta(Tag t) {
        boolean bExtractCharset = false;
        // Content is translatable when meta extraction is on, unless an http-equiv or a
        // rule-listed name says otherwise.
        boolean bContentIsTranslatable = m_rules.doExtractMeta();
        Iterator<Attribute> it = t.getAttributesEx().iterator();
        while (it.hasNext()) {
            Attribute attrib = it.next();
            String name = attrib.getName();
            if (null == name) {
                continue;
            }
            // For http-equiv content-type the content is either searched for a charset, when
            // charset extraction is on, or left in the skeleton; any other http-equiv value leaves
            // it in the skeleton.
            if (name.equalsIgnoreCase(HTTP_EQUIV)) {
                String value = attrib.getValue();
                if (value.equalsIgnoreCase("content-type")) {
                    if (m_rules.doExtractMetaCharset()) {
                        bExtractCharset = true;
                    } else {
                        bContentIsTranslatable = false;
                    }
                } else {
                    bContentIsTranslatable = false;
                }
            } else if (name.equalsIgnoreCase(NAME)) {
                String value = attrib.getValue();
                if (m_rules.isNonTranslatableMetaAttribute(value)) {
                    bContentIsTranslatable = false;
                }
            }
        }

        // Second pass: every attribute is rebuilt in the skeleton, and only the content value may
        // yield a translatable.
        m_output.addSkeleton("<");
        Iterator<Attribute> it1 = t.getAttributesEx().iterator();
        while (it1.hasNext()) {
            Attribute attrib = it1.next();
            if ((attrib.getName() == null) || StringUtils.isBlank(attrib.getValue())) {
                m_output.addSkeleton(attrib.toString());
                continue;
            }
            String name = attrib.getName();
            String equals = attrib.getAssignment();
            String value = attrib.getValue();
            String quote = (attrib.getQuote() != '\0') ? String.valueOf(attrib.getQuote()) : "";
            m_output.addSkeleton(name + equals + quote);
            if (name.equalsIgnoreCase(CONTENT)) {
                if (bExtractCharset) {
                    // Example: text/html; charset=utf-8 gives text/html; charset= to the skeleton,
                    // utf-8 as a translatable typed charset, and an empty rest; in charset mode
                    // the rest of the content is never translatable.
                    Pattern pattern = Pattern.compile("charset=([^ \t\r\n'\"]+)");
                    Matcher matcher = pattern.matcher(value);
                    if (matcher.find() && m_rules.doExtractMetaCharset()) {
                        int charsetStart = matcher.start(1);
                        int charsetEnd = matcher.end(1);
                        String first = value.substring(0, charsetStart);
                        m_output.addSkeleton(first);
                        String second = value.substring(charsetStart, charsetEnd);
                        m_output.addTranslatable(second);
                        m_output.setTranslatableAttrs("html", null, "charset");
                        String third = value.substring(charsetEnd, value.length());
                        m_output.addSkeleton(third);
                    } else {
                        m_output.addSkeleton(value);
                    }
                } else if (bContentIsTranslatable) {
                    m_output.addTranslatable(value);
                    m_output.setTranslatableAttrs("html", null, "meta-content");
                } else {
                    m_output.addSkeleton(value);
                }
                m_output.addSkeleton(quote);
            } else {
                m_output.addSkeleton(value);
                m_output.addSkeleton(quote);
            }
        }
        m_output.addSkeleton(">");
    }

    // URL-decode a string
    private String decodeUrl(String url) {
        String ret;
        try {
            // UTF-8 is supported on every JVM, so the fallback is not reached in practice.
            // A '+' and a '%' that does not start a two-digit hex escape are escaped first, so
            // URLDecoder keeps them as they are.
            ret = URLDecoder.decode(url.replace("+", "%2B").replaceAll("%(?![0-9A-Fa-f]{2})", "%25"), "UTF8");
        } catch (UnsupportedEncodingException ex) {
            ret = url;
        }
        return ret;
    }

    /**
     * A null value passes through unchanged.
     */
    private String decodeEntities(String text) {
        if (text != null) {
            text = m_htmlDecoder.decodeString(text, null);
        }
        return text;
    }

    /**
     * The p_embedded flag is passed on: true keeps the extracted code inside the current segment,
     * false appends its elements to the document.
     */
    private void switchToJavaScript(String p_code, boolean p_embedded) {
        if (debug) {
            System.err.println("JS: " + p_code);
        }
        switchToFormat("javascript", p_code, p_embedded, null);
    }

    /**
     * Runs a sub-extractor for p_datatype over p_code and merges its output; null or empty code
     * writes nothing, and p_rules is not read.
     */
    private void switchToFormat(String p_datatype, String p_code, boolean p_embedded, Configuration p_rules) {
        if (StringUtils.isEmpty(p_code)) {
            return;
        }

        PseudoDom output;
        try {
            output = m_extractor.switchExtractor(p_datatype, p_code);
        } catch (ExtractorException ex) {
            // On a parse failure the code is kept as it is, in the translatable output when
            // embedded and in the skeleton otherwise, and the extraction carries on after a
            // warning.
            if (p_embedded) {
                m_output.addTranslatable(p_code);
            } else {
                m_output.addSkeleton(p_code);
            }
            // keep the code unparsed and report the failure as a warning
            String message = "FHTML: Ignoring embedded " + p_datatype + " parse exception" + " between (" + iEmbeddedStartLine + ":" + iEmbeddedStartCol + ") and (" + iEmbeddedEndLine + ":" + iEmbeddedEndCol + "):" + EOL + ex.getMessage();
            m_extractor.warn(message);
            return;
        }
        // Embedded mode: skeleton pieces become inline text of the current segment, and
        // translatable and localizable elements are wrapped in sub tags whose type defaults to
        // text; elements of any other kind are not copied.
        if (p_embedded) {
            Iterator<DocumentElement> it = output.iterator();
            while (it.hasNext()) {
                DocumentElement element = it.next();
                if (element instanceof SkeletonElement) {
                    m_output.addTranslatable(((SkeletonElement) element).getSkeleton());
                } else if (element instanceof TranslatableElement segmentable) {
                    // The fifth-from-last argument differs from the localizable branch: true here,
                    // false there.
                    SubGenerator sub = m_tagGenerator.getSubTag(segmentable.getDatatype(), segmentable.getExtype(), StringUtils.defaultIfBlank(segmentable.getType(), "text"), true, null);
                    m_output.addTranslatable(sub.getStart());
                    Iterator it2 = segmentable.getContent().iterator();
                    while (it2.hasNext()) {
                        Object o = it2.next();
                        m_output.addTranslatable(o);
                    }
                    m_output.addTranslatable(sub.getEnd());
                } else if (element instanceof LocalizableElement segmentable) {
                    SubGenerator sub = m_tagGenerator.getSubTag(segmentable.getDatatype(), segmentable.getExtype(), StringUtils.defaultIfBlank(segmentable.getType(), "text"), false, null);
                    m_output.addLocalizable(sub.getStart());
                    Iterator it2 = segmentable.getContent().iterator();
                    while (it2.hasNext()) {
                        Object o = it2.next();
                        m_output.addLocalizable(o);
                    }
                    m_output.addLocalizable(sub.getEnd());
                }
            }
        } else {
            // Not embedded: every element of the sub-extractor's output is added to this document
            // as is.
            Iterator<DocumentElement> it = output.iterator();
            while (it.hasNext()) {
                DocumentElement element = it.next();
                m_output.addDocumentElement(element);
            }
        }
    }

    /**
     * True as soon as any attribute of the tag, with its name and value, matches a
     * non-translatable paragraph rule for the tag's name.
     */
    private boolean isSkippableParagraphStart(Tag t) {
        Iterator<Attribute> tagIt = t.getAttributesEx().iterator();
        while (tagIt.hasNext()) {
            Object o = tagIt.next();
            if (o instanceof Attribute) {
                Attribute attr = (Attribute) o;
                if (m_rules.isNonTranslatableParagraph(t.getTagName(), attr.getName(), attr.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Passing null ends the skipped context; otherwise only the tag name is kept.
     */
    private void setSkippableContext(Tag t) {
        if (t == null) {
            m_skippableContext = null;
        } else {
            m_skippableContext = t.getTagName();
        }
    }

    /**
     * Compares names ignoring case, so a nested tag with the same name ends the context at its
     * first end tag.
     */
    private boolean isSkippableContextEnd(Tag t) {

       boolean isSkippableContextEnd=t.getTagName().equalsIgnoreCase(m_skippableContext);

        return   isSkippableContextEnd;
    }

    /**
     * A non-null stored name is the only test for being inside a skipped paragraph.
     */
    private boolean isInsideSkippableContext() {
        return m_skippableContext != null;
    }
}
