package org.brarimex.filters3.extractor.xml;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;
import org.brarimex.foundation3.xml.XmlParser;

/**
 * DTD required.
 *
 * <pre>
 * &lt;!DOCTYPE xmlrules [
 *
 *   &lt;!--
 *     Root element. XML namespace can be specified.
 *   --&gt;
 *  &lt;!ELEMENT xmlrules (ruleset)+&gt;
 *  &lt;!ATTLIST  xmlrules xmlns CDATA #IMPLIED&gt;
 *
 *
 *   &lt;!--
 *     Ruleset, per document type. Whichever ruleset first has its
 *     identifier XPath query matching, or has no identifier, is used.
 *   --&gt;
 *  &lt;!ELEMENT ruleset (output-settings?,validation-rules?,element*,preview-strategy?,propid?,(translate|translate-attribute|inlinetag|inline-tag|inlineregexp|inline-regexp|externalregexp|external-regexp|dont-translate)*)&gt;
 *  &lt;!ATTLIST ruleset identifier CDATA #IMPLIED&gt;
 *
 *
 *   &lt;!--
 *     Output settings: lists tags that are represented as empty tags
 *     when reconstructing the output document, even if they are non-empty
 *     in the source document.
 *   --&gt;
 *  &lt;!ELEMENT output-settings EMPTY&gt;
 *  &lt;!ATTLIST output-settings empty CDATA #IMPLIED&gt;
 *
 *
 *   &lt;!--
 *     Schema non-validation rules - define the XPaths that are to be
 *     identified as schema structure, as opposed to user content.
 *     Each rule specifies the following:
 *
 *       * The type of matching (equality, or existence only)
 *       * The XPath to evaluate.
 *       * Whether to skip over element (or attribute) content.
 *   --&gt;
 *  &lt;!ELEMENT validation-rules (element*) &gt;
 *
 *  &lt;!ELEMENT element EMPTY &gt;
 *
 *  &lt;!ATTLIST element
 *      path CDATA #REQUIRED
 *      extractas CDATA #IMPLIED
 *      &gt;
 *
 *   &lt;!--
 *     Element to validate the identifier of a document.
 *     Identifier can be included for example in HTML metadatas.
 *   --&gt;
 *   &lt;!ELEMENT propid EMPTY &gt;
 *
 *  &lt;!ATTLIST propid
 *      path CDATA #REQUIRED
 *      &gt;
 *
 *   &lt;!--
 *     Preview strategy.
 *   --&gt;
 *   &lt;!ELEMENT preview-strategy EMPTY &gt;
 *
 *  &lt;!ATTLIST preview-strategy value CDATA #IMPLIED
 *      &gt;
 *
 *
 *   &lt;!--
 *     "translate" node translates all content in that node path. This can
 *     typically be elements or attributes in an XML file. As a special rule,
 *     if an element is &lt;tag id="foo"&gt;...&lt;/tag&gt;, the "translate"
 *     rule will extract that element's displayname as "foo".
 *   --&gt;
 *  &lt;!ELEMENT translate EMPTY &gt;
 *  &lt;!ATTLIST translate
 *      path CDATA #REQUIRED
 *      type CDATA #IMPLIED
 *      extractas (
 *                 xml-included | xml-embedded | xml-cdata |
 *                 html-included | html-embedded | html-embedded-cdata | html-cdata
 *                ) #IMPLIED
 *      newlinestrategy (none|tag|break|break-dont-segment) #IMPLIED
 *      spacestrategy (none|preserve) #IMPLIED &gt;
 *
 *   &lt;!--
 *     "translate-attribute" node translates matched node if and only if
 *     it is an attribute node. This allows to select element paths.
 *   --&gt;
 *  &lt;!ELEMENT translate-attribute EMPTY &gt;
 *  &lt;!ATTLIST translate-attribute
 *      path CDATA #REQUIRED
 *      type CDATA #IMPLIED
 *      extractas (html) #IMPLIED &gt;
 *
 *   &lt;!--
 *     "dont-translate" node removes text from translation that may be embedded
 *     in a hierarchy of translatable nodes. All rules that follow this rule
 *     may re-declare this area for translation again (inline, external or both).
 *    --&gt;
 *   &lt;!ELEMENT dont-translate EMPTY &gt;
 *   &lt;!ATTLIST dont-translate
 *      path CDATA #REQUIRED &gt;
 *
 *   &lt;!--
 *     "inlinetag" node identifies XPaths that should be included into
 *     the translation units as "[BPT]", "[EPT]" or ITag markup.
 *    --&gt;
 *   &lt;!ELEMENT inlinetag EMPTY &gt;
 *   &lt;!ATTLIST inlinetag
 *      path CDATA #REQUIRED
 *      type CDATA "tag"
 *      erasable (true|false) "false"
 *      equiv-text CDATA #IMPLIED
 *      display-text CDATA #IMPLIED
 *      extractas (xml-tag) #IMPLIED
 *      newlinestrategy (none|tag|break|break-dont-segment) #IMPLIED
 *      spacestrategy (none|preserve) #IMPLIED
 *      &gt;
 *
 *
 *   &lt;!ELEMENT inline-tag EMPTY &gt;
 *   &lt;!ATTLIST inline-tag
 *      path CDATA #REQUIRED
 *      type CDATA "tag"
 *      erasable (true|false) "false"
 *      equiv-text CDATA #IMPLIED
 *      display-text CDATA #IMPLIED
 *      extractas (xml-tag) #IMPLIED
 *      newlinestrategy (none|tag|break|break-dont-segment) #IMPLIED
 *      spacestrategy (none|preserve) #IMPLIED
 *      &gt;
 *
 *   &lt;!--
 *     "inlineregexp" node identifies regular expressions that match
 *     sub-sections in the translatable content that should be included
 *     into translation units as "[BPT]", "[EPT]" or ITag material.
 *    --&gt;
 *   &lt;!ELEMENT inlineregexp EMPTY &gt;
 *   &lt;!ATTLIST inlineregexp
 *      regexp CDATA #REQUIRED
 *      &gt;
 *
 *   &lt;!ELEMENT inline-regexp EMPTY &gt;
 *   &lt;!ATTLIST inline-regexp
 *      regexp CDATA #REQUIRED
 *      &gt;
 *
 *   &lt;!--
 *     "externalregexp" node identifies regular expressions that capture
 *     sub-sections in the translatable content that should be extracted
 *     as separate translation units.
 *    --&gt;
 *   &lt;!ELEMENT externalregexp EMPTY &gt;
 *   &lt;!ATTLIST externalregexp
 *      regexp CDATA #REQUIRED
 *      &gt;
 *
 *   &lt;!ELEMENT external-regexp EMPTY &gt;
 *   &lt;!ATTLIST external-regexp
 *      regexp CDATA #REQUIRED
 *      &gt;
 * ]&gt;
 * </pre>
 *
 *
 */
