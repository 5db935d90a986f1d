/*
 * Turns an XML document into a pseudo-DOM of skeleton and translatable pieces, driven by a rule
 * set built from the parsed document. extract parses the input twice: a first pass only records
 * the XML declaration, and a second builds a dom4j tree that is walked from the top-level nodes
 * down. Elements the rules do not extract are written to skeleton. Extracted elements have their
 * content turned into translatable text, inline tags, placeholders and sub-flows, and some content
 * is handed to another extractor through switchExtractor. Per-run state lives in fields
 * (pseudo-DOM, tag generator, rule set, current context element), and a final pass merges adjacent
 * skeletons and turns segments with no extractable text back into skeleton.
 */
package org.brarimex.filters3.extractor.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentType;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.brarimex.filters3.common.BaseExtractor;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.TagGenerationContext;
import org.brarimex.filters3.pseudodom.DocumentElement;
import org.brarimex.filters3.pseudodom.PseudoDom;
import org.brarimex.filters3.pseudodom.Segmentable;
import org.brarimex.filters3.pseudodom.SkeletonElement;
import org.brarimex.filters3.pseudodom.SubGenerator;
import org.brarimex.filters3.pseudodom.TagGenerator;
import org.brarimex.filters3.pseudodom.TranslatableElement;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.foundation3.xml.XmlUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Acts as its own SAX entity resolver and error handler for both parsing passes, so external
 * entities are answered with an empty source, errors and fatal errors abort the parse, and
 * warnings are only logged. extract resets the declaration and rule-set fields at its start, so a
 * single instance can run on successive documents.
 */
@Deprecated
public class Extractor extends BaseExtractor implements EntityResolver, ErrorHandler {

    private static final Log logger = LogFactory.getLog(Extractor.class);

    // Responsible for the End Of Line character
    private final static transient String EOL = System.getProperty("line.separator");

    /**
     * Matches a run of one or more line breaks (CRLF, lone CR or LF) together with the whitespace
     * on both sides. For "a \n\n  b" it matches " \n\n  ", so with the break strategy the spaces
     * go to skeleton along with the newlines and "a" and "b" are left as separate text.
     */
    private final static String NEWLINEREGEX = "\\s*(\\r\\n?|\\n)+\\s*";

    /**
     * Matches only the line breaks themselves, so spaces around them stay in the translatable
     * text; used by the break-dont-segment strategy.
     */
    private final static String NEWLINENOSPACEREGEX = "(\\r\\n?|\\n)+";

    /**
     * Set from filter.extractor.debug in loadConfiguration; when true, diagnostic dumps are
     * printed to standard error during extraction.
     */
    private boolean debug = false;

    // Holds the information for the current document
    private PseudoDom m_dom;

    // Creates the inline tags for translatable content
    private TagGenerationContext tagGenerator;

    /** the rules engine */
    private XmlRules m_rules = new XmlRules();

    /** the current rule set */
    private RuleSet m_ruleSet;

    /**
     * The non-inline element whose content is being extracted. extractElement sets it and puts the
     * previous value back afterwards, and getCustomParaAttrs reports its path as the context
     * attribute. It is null while no extracted element is open.
     */
    private Element m_context;

    /**
     * This and the next three fields hold what the first parsing pass found in the XML declaration
     * and are replayed by writeXmlDeclaration; a null value means that pseudo-attribute was
     * absent.
     */
    private boolean m_haveXMLDecl = false;

    private String m_version = null;

    private String m_encoding = null;

    private String m_standalone = null;

    /** Se le hace extract al original source */
    @Override
    public void extract() throws ExtractorException {
        // The fields are reset before parsing so nothing from an earlier document leaks into the
        // header or declaration of this one.
        setMainFormat("xml");
        m_dom = getPseudoDom();
        tagGenerator = getTagGenerationContext();
        m_ruleSet = null;
        m_haveXMLDecl = false;
        m_version = null;
        m_encoding = null;
        m_standalone = null;

        // The input is read twice. The declaration scan consumes and closes the first reader, so a
        // second reader is requested from readInput before the dom4j pass.
        Reader inputReader = readInput();
        try {

            // first scan the document to get the XML declaration and other info
            MyDOMParser parser = new MyDOMParser();
            // With this object as resolver and handler, external entities are not fetched and a
            // parse error ends the run here, before anything has been added to the pseudo-DOM.
            parser.setEntityResolver(this);
            parser.setErrorHandler(this);
            parser.parse(new InputSource(inputReader));
            IOUtils.closeQuietly(inputReader);
            m_haveXMLDecl = parser.getHaveXMLDecl();
            m_version = parser.getXMLVersion();
            m_encoding = parser.getEncoding();
            m_standalone = parser.getStandalone();

            // then go ahead and build a dom4j object and extract
            SAXReader saxReader = new SAXReader();
            // DTD declarations are kept in the tree so writeDocTypeDeclaration can write them back
            // into the skeleton; validation is off, so the DTD does not constrain the content.
            saxReader.setIncludeExternalDTDDeclarations(true);
            saxReader.setIncludeInternalDTDDeclarations(true);
            saxReader.setEntityResolver(this);
            saxReader.setErrorHandler(this);
            saxReader.setValidation(false);
            inputReader = readInput();
            Document document = saxReader.read(new InputSource(inputReader));
            // normalize merges adjacent text nodes, so each run of text reaches textToTranslatable
            // as one node and newline or inline patterns can match across pieces the parser
            // delivered separately.
            document.normalize();
            // The rule set must exist before extractDocument runs, because it is read for the
            // header values and for every node decision.
            m_ruleSet = m_rules.buildRuleSet(document);
            extractDocument(document);
            // Runs only after the whole tree has been written, since merging and reverting
            // segments needs the complete element list.
            postProcessDom();

        } catch (ExtractorException ex) {
            // An ExtractorException is rethrown unchanged so it is not wrapped twice; every other
            // failure, including SAX and dom4j parse errors raised by the error handler, is
            // wrapped in a new ExtractorException.
            throw ex;
        } catch (Throwable ex) {
            throw new ExtractorException(ex);
        } finally {
            // Closes the second reader on every path; closing the first reader again is harmless.
            IOUtils.closeQuietly(inputReader);
        }
    }

    /**
     * Rewrites the pseudo-DOM list in place with a manual index and bound, because elements are
     * removed and inserted during the walk. Two skeletons in a row such as "<a>" and "<b>" become
     * one skeleton "<a><b>". A segment whose tag-free text getExtractionSupport().isExtractable
     * rejects is replaced by the skeleton and translatable elements built by convertSegmentable.
     */
    private void postProcessDom() {
        // Don't create more than one skeleton in a row, and watch out for all-blank segments
        // (element type 1 is a skeleton element)
        List<DocumentElement> dom = m_dom.getDom();
        int max = dom.size();
        for (int i = 0; i < max; i++) {
            DocumentElement el = dom.get(i);
            if (el.elementType() == 1) {
                if (i > 0 && dom.get(i - 1).elementType() == 1) {
                    SkeletonElement skel = (SkeletonElement) dom.get(i - 1);
                    skel.setSkeleton(skel.getSkeleton() + ((SkeletonElement) el).getSkeleton());
                    // The later skeleton is dropped after its text is appended to the earlier one;
                    // stepping i and max back makes the next iteration look at the element that
                    // slid into this slot.
                    dom.remove(i);
                    i--; // since we just removed one
                    max--;
                }
            } else {
                Segmentable seg = (Segmentable) el;
                List<Object> content = seg.getContent();
                String text = this.getDomText(content);
                if (!getExtractionSupport().isExtractable(text)) {
                    List<DocumentElement> convertedContent = convertSegmentable(content);
                    // The segment is removed before its replacement goes in, and max is adjusted
                    // after every removal and insertion so it matches the list size.
                    dom.remove(i);
                    max--;
                    // convertSegmentable never returns an empty list and its first entry is always
                    // a SkeletonElement, so get(0) cannot fail; when the element before is also a
                    // skeleton the two are joined so no two skeletons end up side by side.
                    if (i > 0 && dom.get(i - 1).elementType() == 1 &&
                            convertedContent.get(0).elementType() == 1) {
                        SkeletonElement skel = (SkeletonElement) dom.get(i - 1);
                        SkeletonElement nextSkel = (SkeletonElement) convertedContent.remove(0);
                        skel.setSkeleton(skel.getSkeleton() + nextSkel.getSkeleton());
                        if (convertedContent.size() > 0) {
                            dom.addAll(i, convertedContent);
                            i += convertedContent.size();
                            max += convertedContent.size();
                        }
                    } else {
                        dom.addAll(i, convertedContent);
                        i += convertedContent.size();
                        max += convertedContent.size();
                    }
                }
            }
        }
    }

    /* Returns the contents of a Segmentable element with the tags removed */
    private String getDomText(List<Object> segmentable) {
        // Keeps only the strings outside inline tags: a StartTag switches output off until the
        // next EndTag. For ["Hello ", StartTag, "<b>", EndTag, "world"] the result is "Hello
        // world". Other objects, such as sub-flow markers, are skipped and leave the flag as it
        // was.
        StringBuffer result = new StringBuffer();
        boolean output = true;

        int max = segmentable.size();
        for (int i = 0; i < max; i++) {
            Object obj = segmentable.get(i);
            if (obj instanceof String) {
                if (output) {
                    result.append(obj.toString());
                }
            } else if (obj instanceof TagGenerator.StartTag) {
                output = false;
            } else if (obj instanceof TagGenerator.EndTag) {
                output = true;
            }
        }
        return result.toString();
    }

    /* Converts a Segmentable array into skeleton stuff */
    private List<DocumentElement> convertSegmentable(List<Object> segmentable) {
        // Everything goes into the current skeleton except extractable text inside a sub-flow.
        // That text closes the current skeleton and becomes its own TranslatableElement, and a new
        // skeleton follows. The list therefore starts and ends with a skeleton, either of which
        // may be empty.
        ArrayList<DocumentElement> result = new ArrayList<DocumentElement>();
        SkeletonElement skel = new SkeletonElement();

        boolean inTag = false;
        boolean inSub = false;

        int max = segmentable.size();
        for (int i = 0; i < max; i++) {
            Object obj = segmentable.get(i);
            if (obj instanceof String) {
                String text = obj.toString();
                // The sub-flow check comes before the tag check, so attribute text carried as a
                // sub-flow inside a tag is judged by isExtractable rather than copied as raw
                // markup.
                if (inSub) {
                    if (getExtractionSupport().isExtractable(text)) {
                        result.add(skel);
                        skel = new SkeletonElement();
                        TranslatableElement trans = new TranslatableElement();
                        trans.append(obj);
                        result.add(trans);
                    } else {
                        // Encode entities
                        text = XmlUtils.encodeXmlEntities(text);
                        skel.appendSkeleton(text);
                    }
                } else if (inTag) {
                    // Text between a StartTag and EndTag is already markup, so it goes to skeleton
                    // as is; plain text elsewhere came from getText of parsed nodes, which holds
                    // characters such as & unescaped, and is therefore entity-encoded.
                    skel.appendSkeleton(text);
                } else {
                    // Encode entities
                    text = XmlUtils.encodeXmlEntities(text);
                    skel.appendSkeleton(text);
                }
            } else if (obj instanceof TagGenerator.StartTag) {
                inTag = true;
            } else if (obj instanceof TagGenerator.EndTag) {
                inTag = false;
            } else if (obj instanceof SubGenerator.StartSubTag) {
                inSub = true;
            } else if (obj instanceof SubGenerator.EndSubTag) {
                inSub = false;
            }
        }
        result.add(skel);
        return result;
    }