@Deprecated
public class XmlRules {

    /**
     * Config Param: file containing XML rules.
     */
    public static final String CONFIG_XMLRULESFILE = "extractor.xml.xmlrules";

    /**
     * Config Param: if set, then print debug output for XML rule processing.
     */
    public static final String CONFIG_XMLRULES_DEBUG = "extractor.xml.debugrules";

    /**
     * {@value}<br>
     * Root element of filter XML rules.
     */
    public static final String ELEMENT_XMLRULES = "xmlrules";

    /**
     * {@value}<br>
     * Rule set.
     *
     * @see #ATTR_IDENTIFIER
     */
    public static final String ELEMENT_RULESET = "ruleset";

    /**
     * {@value}<br>
     * Settings to output files.
     *
     * @see #ATTR_EMPTY
     */
    public static final String ELEMENT_OUTPUTSETTINGS = "output-settings";

    /**
     * {@value}<br>
     * Definition of validation rules.
     */
    public static final String ELEMENT_VALIDATIONRULES = "validation-rules";

    /**
     * {@value}<br>
     * Mandatory content.
     *
     * @see #ATTR_EXTRACTAS
     * @see #ATTR_PATH
     */
    public static final String ELEMENT_ELEMENT = "element";

    /**
     * {@value}<br>
     * Property identifier of file.
     *
     * @see #ATTR_PATH
     */
    public static final String ELEMENT_PROPID = "propid";

    /**
     * {@value}<br>
     * Preview strategy.
     *
     * @see #ATTR_VALUE
     */
    public static final String ELEMENT_PREVIEWSTRATEGY = "preview-strategy";

    /**
     * {@value}<br>
     * Translatable content.<br>
     * Translates all content in that node path. This can typically be elements
     * or attributes in an XML file. As a special rule, if an element is
     * &lt;tag id="foo"&gt;...&lt;/tag&gt;, the "translate" rule will extract
     * that element's displayname as "foo".
     *
     * @see #ATTR_TYPE
     * @see #ATTR_EXTRACTAS
     * @see #ATTR_NEWLINESTRATEGY
     * @see #ATTR_SPACESTRATEGY
     * @see #ATTR_PATH
     */
    public static final String ELEMENT_TRANSLATE = "translate";

    /**
     * {@value}<br>
     * Translatable attribute.<br>
     * Translates matched node if and only if it is an attribute node. This
     * allows to select element paths.
     *
     * @see #ATTR_EXTRACTAS
     * @see #ATTR_TYPE
     * @see #ATTR_PATH
     */
    public static final String ELEMENT_TRANSLATEATTRIBUTE = "translate-attribute";

    /**
     * {@value}<br>
     * Inline tag.<br>
     * Identifies XPaths that should be included into the translation units as
     * "[BPT]", "[EPT]" or ITag markup.<br>
     * Former version of {@link #ELEMENT_INLINETAG2}.
     *
     * @see #ATTR_TYPE
     * @see #ATTR_ERASABLE
     * @see #ATTR_EQUIVTEXT
     * @see #ATTR_DISPLAYTEXT
     * @see #ATTR_EXTRACTAS
     * @see #ATTR_NEWLINESTRATEGY
     * @see #ATTR_SPACESTRATEGY
     * @see #ATTR_PATH
     */
    public static final String ELEMENT_INLINETAG = "inlinetag";