    /**
     * Header properties come first, then the XML declaration and DOCTYPE as skeleton, and only
     * then the top-level nodes in document order. The same extract-or-not decision is repeated at
     * each element level by dontExtractElementContent.
     */
    private void extractDocument(Document document) throws ExtractorException {

        extractPropId();
        extractPreviewStrategy();
        writeXmlDeclaration();
        writeDocTypeDeclaration(document);

        for (Node node : document.content()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (m_ruleSet.extracts(node)) {
                    extractElement((Element) node);
                } else {
                    dontExtractElement((Element) node);
                }
            } else if (node.getNodeType() == Node.TEXT_NODE) {
                // text outside the root element is always whitespace
                m_dom.addSkeleton(node.asXML());
            } else {
                // @FIXME - process PI's, comments, entities appropriately
                m_dom.addSkeleton(node.asXML());
            }
        }
    }

    private void extractPropId() {
        m_dom.getHeaderAttribute().setPropid(this.m_ruleSet.getPropId());
    }

    /**
     * Check if the preview strategy is defined and add it to the header
     */
    private void extractPreviewStrategy() {
        m_dom.getHeaderAttribute().setPreviewStrategy(this.m_ruleSet.getPreviewStrategy());
    }

    /**
     * An element with no content is written as a single empty tag; otherwise the start tag,
     * children and end tag are written in that order. m_context is left unchanged, so text in
     * extracted descendants keeps the context of the nearest extracted ancestor.
     */
    private void dontExtractElement(Element element) throws ExtractorException {
        if (!element.hasContent()) {
            emptyElementToSkeleton(element);
        } else {
            elementStartToSkeleton(element);
            dontExtractElementContent(element);
            elementEndToSkeleton(element);
        }
    }

    private void dontExtractElementContent(Element element) throws ExtractorException {
        // Namespace nodes found in content are skipped because elementToSkeleton already writes
        // the element's declared namespaces as xmlns attributes; text is encoded because getText
        // returns it unescaped.
        for (Node node : element.content()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (m_ruleSet.extracts(node)) {
                    extractElement((Element) node);
                } else {
                    dontExtractElement((Element) node);
                }
            } else if (node.getNodeType() == Node.NAMESPACE_NODE) {
                // namespace nodes are skipped
                continue;
            } else if (node.getNodeType() == Node.TEXT_NODE) {
                // Always encode entities
                m_dom.addSkeleton(XmlUtils.encodeXmlEntities(node.getText()));
            } else {
                // @FIXME - process PI's, comments, entities appropriately
                m_dom.addSkeleton(node.asXML());
            }
        }
    }

    /**
     * Unlike dontExtractElement, this makes the element the current context while its content is
     * extracted and restores the previous context afterwards. Nested extracted elements therefore
     * report their own path, and the outer path is back in effect for siblings that follow them.
     * Start and end tags still go to skeleton; only the content is extracted.
     */
    private void extractElement(Element element) throws ExtractorException {
        if (!element.hasContent()) {
            emptyElementToSkeleton(element);
        } else {
            Element oldContext = m_context;
            m_context = element;
            elementStartToSkeleton(element);
            extractElementContent(element);
            elementEndToSkeleton(element);
            m_context = oldContext;
        }
    }

    private void extractElementContent(Element element) throws ExtractorException {
        // The extract-as value picks the treatment of the content. Blank, xml-included and xml-tag
        // all use normal XML content extraction. The cdata, embedded and html-included variants
        // pass text to outputOtherFormat along with the datatype, which decides the sub-extractor
        // there.
        String datatype = m_ruleSet.getExtractAs(element);

        if (StringUtils.isBlank(datatype) || "xml-included".equals(datatype) || "xml-tag".equals(datatype)) {
            extractAsXmlContent(element);
        } else if (datatype.equals("xml-cdata")) {
            extractAsXmlCdata(element, datatype);
        } else if (datatype.equals("xml-embedded")) {
            extractAsXmlEmbedded(element, datatype);
        } else if (datatype.equals("html-cdata")) {
            extractAsHtmlCdata(element, datatype);
        } else if (datatype.equals("html-included")) {
            extractAsHtmlIncluded(element, datatype);
        } else if (datatype.equals("html-embedded")) {
            extractAsHtmlEmbedded(element, datatype);
        } else if (datatype.equals("html-embedded-cdata")) {
            extractAsHtmlEmbeddedCdata(element, datatype);
        }
    }

    /**
     * Walks the direct children. Text becomes translatable text split by patterns; CDATA,
     * processing instructions, comments and entity references become tags or placeholders; child
     * elements are decided by the two-argument overload, which may recurse back here. The type
     * defaults to "text", and this element's newline and space strategies apply to all its direct
     * text.
     */
    private void extractAsXmlContent(Element element) throws ExtractorException {
        final String datatype = "xml";
        String type = m_ruleSet.getType(element);
        type = StringUtils.defaultIfBlank(type, "text");

        String newlineStrategy = m_ruleSet.getNewlineStrategy(element);
        String spaceStrategy = m_ruleSet.getSpaceStrategy(element);

        List<Node> content = element.content();
        if (debug && content.size() == 1 && content.get(0).getNodeType() == Node.CDATA_SECTION_NODE) {
            System.err.println("@@@@@@@@@@@@@@@@@@@@@@@@@ CDATA: " + element.asXML());
        }
        int max = content.size();
        for (int i = 0; i < max; i++) {
            Node node = content.get(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    extractAsXmlContent((Element) node, datatype);
                    break;
                case Node.TEXT_NODE:
                    textToTranslatable(node, datatype, type, newlineStrategy, spaceStrategy);
                    break;
                case Node.CDATA_SECTION_NODE:
                    cdataToTranslatable(node, datatype, type);
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE:
                    piToTranslatable(node, datatype, type);
                    break;
                case Node.COMMENT_NODE:
                    commentToTranslatable(node, datatype, type);
                    break;
                case Node.ENTITY_REFERENCE_NODE:
                    entityToTranslatable(node, datatype, type);
                    break;
                case Node.NAMESPACE_NODE:
                    break;
                default:
                    // Any node type not listed, for example a document type node, fails the whole
                    // extraction with its type name and markup in the message.
                    throw new ExtractorException("Unhandled node type " + node.getNodeTypeName() + ": " + node.asXML());
            }
        }
    }

    /**
     * Decides how one child element inside extracted content appears. The tag type falls back to
     * "xml-" plus the local name, so a child <b> without a type rule gets "xml-b".
     */
    private void extractAsXmlContent(Element element, String datatype) throws ExtractorException {
        boolean extracts = m_ruleSet.extracts(element);
        boolean isInline = m_ruleSet.isInline(element);
        String extractAs = m_ruleSet.getExtractAs(element);
        boolean extractAsTag = "xml-tag".equals(extractAs);
        String equivText = m_ruleSet.getEquivText(element);
        String displayText = m_ruleSet.getDisplayText(element);
        String tagType = m_ruleSet.getType(element);
        tagType = StringUtils.defaultIfBlank(tagType, "xml-" + element.getName());

        // Fetch Paragraph specific custom attributes
        String newlineStrategy = m_ruleSet.getNewlineStrategy(element);
        String spaceStrategy = m_ruleSet.getSpaceStrategy(element);
        // Built from the child's own newline and space strategies plus the current m_context, and
        // attached after each tag this method adds.
        HashMap<String, String> customParaAttrs = getCustomParaAttrs(newlineStrategy, spaceStrategy);

        // Three cases: not extracted goes wholly to skeleton, extracted but not inline opens its
        // own extraction through extractElement, and extracted inline becomes tags within the
        // current text.
        if (!extracts) {
            // if the element should not be extracted, just write it to skeleton
            dontExtractElement(element);
        } else if (!isInline) {
            // non-inline elements always get their own segment
            extractElement(element);
        } else {

            // An empty inline element, or one marked xml-tag, becomes a single placeholder whose
            // body is the whole element rendered by encodeForTagContent, so its children are not
            // segmented on their own.
            if (!element.hasContent() || extractAsTag) {
                TagGenerator tg = tagGenerator.getPlaceholderTag(tagType);
                tg.setEquivText(getEquivText(element, equivText));
                tg.setDisplayText(getDisplayText(element, displayText));
                m_dom.addTranslatable(tg.getStart());
                encodeForTagContent(element);
                m_dom.addTranslatable(tg.getEnd());
                m_dom.setTranslatableAttrs(datatype, null, tagType);
                m_dom.setTranslatableAttrs(customParaAttrs);
            } else {
                // Paired tags become a pair of tags, though some may
                // be protected in place.

                boolean isolatedTag = willBreakTag(element, element.content());
                // A non-empty inline element becomes a generated start and end tag wrapping its
                // literal markup, with its content extracted between them. The flag from
                // willBreakTag is passed to both halves, so they are marked alike when the content
                // contains something that breaks the segment.
                TagGenerator tg = tagGenerator.getStartTag(tagType, isolatedTag, false);
                m_dom.addTranslatable(tg.getStart());
                elementStartToTranslatable(element);
                m_dom.addTranslatable(tg.getEnd());
                // setTranslatableAttrs is called after each generated tag with datatype "xml", the
                // tag type and the custom paragraph attributes, and again for the content added in
                // between.
                m_dom.setTranslatableAttrs(datatype, null, tagType);
                m_dom.setTranslatableAttrs(customParaAttrs);

                extractAsXmlContent(element);
                tg = tagGenerator.getEndTag(tagType, isolatedTag);
                m_dom.addTranslatable(tg.getStart());
                elementEndToTranslatable(element);
                m_dom.addTranslatable(tg.getEnd());
                m_dom.setTranslatableAttrs(datatype, null, tagType);
                m_dom.setTranslatableAttrs(customParaAttrs);
            }
        }
    }

    /**
     * Writes the opening tag without its closing bracket so callers finish it as ">" or as an
     * empty tag. An attribute the rules extract, and whose value passes isExtractable, becomes
     * translatable in place between its quotes; other values are fully entity-encoded into
     * skeleton. Namespace declarations are written after all attributes.
     */
    private void elementToSkeleton(Element element) throws ExtractorException {
        m_dom.addSkeleton("<" + getPrefix(element) + element.getName());
        List<Attribute> attributes = element.attributes();
        int max = attributes.size();
        for (int i = 0; i < max; i++) {
            Attribute attr = attributes.get(i);
            String value = attr.getValue();
            m_dom.addSkeleton(" " + attr.getQualifiedName() + "=\"");
            if (m_ruleSet.extracts(attr) && getExtractionSupport().isExtractable(attr.getStringValue())) {
                String extractAs = m_ruleSet.getExtractAs(attr);
                String type = m_ruleSet.getType(attr);
                type = StringUtils.defaultIfBlank(type, "attr");

                // An html attribute value is sub-extracted by the HTML extractor; any other
                // extract-as value is added as one translatable with datatype "xml", context
                // "XML-ATTR" and type defaulting to "attr".
                if ("html".equals(extractAs)) {
                    outputHtmlForAttribute(value, type);
                } else {

                    // @FIXME - extract as other format?
                    m_dom.addTranslatable(value);
                    m_dom.setTranslatableAttrs("xml", "XML-ATTR", type);
                }
            } else {
                // Encode ', " and &lt; in attributes.
                m_dom.addSkeleton(XmlUtils.encodeXmlEntitiesFull(value));
            }
            m_dom.addSkeleton("\"");
        }
        // Declarations come from declaredNamespaces; a blank prefix denotes the default namespace
        // and is written as a plain xmlns attribute.
        List<Namespace> namespaces = element.declaredNamespaces();
        int namespaceCount = namespaces.size();
        for (int i = 0; i < namespaceCount; i++) {
            Namespace ns = namespaces.get(i);
            if (StringUtils.isBlank(ns.getPrefix())) {
                m_dom.addSkeleton(" xmlns=\"");
            } else {
                m_dom.addSkeleton(" xmlns:" + ns.getPrefix() + "=\"");
            }
            m_dom.addSkeleton(ns.getURI());
            m_dom.addSkeleton("\"");
        }
    }

    /**
     * usesEmptyTag is looked up by local name, so the choice between "<br/>" and "<br></br>"
     * depends on the element name and not on its prefix.
     */
    private void emptyElementToSkeleton(Element element) throws ExtractorException {
        elementToSkeleton(element);
        if (m_ruleSet.usesEmptyTag(element.getName())) {
            m_dom.addSkeleton("/>");
        } else {
            m_dom.addSkeleton("></" + getPrefix(element) + element.getName() + ">");
        }
    }

    private void elementStartToSkeleton(Element element) throws ExtractorException {
        elementToSkeleton(element);
        m_dom.addSkeleton(">");
    }

    private void elementEndToSkeleton(Element element) {
        m_dom.addSkeleton("</" + getPrefix(element) + element.getName() + ">");
    }

    /**
     * Counterpart of elementToSkeleton for inline tags: the markup goes into the translatable
     * text. An extractable attribute value is wrapped in sub-flow markers rather than split out,
     * with datatype defaulting to "xml" and type to "text". Other values are fully entity-encoded
     * because they sit inside markup text.
     */
    private void elementToTranslatable(Element element) {
        m_dom.addTranslatable("<" + getPrefix(element) + element.getName());
        List<Attribute> attributes = element.attributes();
        int max = attributes.size();
        for (int i = 0; i < max; i++) {
            Attribute attr = attributes.get(i);
            m_dom.addTranslatable(" " + attr.getQualifiedName() + "=\"");
            if (m_ruleSet.extracts(attr) && getExtractionSupport().isExtractable(attr.getStringValue())) {
                // @FIXME if value has subflow, extract as xml
                String datatype = m_ruleSet.getExtractAs(attr);
                datatype = StringUtils.defaultIfBlank(datatype, "xml");
                String type = m_ruleSet.getType(attr);
                type = StringUtils.defaultIfBlank(type, "text");
                SubGenerator sub = tagGenerator.getSubTag(datatype, null, type, true, null);
                m_dom.addTranslatable(sub.getStart());
                m_dom.addTranslatable(attr.getValue());
                m_dom.addTranslatable(sub.getEnd());
            } else {
                m_dom.addTranslatable(XmlUtils.encodeXmlEntitiesFull(attr.getValue()));
            }
            m_dom.addTranslatable("\"");
        }
        List<Namespace> namespaces = element.declaredNamespaces();
        int namespaceCount = namespaces.size();
        for (int i = 0; i < namespaceCount; i++) {
            Namespace ns = namespaces.get(i);
            if (StringUtils.isBlank(ns.getPrefix())) {
                m_dom.addTranslatable(" xmlns=\"");
            } else {
                m_dom.addTranslatable(" xmlns:" + ns.getPrefix() + "=\"");
            }
            m_dom.addTranslatable(ns.getURI());
            m_dom.addTranslatable("\"");
        }
    }

    private void elementStartToTranslatable(Element element) {
        elementToTranslatable(element);
        m_dom.addTranslatable(">");
    }

    private void elementEndToTranslatable(Element element) {
        m_dom.addTranslatable("</" + getPrefix(element) + element.getName() + ">");
    }

    /**
     * Returns "x:" for prefix x and an empty string when the prefix is null or blank, so elements
     * in a default namespace are written unprefixed.
     */
    private String getPrefix(Element element) {
        String prefix = element.getNamespacePrefix();
        return StringUtils.isNotBlank(prefix) ? prefix + ":" : "";
    }

    /**
     * Splits one text node into translatable pieces and skeleton breaks. External-pattern matches
     * go to skeleton, and the text between them goes to textPartToTranslatable, where
     * inline-pattern matches become placeholders.
     */
    private void textToTranslatable(Node node, String datatype, String type, String newlineStrategy, String spaceStrategy) {
        String text = node.getText();
        HashMap<String, String> customParaAttrs = getCustomParaAttrs(newlineStrategy, spaceStrategy);
        Pattern patternExt = m_ruleSet.getExternalPattern();
        Pattern patternInt = m_ruleSet.getInlinePattern();

        // The newline strategy extends local copies of the patterns by alternation, for example
        // "existing|" plus NEWLINEREGEX. The rule set's own patterns stay as they were, and the
        // combined pattern is compiled again on each call.
        if ("break".equals(newlineStrategy)) {
            if (patternExt == null) {
                patternExt = Pattern.compile(NEWLINEREGEX);
            } else {
                patternExt = Pattern.compile(patternExt.pattern() + "|" + NEWLINEREGEX);
            }
        }

        if ("break-dont-segment".equals(newlineStrategy)) {
            if (patternExt == null) {
                patternExt = Pattern.compile(NEWLINENOSPACEREGEX);
            } else {
                patternExt = Pattern.compile(patternExt.pattern() + "|" + NEWLINENOSPACEREGEX);
            }
        }

        if ("tag".equals(newlineStrategy)) {
            if (patternInt == null) {
                patternInt = Pattern.compile(NEWLINEREGEX);
            } else {
                patternInt = Pattern.compile(patternInt.pattern() + "|" + NEWLINEREGEX);
            }
        }

        // With neither pattern the whole node text becomes one translatable piece with the
        // element's attributes.
        if (patternExt == null && patternInt == null) {
            m_dom.addTranslatable(node.getText());
            m_dom.setTranslatableAttrs(datatype, null, type);
            m_dom.setTranslatableAttrs(customParaAttrs);

        } else if (patternExt == null) {
            // no external patterns are defined, but there are inline patterns
            // so we have to do the inline stuff
            textPartToTranslatable(text, datatype, type, patternInt, newlineStrategy, spaceStrategy);
        } else {
            // With break and no rule-set pattern, "One \n Two" yields translatable "One", skeleton
            // " \n " and translatable "Two". The length checks mean a match at the very start or
            // end adds no empty translatable piece.
            Matcher matcher = patternExt.matcher(text);
            int start = 0;
            while (matcher.find(start)) {
                if (matcher.start() - start > 0) {
                    String textPart = text.substring(start, matcher.start());
                    textPartToTranslatable(textPart, datatype, type, patternInt, newlineStrategy, spaceStrategy);
                }
                String skeleton = matcher.group();
                m_dom.addSkeleton(skeleton);
                start = matcher.end();
            }

            if (text.length() - start > 0) {
                String textPart = text.substring(start);
                textPartToTranslatable(textPart, datatype, type, patternInt, newlineStrategy, spaceStrategy);
            }
        }
    }

    /**
     * Text between inline-pattern matches stays plain translatable text. Each match becomes a
     * "tag" placeholder whose body and display text are the matched characters. Every added piece
     * is followed by setTranslatableAttrs with the same datatype, type and custom attributes.
     */
    private void textPartToTranslatable(String text, String datatype, String type, Pattern patternInt, String newlineStrategy,
            String spaceStrategy) {
        HashMap<String, String> customParaAttrs = getCustomParaAttrs(newlineStrategy, spaceStrategy);
        if (patternInt == null) {
            m_dom.addTranslatable(text);
            m_dom.setTranslatableAttrs(datatype, null, type);
            m_dom.setTranslatableAttrs(customParaAttrs);

        } else {
            Matcher matcher = patternInt.matcher(text);
            int start = 0;
            while (matcher.find(start)) {
                if (matcher.start() - start > 0) {
                    m_dom.addTranslatable(text.substring(start, matcher.start()));
                    m_dom.setTranslatableAttrs(datatype, null, type);
                    m_dom.setTranslatableAttrs(customParaAttrs);

                }
                TagGenerator tg = tagGenerator.getPlaceholderTag("tag");
                tg.setDisplayText(matcher.group());
                // A blank match gets " " as equivalent text, and so does a match containing "nbsp"
                // after its first character. "&nbsp;" gives indexOf 1 and therefore " ", while
                // "nbsp" at index 0, or any other match, gets "Word".
                tg.setEquivText(StringUtils.isBlank(matcher.group()) ? " " : matcher.group().indexOf("nbsp") > 0 ? " " : "Word");
                m_dom.addTranslatable(tg.getStart());
                m_dom.addTranslatable(matcher.group());
                m_dom.addTranslatable(tg.getEnd());
                m_dom.setTranslatableAttrs(datatype, null, type);
                m_dom.setTranslatableAttrs(customParaAttrs);
                start = matcher.end();
            }

            if (text.length() - start > 0) {
                m_dom.addTranslatable(text.substring(start));
                m_dom.setTranslatableAttrs(datatype, null, type);
                m_dom.setTranslatableAttrs(customParaAttrs);
            }
        }
    }

    /**
     * The CDATA delimiters sit inside a start and end tag pair named "cdata", and the node text
     * between them is added as translatable text with no entity encoding.
     */
    private void cdataToTranslatable(Node node, String datatype, String type) {
        // note that the entire CDATA block is still emitted in a G tag
        TagGenerator tg = tagGenerator.getStartTag("cdata", false, false);
        m_dom.addTranslatable(tg.getStart());
        m_dom.addTranslatable("<![CDATA[");
        m_dom.addTranslatable(tg.getEnd());
        m_dom.addTranslatable(node.getText());
        tg = tagGenerator.getEndTag("cdata", false);
        m_dom.addTranslatable(tg.getStart());
        m_dom.addTranslatable("]]>");
        m_dom.addTranslatable(tg.getEnd());
    }

    /**
     * Rendered as one placeholder whose body rebuilds "<?" name, one space, text and "?>".
     */
    private void piToTranslatable(Node node, String datatype, String type) {
        TagGenerator tg = tagGenerator.getPlaceholderTag("pi");
        m_dom.addTranslatable(tg.getStart());
        m_dom.addTranslatable("<?");
        m_dom.addTranslatable(node.getName());
        m_dom.addTranslatable(" ");
        m_dom.addTranslatable(node.getText());
        m_dom.addTranslatable("?>");
        m_dom.addTranslatable(tg.getEnd());
        m_dom.setTranslatableAttrs(datatype, null, type);
    }

    /**
     * Rendered as one placeholder whose body rebuilds the comment as "<!--" text "-->".
     */
    private void commentToTranslatable(Node node, String datatype, String type) {
        TagGenerator tg = tagGenerator.getPlaceholderTag("comment");
        m_dom.addTranslatable(tg.getStart());
        m_dom.addTranslatable("<!--");
        m_dom.addTranslatable(node.getText());
        m_dom.addTranslatable("-->");
        m_dom.addTranslatable(tg.getEnd());
        m_dom.setTranslatableAttrs(datatype, null, type);
    }

    /**
     * An unexpanded reference such as &copy; becomes a placeholder displayed as "entity copy" with
     * equivalent text "Word", and its body rebuilds "&copy;".
     */
    private void entityToTranslatable(Node node, String datatype, String type) {
        TagGenerator tg = tagGenerator.getPlaceholderTag("entity");
        tg.setDisplayText("entity " + node.getName());
        tg.setEquivText("Word");
        m_dom.addTranslatable(tg.getStart());
        m_dom.addTranslatable("&");
        m_dom.addTranslatable(node.getName());
        m_dom.addTranslatable(";");
        m_dom.addTranslatable(tg.getEnd());
        m_dom.setTranslatableAttrs(datatype, null, type);
    }

    /**
     * Passes the element's string value, so nested markup has already been reduced to text; this
     * differs from extractAsHtmlIncluded, which passes the inner XML.
     */
    private void extractAsXmlEmbedded(Element element, String datatype) throws ExtractorException {
        outputOtherFormat(element.getStringValue(), datatype, "XML-EMBED");
    }

    /**
     * Only text and CDATA children are allowed. Text between sections goes to skeleton unchanged.
     * Each CDATA section keeps its delimiters in skeleton while outputOtherFormat extracts its
     * body. Any other child, such as a nested element, fails the extraction.
     */
    private void extractAsXmlCdata(Element element, String datatype) throws ExtractorException {
        for (Node node : element.content()) {
            switch (node.getNodeType()) {
                case Node.TEXT_NODE:
                    m_dom.addSkeleton(node.getStringValue());
                    break;
                case Node.CDATA_SECTION_NODE:
                    m_dom.addSkeleton("<![CDATA[");
                    outputOtherFormat(node.getStringValue(), datatype, "XML-CDATA");
                    m_dom.addSkeleton("]]>");
                    break;
                default:
                    throw new ExtractorException("Unexpected node " +
                        node.getNodeTypeName() + " in CDATA element " + element.getName());
            }
        }
    }

    /**
     * Same walk as extractAsXmlCdata; the datatype passed on, "html-cdata", is what makes
     * outputOtherFormat switch to the HTML extractor for each section body.
     */
    private void extractAsHtmlCdata(Element element, String datatype) throws ExtractorException {
        for (Node node : element.content()) {
            switch (node.getNodeType()) {
                case Node.TEXT_NODE:
                    m_dom.addSkeleton(node.getStringValue());
                    break;
                case Node.CDATA_SECTION_NODE:
                    m_dom.addSkeleton("<![CDATA[");
                    outputOtherFormat(node.getStringValue(), datatype, "XML-CDATA");
                    m_dom.addSkeleton("]]>");
                    break;
                default:
                    throw new ExtractorException("Unexpected node " +
                        node.getNodeTypeName() + " in CDATA element " + element.getName());
            }
        }
    }

    /**
     * Passes the inner XML with its markup intact, so the HTML extractor receives the child tags
     * as tags rather than their text.
     */
    private void extractAsHtmlIncluded(Element element, String datatype) throws ExtractorException {
        if (debug) {
            System.err.println("@@@@@@@@@@@@@@@");
            System.err.println(element.asXML());
            System.err.println("@@@@@@@@@@@@@@@");
        }

        outputOtherFormat(XmlUtils.getInnerXml(element), datatype, "XML");
    }

    /**
     * Passes the string value, in which the parser has already turned escaped markup back into
     * characters, for the HTML extractor to read as embedded markup.
     */
    private void extractAsHtmlEmbedded(Element element, String datatype) throws ExtractorException {
        outputOtherFormat(element.getStringValue(), datatype, "XML-EMBED");
    }

    private void extractAsHtmlEmbeddedCdata(Element element, String datatype) throws ExtractorException {
        // This CDATA will have embedded HTML-style entities that need to be
        // decoded before we process the text in here.
        m_dom.addSkeleton("<![CDATA[");
        // The CDATA delimiters are written around the extracted body however the source element
        // held its text.
        outputOtherFormat(XmlUtils.decodeXmlEntities(element.getStringValue()), datatype, "XML-EMBED");
        m_dom.addSkeleton("]]>");
    }

    /**
     * This renders the whole element as the body of a placeholder. Markup is collected in a buffer
     * and flushed as translatable text whenever an extractable attribute or a child element
     * intervenes, so the output keeps the original document order. Namespace declarations are
     * written with their prefix, and the default namespace is written as a plain xmlns.
     */
    private void encodeForTagContent(Element element) {
        // Qualified names are used, so prefixes come from the element itself rather than from
        // getPrefix. An extractable attribute first flushes the buffer, including its opening =",
        // then goes in as an "xml" sub-flow named after the attribute's local name. Buffered text
        // reaches m_dom only at these flush points and at the end.
        StringBuffer result = new StringBuffer();
        result.append("<").append(element.getQualifiedName());
        List<Attribute> attrs = element.attributes();
        int max = attrs.size();
        for (int i = 0; i < max; i++) {
            Attribute attr = attrs.get(i);
            result.append(' ');
            result.append(attr.getQualifiedName());
            result.append("=\"");
            if (m_ruleSet.extracts(attr) && getExtractionSupport().isExtractable(attr.getStringValue())) {
                // output current result, extract as subflow, and reset result
                m_dom.addTranslatable(result.toString());
                result.setLength(0);
                SubGenerator sub = tagGenerator.getSubTag("xml", null, attr.getName(), true, null);
                m_dom.addTranslatable(sub.getStart());
                m_dom.addTranslatable(attr.getValue());
                m_dom.addTranslatable(sub.getEnd());
            } else {
                // @FIXME do we need to worry about cdata attrs?
                result.append(XmlUtils.encodeXmlEntities(attr.getValue()));
            }
            result.append('"');
        }
        List<Namespace> namespaces = element.declaredNamespaces();
        int namespaceCount = namespaces.size();
        for (int i = 0; i < namespaceCount; i++) {
            Namespace ns = namespaces.get(i);
            if (StringUtils.isBlank(ns.getPrefix())) {
                result.append(" xmlns=\"");
            } else {
                result.append(" xmlns:" + ns.getPrefix() + "=\"");
            }
            result.append(ns.getURI());
            result.append("\"");
        }
        // Empty elements follow the same usesEmptyTag choice as emptyElementToSkeleton, but the
        // closing tag carries the qualified name.
        if (!element.hasContent()) {
            if (m_ruleSet.usesEmptyTag(element.getName())) {
                result.append("/>");
            } else {
                result.append("></").append(element.getQualifiedName()).append(">");
            }
        } else {
            result.append('>');
            List<Node> content = element.content();
            int contentCount = content.size();
            for (int i = 0; i < contentCount; i++) {
                Node node = content.get(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // output current result, render element, and reset result
                    m_dom.addTranslatable(result.toString());
                    result.setLength(0);
                    encodeForTagContent((Element) node);
                } else {
                    // Non-element children are serialized with asXML and then entity-encoded as
                    // part of the placeholder text.
                    result.append(XmlUtils.encodeXmlEntities(node.asXML()));
                }
            }
            result.append("</").append(element.getQualifiedName()).append(">");
        }
        m_dom.addTranslatable(result.toString());
    }

    /**
     * Returns true if anything in the inline element would split it from the surrounding segment:
     * a match of its extended external pattern in its own text, a descendant element that is not
     * extracted or not inline, or such a pattern match in a descendant. The shared MutableBoolean
     * lets the recursive walk stop at the first break found.
     */
    private boolean willBreakTag(Element element, List<Node> content) {
        // first check external pattern, if one is defined
        Pattern patternExt = getExtendedExternalPattern(element);
        if (patternExt != null) {
            Matcher matcher = patternExt.matcher(element.getText());
            if (matcher.find()) {
                return true;
            }
        }
        MutableBoolean stop = new MutableBoolean(false);
        willBreakTag(content, stop);
        return stop.booleanValue();
    }

    private void willBreakTag(List<Node> content, MutableBoolean stop) {
        int max = content.size();
        for (int i = 0; i < max; i++) {
            if (stop.booleanValue()) {
                return;
            }
            Node node = content.get(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                boolean extracts = m_ruleSet.extracts(node);
                boolean isInline = m_ruleSet.isInline(node);
                if (!extracts || !isInline) {
                    // something non-inline, say it breaks
                    stop.setValue(true);
                    return;
                }

                // A child element is checked against its own rule's newline extension, since a
                // break strategy on the child also splits the text.
                Pattern patternExt = getExtendedExternalPattern(node);
                if (patternExt != null) {
                    Matcher matcher = patternExt.matcher(node.getText());
                    if (matcher.find()) {
                        stop.setValue(true);
                        return;
                    }
                }

                List<Node> nodeContent = ((Element) node).content();
                willBreakTag(nodeContent, stop);

            } else if (node.getNodeType() == Node.TEXT_NODE) {
                // check external pattern, if one is defined
                Pattern patternExt = m_ruleSet.getExternalPattern();
                if (patternExt != null) {
                    if (patternExt.matcher(node.getText()).find()) {
                        stop.setValue(true);
                        return;
                    }
                }
            }
            // ignore other node types that can technically occur in content()
            // i.e. CDATA, PI's, entity refs, etc.
        }
    }

    /**
     * Rebuilds the declaration from the first pass and writes only the pseudo-attributes it found,
     * in the order version, encoding, standalone. With version 1.0 and no encoding or standalone
     * the skeleton gets <?xml version="1.0"?> followed by the platform line separator.
     */
    private void writeXmlDeclaration() {
        if (!m_haveXMLDecl) {
            return;
        }
        m_dom.addSkeleton("<?xml");
        if (m_version != null) {
            m_dom.addSkeleton(" version=\"" + m_version + "\"");
        }
        if (m_encoding != null) {
            m_dom.addSkeleton(" encoding=\"" + m_encoding + "\"");
        }
        if (m_standalone != null) {
            m_dom.addSkeleton(" standalone=\"" + m_standalone + "\"");
        }
        m_dom.addSkeleton("?>");
        m_dom.addSkeleton(EOL);
    }

    /**
     * Writes PUBLIC with both ids when both are present and SYSTEM when only the system id is
     * present. A DOCTYPE with only a public id gets neither keyword.
     */
    private void writeDocTypeDeclaration(Document document) {
        DocumentType docType = document.getDocType();
        if (docType == null) {
            return; // we don't have a DOCTYPE decl
        }
        m_dom.addSkeleton("<!DOCTYPE " + docType.getName() + " ");
        String systemId = docType.getSystemID();
        String publicId = docType.getPublicID();
        if (systemId != null && publicId != null) {
            m_dom.addSkeleton("PUBLIC \"" + publicId + "\" \"" + systemId + "\"");
        } else if (systemId != null) {
            m_dom.addSkeleton("SYSTEM \"" + systemId + "\"");
        }
        List<?> internalDecls = docType.getInternalDeclarations();
        List<?> externalDecls = docType.getExternalDeclarations();
        // The bracketed subset is written when either list has entries, internal declarations
        // first, each followed by the platform line separator.
        if (CollectionUtils.isNotEmpty(internalDecls) || CollectionUtils.isNotEmpty(externalDecls)) {
            m_dom.addSkeleton(" [");
            m_dom.addSkeleton(EOL);
            if (internalDecls != null) {
                for (Object decl : internalDecls) {
                    m_dom.addSkeleton(decl.toString());
                    m_dom.addSkeleton(EOL);
                }
            }
            if (externalDecls != null) {
                for (Object decl : externalDecls) {
                    m_dom.addSkeleton(decl.toString());
                    m_dom.addSkeleton(EOL);
                }
            }
            m_dom.addSkeleton("]");
        }
        m_dom.addSkeleton(">");
        m_dom.addSkeleton(EOL);

    }

    /**
     * Shared skeleton writer for the format-switching paths.
     */
    private void outputSkeleton(String skeleton) {
        m_dom.addSkeleton(skeleton);
    }

    /**
     * Sends a block of text through the extractor for another format and copies the resulting
     * pseudo-DOM into this one. Blank text, including an empty string, is copied to skeleton and
     * no sub-extractor runs. The exType label ("XML", "XML-CDATA", "XML-EMBED") is attached to
     * each copied translatable.
     */
    private void outputOtherFormat(String text, String datatype, String exType) throws ExtractorException {
        boolean isEmbedded = false;
        String whiteBefore = null;
        String whiteAfter = null;
        if (Text.isBlank(text)) {
            outputSkeleton(text);
        } else {
            try {
                if (debug) {
                    System.err.println("-------------------------------------------------------------------");
                    System.err.println("Extracting as " + datatype + " in context " + exType + ":\n" +
                            StringUtils.abbreviate(text, 400));
                }
                // The cdata and included variants map to their base format with markup taken as
                // markup. The embedded variants also set isEmbedded, because their markup arrives
                // as escaped text inside the XML. A value matching none of these is passed on
                // unchanged.
                if ("html-included".equals(datatype) || "html-cdata".equals(datatype)) {
                    datatype = "html";
                } else if ("html-embedded".equals(datatype) || "html-embedded-cdata".equals(datatype)) {
                    datatype = "html";
                    isEmbedded = true;
                } else if ("xml-included".equals(datatype) || "xml-cdata".equals(datatype)) {
                    datatype = "xml";
                } else if ("xml-embedded".equals(datatype)) {
                    datatype = "xml";
                    isEmbedded = true;
                }

                if ("xml".equals(datatype)) {
                    // Eliminate leading and trailing white space from the XML
                    // Also store those white space sentences for later addition
                    // to the skeleton.
                    Matcher matcher = Pattern.compile("^\\s+").matcher(text);
                    if (matcher.find()) {
                        whiteBefore = matcher.group();
                        text = text.substring(matcher.end());
                    }
                    matcher = Pattern.compile("\\s+$").matcher(text);
                    if (matcher.find()) {
                        whiteAfter = matcher.group();
                        text = text.substring(0, matcher.start());
                    }
                }

                // here we overwrite any user-set extractorClass
                PseudoDom output = switchExtractor(datatype, text, getConfiguration());

                // enforce whitespace before text
                if (whiteBefore != null) {
                    outputSkeleton(whiteBefore);
                }

                Iterator<DocumentElement> it = output.iterator();
                while (it.hasNext()) {
                    DocumentElement element = it.next();
                    switch (element.elementType()) {
                        // Embedded skeleton is entity-encoded because it has to stand as escaped
                        // text in this document; included skeleton elements are added as they are.
                        case 1: // skeleton
                            if (isEmbedded) {
                                // encode the html/xml entities in embedded
                                // content since the xml pseudo-dom outputs
                                // skeleton content as is
                                outputSkeleton(XmlUtils.encodeXmlEntities(
                                        ((SkeletonElement) element).getSkeleton()));
                            } else {
                                m_dom.addDocumentElement(element);
                            }
                            break;
                        case 2: // translatable
                            if (isEmbedded) {
                                // When we extract embedded text to xml, we
                                // ensure the <> entities in tags are properly
                                // escaped.
                                fixTagsForEmbeddedContext((Segmentable) element);
                                outputEmbedded((Segmentable) element);
                                // Each copied translatable gets the mapped datatype and the exType
                                // label with no type.
                                m_dom.setTranslatableAttrs(datatype, exType, null);
                            } else {
                                outputIncluded((Segmentable) element);
                                m_dom.setTranslatableAttrs(datatype, exType, null);
                            }
                            break;
                        case 3: // localizable
                            if (isEmbedded) {
                                outputEmbedded((Segmentable) element);
                            } else {
                                m_dom.addDocumentElement(element);
                            }
                            break;
                        default:
                            break;
                    }
                }

                // enforce whitespace after text
                if (whiteAfter != null) {
                    outputSkeleton(whiteAfter);
                }
            } catch (ExtractorException ex) {
                // If the sub-extractor fails, the error is logged and the text, already trimmed in
                // the xml case, is added as a single translatable piece so extraction continues.
                logger.error(ex);
                m_dom.addTranslatable(text);
            }
        }
    }

    /**
     * Copies a sub-extracted segment: every non-string item flips inTag and is added as is, so
     * strings between a tag's start and end markers are markup added verbatim. Strings outside are
     * re-split by the rule set's inline pattern. Null strategies mean the rebuilt pieces carry
     * only the context attribute, when m_context is set.
     */
    private void outputEmbedded(Segmentable segment) {
        boolean inTag = false;
        Pattern patternInt = m_ruleSet.getInlinePattern();

        for (Object stringOrTag : segment.getContent()) {
            if (stringOrTag instanceof String) {
                String text = (String) stringOrTag;
                if (inTag) {
                    m_dom.addTranslatable(text);
                } else {
                    // we split the segment text with the inline pattern
                    // here and build a new segment for each piece
                    textPartToTranslatable(text, segment.getDatatype(), segment.getType(), patternInt, null, null);
                }
            } else {
                inTag = !inTag;
                m_dom.addTranslatable(stringOrTag);
            }
        }
    }

    /**
     * Copies included segments the same way outputEmbedded copies embedded ones; for embedded
     * content the tag strings have already been encoded by fixTagsForEmbeddedContext before the
     * copy.
     */
    private void outputIncluded(Segmentable segment) {
        boolean inTag = false;
        Pattern patternInt = m_ruleSet.getInlinePattern();

        for (Object stringOrTag : segment.getContent()) {
            if (stringOrTag instanceof String) {
                String text = (String) stringOrTag;
                if (inTag) {
                    m_dom.addTranslatable(text);
                } else {
                    // we split the segment text with the inline pattern
                    // here and build a new segment for each piece
                    textPartToTranslatable(text, segment.getDatatype(), segment.getType(), patternInt, null, null);
                }
            } else {
                inTag = !inTag;
                m_dom.addTranslatable(stringOrTag);
            }
        }
    }

    private void outputHtmlForAttribute(String text, String type) throws ExtractorException {
        // A blank value is written to skeleton with double quotes replaced by &quot;, since it
        // sits inside a double-quoted attribute.
        if (Text.isBlank(text)) {
            // @FIXME - handle chars that must be encoded in attrs
            outputSkeleton(text.replaceAll("\"", "&quot;"));
        } else {
            try {
                if (debug) {
                    System.err.println("-------------------------------------------------------------------");
                    System.err.println("Extracting attr as HTML:\n" + StringUtils.abbreviate(text, 400));
                }

                // The attribute value is always sub-extracted as html, whatever extract-as
                // datatype appeared on other rules.
                PseudoDom output = switchExtractor("html", text, getConfiguration());

                Iterator<DocumentElement> it = output.iterator();
                while (it.hasNext()) {
                    DocumentElement element = it.next();
                    switch (element.elementType()) {
                        case 1: // skeleton
                            // The skeleton is re-encoded in place before being added, so markup
                            // from the HTML extractor stays legal inside the quoted attribute.
                            fixSkeletonForAttributeContext((SkeletonElement) element);
                            m_dom.addDocumentElement(element);
                            break;

                        case 2: // translatable
                            // tag content gets encoded and the text outside
                            // tags gets decoded for the attribute context
                            fixTagsForAttributeContext((Segmentable) element);
                            m_dom.addDocumentElement(element);
                            m_dom.setTranslatableAttrs("html", "XML-ATTR", type);
                            break;

                        case 3: // localizable
                            // Localizable pieces get the same tag fixing and are labelled with
                            // setLocalizableAttrs using "html" and the attribute type.
                            fixTagsForAttributeContext((Segmentable) element);
                            m_dom.addDocumentElement(element);
                            m_dom.setLocalizableAttrs("html", type);
                            break;
                        default:
                            break;
                    }
                }
            } catch (ExtractorException ex) {
                // On failure the raw value is added as a single translatable piece with datatype
                // "xml", context "XML-ATTR" and the attribute type.
                logger.error(ex);
                m_dom.addTranslatable(text);
                m_dom.setTranslatableAttrs("xml", "XML-ATTR", type);
            }
        }
    }

    /** Make sure we have legal XML in the attribute, so
     * ensure the entities are properly encoded, except for single
     * quotes which are left as is. */
    private void fixSkeletonForAttributeContext(SkeletonElement skel) {
        // Full encoding would turn apostrophes into &apos;. They are turned back because the
        // attribute is delimited by double quotes.
        skel.setSkeleton(XmlUtils.encodeXmlEntitiesFull(skel.getSkeleton()).replaceAll("&apos;", "'"));
    }

    /**
     * Edits the segment's content list in place with set, so its size and the positions of tag
     * objects do not change. The flag changes only at StartTag and EndTag, and other non-string
     * objects leave it as it was.
     */
    private void fixTagsForAttributeContext(Segmentable segment) {
        boolean fix = false;
        List<Object> content = segment.getContent();
        int max = content.size();
        for (int i = 0; i < max; i++) {
            Object stringOrTag = content.get(i);
            if (stringOrTag instanceof TagGenerator.StartTag) {
                fix = true;
            } else if (stringOrTag instanceof TagGenerator.EndTag) {
                fix = false;
            } else if (stringOrTag instanceof String) {
                String value = (String) stringOrTag;
                if (fix) {
                    value = XmlUtils.encodeXmlEntitiesFull(value).replaceAll("&apos;", "'");
                } else {
                    value = XmlUtils.decodeXmlEntities(value);
                }
                content.set(i, value);
            }
        }
    }

    /**
     * Only strings inside tags are changed, with the basic encoding rather than the full one used
     * in attribute context; strings outside tags are written back as they were.
     */
    private void fixTagsForEmbeddedContext(Segmentable segment) {
        boolean fix = false;
        List<Object> content = segment.getContent();
        int max = content.size();
        for (int i = 0; i < max; i++) {
            Object stringOrTag = content.get(i);
            if (stringOrTag instanceof TagGenerator.StartTag) {
                fix = true;
            } else if (stringOrTag instanceof TagGenerator.EndTag) {
                fix = false;
            } else if (stringOrTag instanceof String) {
                String value = (String) stringOrTag;
                if (fix) {
                    value = XmlUtils.encodeXmlEntities(value);
                }
                content.set(i, value);
            }
        }
    }

    private Pattern getExtendedExternalPattern(Node node) {
        // the rule's new line strategy won't show up in the ruleset pattern,
        // but we must treat it as an external pattern, so we make a new extended
        // version of the external pattern here.
        // @NOTE if the new-line strategy for a rule is set to tag, we don't hit
        // this code at all, but just let the inline pattern match it to produce
        // newlines as part of rendered inline tags.
        Pattern patternExt = m_ruleSet.getExternalPattern();
        // Only a rule found for this node can extend the pattern; with no rule, or any other
        // strategy, the rule-set pattern, possibly null, is returned. DOTALL can affect only dots
        // in the rule-set pattern, since the newline expressions contain none.
        Rule rule = m_ruleSet.getRule(node);
        if (rule != null) {
            if ("break".equals(rule.getNewlineStrategy())) {
                if (patternExt == null) {
                    patternExt = Pattern.compile(NEWLINEREGEX, Pattern.DOTALL);
                } else {
                    patternExt = Pattern.compile(patternExt.pattern() + "|" + NEWLINEREGEX, Pattern.DOTALL);
                }
            } else if ("break-dont-segment".equals(rule.getNewlineStrategy())) {
                if (patternExt == null) {
                    patternExt = Pattern.compile(NEWLINENOSPACEREGEX, Pattern.DOTALL);
                } else {
                    patternExt = Pattern.compile(patternExt.pattern() + "|" + NEWLINENOSPACEREGEX, Pattern.DOTALL);
                }
            }
        }
        return patternExt;
    }

    /** @see org.xml.sax.EntityResolver */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        // external entities are never loaded; an empty source is returned instead
        return new InputSource(new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Throwing stops the parse. The message carries line, column and parser message on separate
     * lines, and extract rethrows the failure wrapped in an ExtractorException.
     */
    @Override
    public void error(SAXParseException ex) throws SAXException {
        throw new SAXException("XML parse error at" + EOL + "  line " + ex.getLineNumber() + EOL +
                "  column " + ex.getColumnNumber() + EOL + "  Message: " + ex.getMessage());
    }

    /**
     * Fatal errors get the same message and also abort the parse.
     */
    @Override
    public void fatalError(SAXParseException ex) throws SAXException {
        // just treat fatal errors as errors in the setup for this extractor
        error(ex);
    }

    /**
     * Warnings are only logged, and parsing continues.
     */
    @Override
    public void warning(SAXParseException ex) {
        logger.warn("XML parse warning at" + EOL + "  line " + ex.getLineNumber() + EOL +
                "  column " + ex.getColumnNumber() + EOL + "  Message: " + ex.getMessage());
    }

    // Custom extensions for XML filter

    /**
     * Check the strategies for Newline and Space and returns a Map of properties
     * for dont-segment, dont-normalize and context that can be used as custom attributes
     * in the Paragraph element of the PseudoDOM
     * 
     * @param newlineStrategy
     *            the newline strategy of the rule
     * @param spaceStrategy
     *            the space strategy of the rule
     * @return the custom paragraph attributes
     */
    private HashMap<String, String> getCustomParaAttrs(String newlineStrategy, String spaceStrategy) {
        // For newline strategy break-dont-segment, space strategy preserve and a context element
        // at /root/para, the map is {dont-segment=true, dont-normalize=true, context=/root/para}.
        // With null strategies only context is added, and only while m_context is set. A new map
        // is built on each call.
        HashMap<String, String> result = new HashMap<String, String>();
        if ("break-dont-segment".equals(newlineStrategy)) {
            result.put("dont-segment", "true");
        }
        if ("preserve".equals(spaceStrategy)) {
            result.put("dont-normalize", "true");
        }
        if (m_context != null) {
            result.put("context", m_context.getPath());
        }
        return result;
    }

    /**
     * Returns the rule's equivalent-text value as given; a null or blank value is passed on to the
     * tag generator unchanged.
     */
    private String getEquivText(Element tag, String instruction) {
        return instruction;
    }

    private String getDisplayText(Element tag, String instruction) {
        if (StringUtils.isBlank(instruction)) {
            return null;
        } else if ("%s".equals(instruction)) {
            return tag.getText();
        } else if (instruction.startsWith("@")) {
            return tag.attributeValue(instruction.substring(1));
        } else {
            return null;
        }
    }

    // Overridden BaseExtractor methods

    @Override
    protected TagGenerationContext createTagGenerationContext(TagGenerationContext context) {
        // Supplies an XmlTagGenerationContext built on the given context.
        return new XmlTagGenerationContext(context);
    }

    @Override
    protected void loadConfiguration(Configuration config) {
        // The current value is the default, so the flag stays false unless the configuration sets
        // filter.extractor.debug.
        debug = config.getBoolean("filter.extractor.debug", debug);
        if (debug) {
            System.err.println("loading extractor config " + ConfigurationUtils.toString(config));
        }
    }

    @Override
    protected void loadRules(Properties rules) {
        if (debug) {
            System.err.println("loading XML rules " + rules);
        }
        try {
            // loadRules cannot declare the checked ExtractorException, so a bad rule setup is
            // rethrown as an unchecked RuntimeException carrying the original cause.
            m_rules.loadRules(rules);
        } catch (ExtractorException ex) {
            throw new RuntimeException("incorrect XML rule setup", ex);
        }
    }
}