    /**
     * {@value}<br>
     * Inline tag.<br>
     * Identifies XPaths that should be included into the translation units as
     * "[BPT]", "[EPT]" or ITag markup.<br>
     * New version of {@link #ELEMENT_INLINETAG}.
     *
     * @see #ATTR_TYPE
     * @see #ATTR_ERASABLE
     * @see #ATTR_EQUIVTEXT
     * @see #ATTR_DISPLAYTEXT
     * @see #ATTR_EXTRACTAS
     * @see #ATTR_NEWLINESTRATEGY
     * @see #ATTR_SPACESTRATEGY
     * @see #ATTR_PATH
     */
    public static final String ELEMENT_INLINETAG2 = "inline-tag";

    /**
     * {@value}<br>
     * Inline regular expression tag.<br>
     * Identifies regular expressions that match sub-sections in the
     * translatable content that should be included into translation units as
     * "[BPT]", "[EPT]" or ITag material.<br>
     * Former version of {@link #ELEMENT_INLINEREGEXP2}.
     *
     * @see #ATTR_REGEXP
     */
    public static final String ELEMENT_INLINEREGEXP = "inlineregexp";

    /**
     * {@value}<br>
     * Inline regular expression tag.<br>
     * Identifies regular expressions that match sub-sections in the
     * translatable content that should be included into translation units as
     * "[BPT]", "[EPT]" or ITag material.<br>
     * New version of {@link #ELEMENT_INLINEREGEXP}.
     *
     * @see #ATTR_REGEXP
     */
    public static final String ELEMENT_INLINEREGEXP2 = "inline-regexp";

    /**
     * {@value}<br>
     * External regular expression tag.<br>
     * Identifies regular expressions that capture sub-sections in the
     * translatable content that should be extracted as separate translation
     * units.<br>
     * Former version of {@link #ELEMENT_EXTERNALREGEXP2}.
     *
     * @see #ATTR_REGEXP
     */
    public static final String ELEMENT_EXTERNALREGEXP = "externalregexp";

    /**
     * {@value}<br>
     * External regular expression tag.<br>
     * Identifies regular expressions that capture sub-sections in the
     * translatable content that should be extracted as separate translation
     * units.<br>
     * New version of {@link #ELEMENT_EXTERNALREGEXP}.
     *
     * @see #ATTR_REGEXP
     */
    public static final String ELEMENT_EXTERNALREGEXP2 = "external-regexp";

    /**
     * {@value}<br>
     * Anti translatable content.<br>
     * Removes text from translation that may be embedded in a hierarchy of
     * translatable nodes. All rules that follow this rule may re-declare this
     * area for translation again (inline, external or both).
     *
     * @see #ATTR_PATH
     */
    public static final String ELEMENT_DONTTRANSLATE = "dont-translate";

    /**
     * {@value}<br>
     * Comma separated list of tags that are to be represented as empty tags
     * when reconstructing the output document, even if they are non-empty in
     * the source document.
     */
    public static final String ATTR_EMPTY = "empty";

    /**
     * {@value}<br>
     * Value of the equivalent text.
     */
    public static final String ATTR_EQUIVTEXT = "equiv-text";

    /**
     * {@value}<br>
     * Value of the display text.
     */
    public static final String ATTR_DISPLAYTEXT = "display-text";

    /**
     * {@value}<br>
     * Value, indicating if the tag is erasable.
     */
    public static final String ATTR_ERASABLE = "erasable";

    /**
     * {@value}<br>
     * Delayed extraction, layered extraction.<br>
     * Only for tags that support it.
     *
     * @see #EXTRACTAS_XML_TAG
     * @see #EXTRACTAS_XML_CDATA
     * @see #EXTRACTAS_HTML_CDATA
     */
    public static final String ATTR_EXTRACTAS = "extractas";

    /**
     * {@value}<br>
     * Identifier.
     */
    public static final String ATTR_IDENTIFIER = "identifier";

    /**
     * {@value}<br>
     * Newline "strategy", what to do with newlines.<br>
     * To define if a newline can be output as a &lt;br/&gt; instead of a real
     * nl().
     *
     * @see #NEWLINESTRATEGY_NONE
     * @see #NEWLINESTRATEGY_TAG
     * @see #NEWLINESTRATEGY_BREAK
     * @see #NEWLINESTRATEGY_BREAK_DONTSEGMENT
     */
    public static final String ATTR_NEWLINESTRATEGY = "newlinestrategy";

    /**
     * {@value}<br>
     * Spacing "strategy", what to do with blanks.<br>
     * To define, if a blank can be modifyable by the tools.
     *
     * @see #SPACESTRATEGY_NONE
     * @see #SPACESTRATEGY_PRESERVE
     */
    public static final String ATTR_SPACESTRATEGY = "spacestrategy";

    /**
     * {@value}<br>
     * XPath to a content.
     */
    public static final String ATTR_PATH = "path";

    /**
     * {@value}<br>
     * Type of the content.
     */
    public static final String ATTR_TYPE = "type";

    /**
     * {@value}<br>
     * Regular expression.
     */
    public static final String ATTR_REGEXP = "regexp";

    /**
     * {@value}<br>
     * Value of the content.
     */
    public static final String ATTR_VALUE = "value";

    /**
     * {@value}<br>
     * Value of {@link #ATTR_EXTRACTAS} attribute.<br>
     * Tag in an attribute.
     */
    public static final String EXTRACTAS_XML_TAG = "xml-tag";

    /**
     * {@value}<br>
     * Value of {@link #ATTR_EXTRACTAS} attribute.<br>
     * XML in a CDATA section.
     */
    public static final String EXTRACTAS_XML_CDATA = "xml-cdata";

    /**
     * {@value}<br>
     * Value of {@link #ATTR_EXTRACTAS} attribute.<br>
     * Embedded XML as text.
     */
    public static final String EXTRACTAS_XML_INCLUDED = "xml-included";

    /**
     * {@value}<br>
     * Value of {@link #ATTR_EXTRACTAS} attribute.<br>
     * Embedded XML.
     */
    public static final String EXTRACTAS_XML_EMBEDDED = "xml-embedded";

    /**
     * {@value}<br>
     * Value of {@link #ATTR_EXTRACTAS} attribute.<br>
     * HTML in a CDATA section.
     */
    public static final String EXTRACTAS_HTML_CDATA = "html-cdata";

    /**
     * {@value}<br>
     * Value of {@link #ATTR_EXTRACTAS} attribute.<br>
     * Embedded HTML as text.
     */
    public static final String EXTRACTAS_HTML_INCLUDED = "html-included";

    /**
     * {@value}<br>
     * Value of {@link #ATTR_EXTRACTAS} attribute.<br>
     * Embedded HTML.
     */
    public static final String EXTRACTAS_HTML_EMBEDDED = "html-embedded";

    /**
     * {@value}<br>
     * Value of {@link #ATTR_EXTRACTAS} attribute.<br>
     * Embedded HTML in a CDATA section.
     */
    public static final String EXTRACTAS_HTML_EMBEDDED_CDATA = "html-embedded-cdata";

    /**
     * {@value}<br>
     * Value of {@link #ATTR_EXTRACTAS} attribute.<br>
     * Embedded HTML in attribute.
     */
    public static final String EXTRACTAS_HTML_ATTR = "html";

    /**
     * {@value}<br>
     * Value of {@link #ATTR_NEWLINESTRATEGY} attribute.<br>
     * New lines are not converted.
     */
    public static final String NEWLINESTRATEGY_NONE = "none";

    /**
     * {@value}<br>
     * Value of {@link #ATTR_NEWLINESTRATEGY} attribute.<br>
     * New lines are converted into "tag".
     */
    public static final String NEWLINESTRATEGY_TAG = "tag";

    /**
     * {@value}<br>
     * Value of {@link #ATTR_NEWLINESTRATEGY} attribute.<br>
     * New lines are converted into "break".
     */
    public static final String NEWLINESTRATEGY_BREAK = "break";

    /**
     * {@value}<br>
     * Value of {@link #ATTR_NEWLINESTRATEGY} attribute.<br>
     * New lines are converted into "break dont segmentate".
     */
    public static final String NEWLINESTRATEGY_BREAK_DONTSEGMENT = "break-dont-segment";

    /**
     * {@value}<br>
     * Value of {@link #ATTR_SPACESTRATEGY} attribute.<br>
     * Space characters are converted to &amp;#32;
     */
    public static final String SPACESTRATEGY_NONE = "none";

    /**
     * {@value}<br>
     * Value of {@link #ATTR_SPACESTRATEGY} attribute.<br>
     * Space characters are preserved.
     */
    public static final String SPACESTRATEGY_PRESERVE = "preserve";

    /**
     * Parsed rules file. It stays null until loadRules succeeds, and buildRuleSet refuses to run
     * while it is null.
     */
    private Document ruleDocument = null;

    /**
     * Set from the debug config property. When true, rule matching is traced to standard error.
     */
    private boolean debug = false;

    /**
     * Reads the rules file named by CONFIG_XMLRULESFILE and keeps its parsed document for later
     * buildRuleSet calls. It fails when the name is blank, the file does not exist, the file
     * cannot be parsed, or the root element is not <xmlrules>.
     */
    public void loadRules(final Properties config) throws ExtractorException {
        // Only the exact lowercase string "true" turns debug on. "TRUE", "yes" or a missing
        // property all leave it off.
        debug = "true".equals(config.getProperty(CONFIG_XMLRULES_DEBUG, null));

        final String xmlrulesFileName = config.getProperty(CONFIG_XMLRULESFILE,
                                                           null);

        // A name of only whitespace counts as missing, so it is reported here and not as a
        // nonexistent file.
        if (StringUtils.isBlank(xmlrulesFileName))
            throw new ExtractorException("XML Rules File not specified, use "
                                         + CONFIG_XMLRULESFILE + ".");
        if (!new File(xmlrulesFileName).exists())
            throw new ExtractorException("XML Rules File " + xmlrulesFileName
                                         + " does not exist.");

        if (debug)
            System.err.println("Reading XML Rules " + xmlrulesFileName);

        // Throwable is caught so that parser errors of any kind, not only checked ones, come out
        // as an ExtractorException naming the file.
        try {
            this.ruleDocument = XmlParser.parseXmlFile(xmlrulesFileName);
        } catch (final Throwable ex) {
            throw new ExtractorException("XML rules are unparseable in "
                                         + xmlrulesFileName, ex);
        }

        // The root name is compared exactly, with no namespace prefix. A file whose root is
        // "xmlrules" inside a declared namespace still passes, because getName returns the local
        // name.
        if (!this.ruleDocument.getRootElement().getName()
                              .equals(ELEMENT_XMLRULES)) {
            throw new ExtractorException("No XML rules found in "
                                         + xmlrulesFileName + ", expected <"
                                         + ELEMENT_XMLRULES + ">");
        }

    }

    /**
     * Builds the per-node rule map for one document. It picks the first matching ruleset, applies
     * its output settings, propid and preview strategy, and then evaluates each rule's XPath
     * against the document in file order.
     */
    public RuleSet buildRuleSet(final Document toBeExtracted)
        throws ExtractorException {
        if (this.ruleDocument == null)
            throw new ExtractorException("No xmlrules defined.");
        final Element ruleset = findRulesetForDocument(toBeExtracted);
        // Reached when no ruleset has a matching identifier and none has a blank identifier to act
        // as a fallback.
        if (ruleset == null)
            throw new ExtractorException(
                                         "No matching ruleset defined for root element "
                                                 + toBeExtracted.getRootElement()
                                                                .getName());
        final RuleSet result = new RuleSet();
        setEmptyTags(result, ruleset);
        setPropId(result, ruleset, toBeExtracted);
        setPreviewStrategy(result, ruleset, toBeExtracted);

        // Create rules, in the order in which they appear in
        // file.
        final List<Element> rules =
                                  (List<Element>) (List<?>) ruleset.elements();
        final int max = rules.size();
        for (int i = 0; i < max; ++i) {
            final Element ruleNode = rules.get(i);
            // This holds the nodes the current rule's XPath selects. It stays null for regexp
            // rules, which are not tied to nodes.
            List<Node> affectedNodes = null;
            if (ruleNode.getName().equals(ELEMENT_TRANSLATE)) {
                final Rule rule = createTranslateRule(ruleNode);
                final String xpath = ruleNode.attributeValue(ATTR_PATH);
                // An XPath that matches nothing gives an empty list, and the rule then has no
                // effect.
                affectedNodes = toBeExtracted.selectNodes(xpath);
                if (this.debug && (affectedNodes.size() > 0))
                    System.err.println("TRANSLATE " + xpath
                                       + " selected "
                                       + affectedNodes.size()
                                       + " nodes");
                // The previous rule is merged rather than replaced, so a node matched by several
                // translate, attribute or inline rules gathers their settings. For example,
                // translate followed by inline-tag on the same node yields previous.merge(inline).
                for (final Node node : affectedNodes) {
                    final Rule previousRule = result.getRule(node);
                    Rule newRule = rule;
                    if (previousRule != null) {
                        newRule = previousRule.merge(rule);
                    }
                    result.putRule(node, newRule);
                }
            } else if (ruleNode.getName().equals(ELEMENT_TRANSLATEATTRIBUTE)) {
                final Rule rule = createTranslateAttributeRule(ruleNode);
                final String xpath = ruleNode.attributeValue(ATTR_PATH);
                affectedNodes = toBeExtracted.selectNodes(xpath);
                if (this.debug && (affectedNodes.size() > 0))
                    System.err.println("TRANSLATE-ATTRIBUTE "
                                       + xpath
                                       + " selected "
                                       + affectedNodes.size()
                                       + " nodes");
                for (final Node node : affectedNodes) {
                    // Since several rules may match the same node, existing
                    // rules need to be merged together, not overwritten.
                    final Rule previousRule = result.getRule(node);
                    Rule newRule = rule;
                    if (previousRule != null) {
                        newRule = previousRule.merge(rule);
                    }
                    result.putRule(node, newRule);
                }
            } else if (ruleNode.getName().equals(ELEMENT_INLINETAG)
                       || ruleNode.getName().equals(ELEMENT_INLINETAG2)) {
                final Rule rule = createInlineTagRule(ruleNode);
                final String xpath = ruleNode.attributeValue(ATTR_PATH);
                affectedNodes = toBeExtracted.selectNodes(xpath);
                if (this.debug && (affectedNodes.size() > 0))
                    System.err.println("INLINETAG " + xpath
                                       + " selected "
                                       + affectedNodes.size()
                                       + " nodes");
                for (final Node node : affectedNodes) {
                    // Since several rules may match the same node, existing
                    // rules need to be merged together, not overwritten.
                    final Rule previousRule = result.getRule(node);
                    Rule newRule = rule;
                    if (previousRule != null) {
                        newRule = previousRule.merge(rule);
                    }
                    result.putRule(node, newRule);
                }
            } else if (ruleNode.getName().equals(ELEMENT_INLINEREGEXP)
                       || ruleNode.getName().equals(ELEMENT_INLINEREGEXP2)) {
                // A ruleset may have only one inline pattern. Writing both "inlineregexp" and
                // "inline-regexp" counts as a second definition and fails.
                if (result.getInlinePattern() != null)
                    throw new ExtractorException("RuleSet "
                                                 + ruleset.attributeValue(ATTR_IDENTIFIER)
                                                 + " defines inline regexp multiple times.");
                final String regexp = ruleNode.attributeValue(ATTR_REGEXP);
                try {
                    // DOTALL lets "." match line breaks, so a pattern can cover content that spans
                    // several lines.
                    final Pattern pattern =
                                          Pattern.compile(regexp,
                                                          Pattern.DOTALL);
                    result.setInlinePattern(pattern);
                } catch (final Throwable ex) {
                    throw new ExtractorException("RuleSet "
                                                 + ruleset.attributeValue(ATTR_IDENTIFIER)
                                                 + " contains invalid inline regexp `"
                                                 + regexp + "'.", ex);
                }
            } else if (ruleNode.getName().equals(ELEMENT_EXTERNALREGEXP)
                       || ruleNode.getName().equals(ELEMENT_EXTERNALREGEXP2)) {
                // As with the inline pattern, only one external pattern is allowed per ruleset,
                // whichever of the two element names is used.
                if (result.getExternalPattern() != null)
                    throw new ExtractorException("RuleSet "
                                                 + ruleset.attributeValue(ATTR_IDENTIFIER)
                                                 + " defines external regexp multiple times.");
                final String regexp = ruleNode.attributeValue(ATTR_REGEXP);
                try {
                    final Pattern pattern =
                                          Pattern.compile(regexp,
                                                          Pattern.DOTALL);
                    result.setExternalPattern(pattern);
                } catch (final Throwable ex) {
                    throw new ExtractorException("RuleSet "
                                                 + ruleset.attributeValue(ATTR_IDENTIFIER)
                                                 + " contains invalid external regexp `"
                                                 + regexp + "'.", ex);
                }
            } else if (ruleNode.getName().equals(ELEMENT_DONTTRANSLATE)) {
                final Rule rule = createDontTranslateRule(ruleNode);
                final String xpath = ruleNode.attributeValue(ATTR_PATH);
                affectedNodes = toBeExtracted.selectNodes(xpath);
                if (this.debug && (affectedNodes.size() > 0))
                    System.err.println("DONT-TRANSLATE " + xpath
                                       + " selected "
                                       + affectedNodes.size()
                                       + " nodes");
                // Unlike the other node rules, dont-translate replaces any earlier rule without
                // merging. That is what lets it carve a non-translatable area out of an earlier
                // translate rule. Rules that come after it can still merge new settings back onto
                // these nodes.
                for (final Node node : affectedNodes) {
                    result.putRule(node, rule);
                }
            }
        }
        return result;
    }

    /**
     * Builds a translatable rule. Blank extractas, newlinestrategy or spacestrategy attributes
     * leave those settings unset, and any other value outside the allowed set throws
     * InvalidArgumentException.
     */
    private Rule createTranslateRule(final Element element) {
        final Rule result = new Rule();
        result.setTranslate(true);
        // A missing type is passed on as null. Unlike the attribute and inline rules, no default
        // is supplied here.
        result.setType(element.attributeValue(ATTR_TYPE));

        final String extractAs = element.attributeValue(ATTR_EXTRACTAS);
        if (StringUtils.isNotBlank(extractAs)) {
            // Values are compared case-sensitively, so "XML-CDATA" is rejected.
            if (!EXTRACTAS_XML_INCLUDED.equals(extractAs)
                && !EXTRACTAS_XML_EMBEDDED.equals(extractAs)
                && !EXTRACTAS_XML_CDATA.equals(extractAs)
                && !EXTRACTAS_HTML_INCLUDED.equals(extractAs)
                && !EXTRACTAS_HTML_EMBEDDED.equals(extractAs)
                && !EXTRACTAS_HTML_EMBEDDED_CDATA.equals(extractAs)
                && !EXTRACTAS_HTML_CDATA.equals(extractAs)) {
                throw new InvalidArgumentException("<" + ELEMENT_TRANSLATE + " "
                                                   + ATTR_EXTRACTAS
                                                   + "> can only have one of '"
                                                   + EXTRACTAS_XML_INCLUDED
                                                   + ',' + EXTRACTAS_XML_EMBEDDED
                                                   + ',' + EXTRACTAS_XML_CDATA
                                                   + ',' + EXTRACTAS_HTML_INCLUDED
                                                   + ',' + EXTRACTAS_HTML_EMBEDDED
                                                   + ',' + EXTRACTAS_HTML_EMBEDDED_CDATA
                                                   + ',' + EXTRACTAS_HTML_CDATA
                                                   + "' as value");
            }
            result.setExtractAs(extractAs);
        }

        final String newlineStrategy =
                                     element.attributeValue(ATTR_NEWLINESTRATEGY);
        if (StringUtils.isNotBlank(newlineStrategy)) {
            if (!NEWLINESTRATEGY_NONE.equals(newlineStrategy)
                && !NEWLINESTRATEGY_TAG.equals(newlineStrategy)
                && !NEWLINESTRATEGY_BREAK.equals(newlineStrategy)
                && !NEWLINESTRATEGY_BREAK_DONTSEGMENT.equals(newlineStrategy)) {
                throw new InvalidArgumentException("<" + ELEMENT_TRANSLATE + " "
                                                   + ATTR_NEWLINESTRATEGY
                                                   + "> can only have one of '"
                                                   + NEWLINESTRATEGY_NONE
                                                   + ',' + NEWLINESTRATEGY_TAG
                                                   + ',' + NEWLINESTRATEGY_BREAK
                                                   + ','
                                                   + NEWLINESTRATEGY_BREAK_DONTSEGMENT
                                                   + "' as value");
            }
            result.setNewlineStrategy(newlineStrategy);
        }

        final String spaceStrategy = element.attributeValue(ATTR_SPACESTRATEGY);
        if (StringUtils.isNotBlank(spaceStrategy)) {
            if (!SPACESTRATEGY_NONE.equals(spaceStrategy)
                && !SPACESTRATEGY_PRESERVE.equals(spaceStrategy)) {
                throw new InvalidArgumentException("<" + ELEMENT_TRANSLATE + " "
                                                   + ATTR_SPACESTRATEGY
                                                   + "> can only have one of '"
                                                   + SPACESTRATEGY_NONE + ','
                                                   + SPACESTRATEGY_PRESERVE
                                                   + "' as value");
            }
            result.setSpaceStrategy(spaceStrategy);
        }

        return result;
    }

    /**
     * Builds a translatable rule for attribute nodes. The only accepted extractas is "html", and
     * the type falls back to "attr" when blank.
     */
    private Rule createTranslateAttributeRule(final Element element) {
        final Rule result = new Rule();
        result.setTranslate(true);

        final String extractAs = element.attributeValue(ATTR_EXTRACTAS);
        if (StringUtils.isNotBlank(extractAs)) {
            if (!EXTRACTAS_HTML_ATTR.equals(extractAs))
                throw new InvalidArgumentException("<" + ELEMENT_TRANSLATEATTRIBUTE
                                                   + " "
                                                   + ATTR_EXTRACTAS
                                                   + "> can only have '"
                                                   + EXTRACTAS_HTML_ATTR
                                                   + "' as value");
            result.setExtractAs(extractAs);
        }

        result.setType(StringUtils.isNotBlank(element.attributeValue(ATTR_TYPE))
                       ? element.attributeValue(ATTR_TYPE)
                       : "attr");
        return result;
    }

    /**
     * Builds an inline, translatable rule. The type defaults to "tag", and erasable is true only
     * for the exact string "true".
     */
    private Rule createInlineTagRule(final Element element) {
        final Rule result = new Rule();
        result.setTranslate(true);
        result.setInline(true);
        result.setType(StringUtils.defaultIfBlank(element.attributeValue(ATTR_TYPE),
                                                  "tag"));
        result.setErasable("true".equals(element.attributeValue(ATTR_ERASABLE)));
        result.setEquivText(element.attributeValue(ATTR_EQUIVTEXT));
        result.setDisplayText(element.attributeValue(ATTR_DISPLAYTEXT));

        final String extractAs = element.attributeValue(ATTR_EXTRACTAS);
        if (StringUtils.isNotBlank(extractAs)) {
            // The error message names "inlinetag" even when the rule was written as "inline-tag".
            if (!EXTRACTAS_XML_TAG.equals(extractAs))
                throw new InvalidArgumentException("<" + ELEMENT_INLINETAG
                                                   + " "
                                                   + ATTR_EXTRACTAS
                                                   + "> can only have '"
                                                   + EXTRACTAS_XML_TAG
                                                   + "' as value");
            result.setExtractAs(extractAs);
        }

        final String newlineStrategy =
                                     element.attributeValue(ATTR_NEWLINESTRATEGY);
        if (StringUtils.isNotBlank(newlineStrategy)) {
            if (!NEWLINESTRATEGY_NONE.equals(newlineStrategy)
                && !NEWLINESTRATEGY_TAG.equals(newlineStrategy)
                && !NEWLINESTRATEGY_BREAK.equals(newlineStrategy)
                && !NEWLINESTRATEGY_BREAK_DONTSEGMENT.equals(newlineStrategy)) {
                throw new InvalidArgumentException("<" + ELEMENT_INLINETAG + " "
                                                   + ATTR_NEWLINESTRATEGY
                                                   + "> can only have one of '"
                                                   + NEWLINESTRATEGY_NONE
                                                   + ',' + NEWLINESTRATEGY_TAG
                                                   + ',' + NEWLINESTRATEGY_BREAK
                                                   + ','
                                                   + NEWLINESTRATEGY_BREAK_DONTSEGMENT
                                                   + "' as value");
            }
            result.setNewlineStrategy(newlineStrategy);
        }

        final String spaceStrategy = element.attributeValue(ATTR_SPACESTRATEGY);
        if (StringUtils.isNotBlank(spaceStrategy)) {
            if (!SPACESTRATEGY_NONE.equals(spaceStrategy)
                && !SPACESTRATEGY_PRESERVE.equals(spaceStrategy)) {
                throw new InvalidArgumentException("<" + ELEMENT_INLINETAG + " "
                                                   + ATTR_SPACESTRATEGY
                                                   + "> can only have one of '"
                                                   + SPACESTRATEGY_NONE + ','
                                                   + SPACESTRATEGY_PRESERVE
                                                   + "' as value");
            }
            result.setSpaceStrategy(spaceStrategy);
        }
        return result;
    }

    /**
     * Only the translate flag is set to false. All other settings keep the Rule defaults.
     */
    private Rule createDontTranslateRule(final Element element) {
        final Rule result = new Rule();
        result.setTranslate(false);
        return result;
    }

    /**
     * Returns the first ruleset, in file order, whose identifier XPath selects at least one node
     * in the document. A ruleset with a blank identifier matches any document, so rulesets listed
     * after it are never reached.
     */
    public Element findRulesetForDocument(final Document toBeExtracted) {
        final List<Element> rulesets =
                                     this.ruleDocument.getRootElement()
                                                      .elements("ruleset");
        for (final Element ruleset : rulesets) {
            final String identifier =
                                    ruleset.attributeValue(ATTR_IDENTIFIER, "");
            if (this.debug)
                System.err.println("Checking identifier `" + identifier + "'.");
            // The empty-string default from attributeValue means a missing identifier is treated
            // as "matches everything".
            if (!StringUtils.isEmpty(identifier)) {
                final Node checkNode =
                                     toBeExtracted.selectSingleNode(identifier);
                if (checkNode == null) {
                    continue;
                }
            }
            if (this.debug)
                System.err.println("Identifier `" + identifier + "' matched.");
            return ruleset;
        }
        return null;
    }

    /**
     * Copies the comma-separated "empty" attribute of output-settings into the rule set.
     * Whitespace around commas is dropped, so "a , b" becomes {"a","b"}.
     */
    private void setEmptyTags(final RuleSet ruleset, final Element element) {
        final Element settings = element.element(ELEMENT_OUTPUTSETTINGS);
        if (settings == null)
            return;
        final String setting = settings.attributeValue(ATTR_EMPTY);
        if (StringUtils.isBlank(setting))
            return;

        final String[] names = setting.split("\\s*,\\s*");

        // Only these three spellings of the wildcard are recognised. Something like "*aLL*" is
        // treated as a literal tag name.
        if (ArrayUtils.contains(names, "*all*")
            || ArrayUtils.contains(names, "*ALL*")
            || ArrayUtils.contains(names, "*All*")) {
            ruleset.setEmptyTags(RuleSet.ALL_TAGS_EMPTY);
        } else {
            ruleset.setEmptyTags(names);
        }
    }

    /**
     * @param ruleset The current rule set.
     * @param element The element being processed.
     * @param toBeExtracted The XML document being processed.
     */
    private void setPropId(final RuleSet ruleset,
                           final Element element,
                           final Document toBeExtracted) {
        // Only the first propid child is consulted.
        final Element propid = element.element(ELEMENT_PROPID);
        if (propid == null)
            return;

        final String xpath = propid.attributeValue(ATTR_PATH);
        if (StringUtils.isNotBlank(xpath)) {
            final Node node = toBeExtracted.selectSingleNode(xpath);
            // If the XPath matches nothing, the propid stays unset and no error is raised.
            // Otherwise the string value of the first match is used.
            if (node != null) {
                ruleset.setPropId(node.getStringValue());
            }
        }
    }

    /**
     * The document parameter is not used. The strategy comes only from the rules file.
     */
    private void setPreviewStrategy(final RuleSet ruleset,
                                    final Element element,
                                    final Document toBeExtracted) {
        final Element strategy = element.element(ELEMENT_PREVIEWSTRATEGY);
        if (strategy == null)
            return;

        final String value = strategy.attributeValue(ATTR_VALUE);
        if (StringUtils.isNotBlank(value)) {
            ruleset.setPreviewStrategy(value);
        }
    }

    /**
     * Lets subclasses read the rules parsed by loadRules. It returns null before loading.
     */
    protected Document getRuleDocument() {
        return this.ruleDocument;
    }

}
