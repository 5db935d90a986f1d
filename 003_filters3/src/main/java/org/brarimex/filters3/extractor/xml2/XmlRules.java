/*
 * Reads an XML rules file named in a Properties object, then, for each document to be extracted,
 * picks the first matching ruleset and turns it into a RuleSet. The RuleSet maps document nodes to
 * Rule objects and also carries document-wide settings such as entity handling, a property id and
 * custom file attributes. loadRules must succeed before buildRuleSet, which otherwise fails with
 * "No xmlrules defined." Rule elements are applied in document order: translate,
 * translate-attribute and inline-tag rules merge with a rule already on the node, while
 * dont-translate replaces it. loadRules resets customInlineAttributes, and inline-tag rules fill
 * it during later buildRuleSet calls.
 */
package org.brarimex.filters3.extractor.xml2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.mydom.Attribute;
import org.brarimex.filters3.mydom.CDATA;
import org.brarimex.filters3.mydom.Entity;
import org.brarimex.filters3.mydom.Node;
import org.brarimex.filters3.mydom.Text;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;
import org.brarimex.foundation3.xml.XmlParser;

/**
 * Holds the parsed rules document between loadRules and buildRuleSet, along with the debug flag
 * and the inline attribute map that buildRuleSet fills as a side effect.
 */
public class XmlRules {
    /**
     * Property key whose value is the filesystem path of the rules file; loadRules rejects a
     * missing or blank value.
     */
    public static final String CONFIG_XMLRULESFILE = "extractor.xml.xmlrules";

    /**
     * Property key for tracing; only the exact string "true" turns debug output on, so "TRUE" or
     * "yes" leave it off.
     */
    public static final String CONFIG_XMLRULES_DEBUG = "extractor.xml.debugrules";

    public static final String ELEMENT_XMLRULES = "xmlrules";

    public static final String ELEMENT_RULESET = "ruleset";

    public static final String ELEMENT_OUTPUTSETTINGS = "output-settings";

    public static final String ELEMENT_VALIDATIONRULES = "validation-rules";

    public static final String ELEMENT_ELEMENT = "element";

    public static final String ELEMENT_PROPID = "propid";

    public static final String ELEMENT_PREVIEWSTRATEGY = "preview-strategy";

    public static final String ELEMENT_CUSTOMFILEATTR = "custom-file-attribute";

    public static final String ELEMENT_CUSTOMATTR = "custom-attribute";

    public static final String ELEMENT_REWRITEREGEXP = "rewrite-regexp";

    public static final String ELEMENT_TRANSLATE = "translate";

    public static final String ELEMENT_TRANSLATEATTRIBUTE = "translate-attribute";

    /**
     * Both spellings of inline-tag, inline-regexp and external-regexp are accepted wherever the
     * code checks for them.
     */
    public static final String ELEMENT_INLINETAG = "inlinetag";
    public static final String ELEMENT_INLINETAG2 = "inline-tag";

    public static final String ELEMENT_INLINEREGEXP = "inlineregexp";
    public static final String ELEMENT_INLINEREGEXP2 = "inline-regexp";

    public static final String ELEMENT_EXTERNALREGEXP = "externalregexp";
    public static final String ELEMENT_EXTERNALREGEXP2 = "external-regexp";

    public static final String ELEMENT_DONTTRANSLATE = "dont-translate";

    public static final String ELEMENT_REPLACE_ENTITIES = "replace-entities";

    public static final String ELEMENT_REPLACE_JAVA_UNICODE_ESCAPES = "replace-java-unicode-escapes";

    public static final String ELEMENT_EXTERNAL_PROCESSING_INSTRUCTION = "external-processing-instruction";

    public static final String ELEMENT_PROCESSING_INSTRUCTION_TRANSLATE_ATTRIBUTE = "processing-instruction-translate-attribute";

    /**
     * Read from the output-settings element; this is a different attribute from entitystrategy,
     * which sits on translate rules.
     */
    public static final String ATTR_ENTITIES = "entities";

    public static final String ATTR_EQUIVTEXT = "equiv-text";

    public static final String ATTR_DISPLAYTEXT = "display-text";

    public static final String ATTR_ERASABLE = "erasable";

    public static final String ATTR_EXTRACTAS = "extractas";

    public static final String ATTR_IDENTIFIER = "identifier";

    public static final String ATTR_MAXLEN = "maxlen";

    public static final String ATTR_NEWLINESTRATEGY = "newlinestrategy";

    public static final String ATTR_SPACESTRATEGY = "spacestrategy";

    public static final String ATTR_ENTITY_STRATEGY = "entitystrategy";

    public static final String ATTR_NAME = "name";

    public static final String ATTR_PATH = "path";

    public static final String ATTR_TYPE = "type";

    public static final String ATTR_REGEXP = "regexp";

    public static final String ATTR_REPLACEMENT = "replacement";

    public static final String ATTR_VALUE = "value";

    public static final String ATTR_TARGET = "target";

    /**
     * Only xml-tag and sub-paragraph are allowed as extractas on an inline-tag rule.
     */
    public static final String EXTRACTAS_XML_TAG = "xml-tag";

    public static final String EXTRACTAS_SUB_PARAGRAPH = "sub-paragraph";

    /**
     * Values from here to plain-text, except html, form the ten extractas values that
     * createTranslateRule accepts.
     */
    public static final String EXTRACTAS_XML_CDATA = "xml-cdata";

    public static final String EXTRACTAS_XML_INCLUDED = "xml-included";

    public static final String EXTRACTAS_XML_EMBEDDED = "xml-embedded";

    public static final String EXTRACTAS_HTML_CDATA = "html-cdata";

    public static final String EXTRACTAS_HTML_INCLUDED = "html-included";

    public static final String EXTRACTAS_HTML_EMBEDDED = "html-embedded";

    public static final String EXTRACTAS_HTML_EMBEDDED_CDATA = "html-embedded-cdata";
    
    public static final String EXTRACTAS_JSON = "json";
    
    public static final String EXTRACTAS_JSON_2 = "json2";    

    /**
     * The only extractas value a translate-attribute rule accepts.
     */
    public static final String EXTRACTAS_HTML_ATTR = "html";
    
    public static final String EXTRACTAS_PLAIN_TEXT = "plain-text";
    
    /**
     * Values for the entities attribute of output-settings: decode sets decodeEntities to true and
     * preserve sets it to false.
     */
    public static final String ENTITYSTRATEGY_DECODE = "decode";
    
    public static final String ENTITYSTRATEGY_PRESERVE = "preserve";

    /**
     * Newline strategies checked on translate, translate-attribute and inline-tag rules.
     */
    public static final String NEWLINESTRATEGY_NONE = "none";

    public static final String NEWLINESTRATEGY_TAG = "tag";

    public static final String NEWLINESTRATEGY_BREAK = "break";

    public static final String NEWLINESTRATEGY_BREAK_DONTSEGMENT = "break-dont-segment";

    /**
     * Space strategies checked on the same three rule kinds as the newline strategies.
     */
    public static final String SPACESTRATEGY_NONE = "none";

    public static final String SPACESTRATEGY_PRESERVE = "preserve";

    /**
     * Entity strategies; only translate rules read and check this attribute.
     */
    public static final String ENTITY_STRATEGY_NONE = "none";

    public static final String ENTITY_STRATEGY_INLINE = "inline";

    // for building xpath
    public static final String BAR = "|";

    // loggers
    public static final Logger LOGGER = Logger.getLogger(XmlRules.class.getName());
    
    // xmlrules dom
    private Document ruleDocument = null;

    /**
     * Keyed by an inline-tag path with a leading "//" removed, mapping each custom attribute name
     * to its path. A later inline-tag with the same key replaces the earlier map, and entries
     * persist across buildRuleSet calls until the next loadRules.
     */
    public Map<String, Map<String, String>> customInlineAttributes;

    /**
     * Set by loadRules from CONFIG_XMLRULES_DEBUG; when true, each stage prints trace lines to
     * System.err.
     */
    private boolean debug = false;

    /**
     * Order matters here: the inline map is reset first, then the file name is checked, the file
     * is parsed and the root element is checked. Each failure becomes an ExtractorException naming
     * the file, so callers see a single checked type.
     */
    public void loadRules(Properties config) throws ExtractorException {
        customInlineAttributes = new HashMap<String, Map<String, String>>();
        //
        // Load debug flag
        //
        debug = "true".equals(config.getProperty(CONFIG_XMLRULES_DEBUG, null));
        //
        // Get the filename.
        //
        String xmlrulesFileName = config.getProperty(CONFIG_XMLRULESFILE, null);
        // isBlank treats null, empty and whitespace-only names alike, so an unset key and a key
        // set to spaces give the same error.
        if (StringUtils.isBlank(xmlrulesFileName)) {
            throw new ExtractorException("XML Rules File not specified, use " + CONFIG_XMLRULESFILE + ".");
        }
        // Only existence is tested here; an unreadable or malformed file gets past this check and
        // fails in the parse below instead.
        if (!new File(xmlrulesFileName).exists()) {
            throw new ExtractorException("XML Rules File " + xmlrulesFileName + " does not exist.");
        }
        if (debug) {
            System.err.println("Reading XML Rules " + xmlrulesFileName);
        }
        //
        // Load rules.
        //
        try {
            // Any Throwable from the parser, including runtime errors, is wrapped, and the file
            // name is added to the message.
            ruleDocument = XmlParser.parseXmlFile(xmlrulesFileName);
        } catch (Throwable ex) {
            throw new ExtractorException("XML rules are unparseable in " + xmlrulesFileName, ex);
        }
        // Only the root element's name is checked here; the content of its rulesets is checked
        // later, in buildRuleSet.
        if (!ruleDocument.getRootElement().getName().equals(ELEMENT_XMLRULES)) {
            throw new ExtractorException("No " + "XML rules found in " + xmlrulesFileName + ", " + "expected <"
                    + ELEMENT_XMLRULES + ">");
        }
    }

    /**
     * Builds a fresh RuleSet for one document. The single-valued settings come first, then every
     * rule child of the matched ruleset is applied in order. Validation errors in the rules
     * surface only here, per document, as either ExtractorException or the unchecked
     * InvalidArgumentException.
     */
    public RuleSet buildRuleSet(org.brarimex.filters3.mydom.Document toBeExtracted) throws ExtractorException {
        if (ruleDocument == null) {
            throw new ExtractorException("No xmlrules defined.");
        }
        // A new RuleSet per call, so node-to-rule mappings never carry over between documents;
        // customInlineAttributes is the exception.
        RuleSet result = new RuleSet();
        Element ruleset = findRulesetForDocument(toBeExtracted);
        // A null result means no ruleset had an empty identifier and no identifier XPath matched
        // this document.
        if (ruleset == null) {
            throw new ExtractorException("No matching ruleset defined for root element `"
                    + toBeExtracted.getRootElement().getName().getQualifiedName() + "'.");
        }
        // These helpers each read one optional child element of the ruleset and set nothing when
        // it is absent, so the RuleSet keeps its own defaults.
        setOutputSettings(result, ruleset);
        setPropId(result, ruleset, toBeExtracted);
        setPreviewStrategy(result, ruleset);
        setReplaceEntities(result, ruleset);
        setReplaceJavaUnicodeEscapes(result, ruleset);
        setCustomFileAttributes(result, ruleset, toBeExtracted);
        // All children of the ruleset are taken by their local name, so a rules file with a default
        // namespace works too; kinds that are no rules are skipped by the loop. They come in
        // document order, which decides which rule wins on overlapping nodes.
        List<Element> rules = (List<Element>) (List<?>) ruleset.elements();
        // The size is read once, and the list is only read inside the loop, never changed.
        int max = rules.size();
        for (int i = 0; i < max; i++) {
            Element ruleNode = rules.get(i);
            // Reset on each pass; only the branches that select nodes by XPath assign it.
            List<Node> affectedNodes = null;
            // A translate rule is built once and the same instance is stored for every node it
            // selects, unless a merge produces a new one.
            if (ruleNode.getName().equals(ELEMENT_TRANSLATE)) {
                Rule rule = createTranslateRule(ruleNode);
                String xpath = ruleNode.attributeValue(ATTR_PATH);
                // The path attribute is evaluated against the document being extracted, not
                // against the rules file.
                affectedNodes = toBeExtracted.selectNodes(xpath);
                if (debug && affectedNodes.size() > 0) {
                    System.err.println("TRANSLATE " + xpath + " selected " + affectedNodes.size() + " nodes");
                }
                for (Node node : affectedNodes) {
                    Rule previousRule = result.getRule(node);
                    Rule newRule = rule;
                    // Merging goes through the earlier rule's merge method, so that method decides
                    // how a translate rule combines with an earlier rule on the node, including a
                    // dont-translate one.
                    if (newRule.translates() && previousRule != null) {
                        newRule = previousRule.merge(rule);
                    }
                    result.putRule(node, newRule);
                }
            } else if (ruleNode.getName().equals(ELEMENT_TRANSLATEATTRIBUTE)) {
                Rule rule = createTranslateAttributeRule(ruleNode);
                String xpath = ruleNode.attributeValue(ATTR_PATH);
                affectedNodes = toBeExtracted.selectNodes(xpath);
                if (debug && affectedNodes.size() > 0) {
                    System.err.println("TRANSLATE-ATTRIBUTE " + xpath + " selected " + affectedNodes.size()
                            + " nodes");
                }
                for (Node node : affectedNodes) {
                    Rule previousRule = result.getRule(node);
                    Rule newRule = rule;
                    if (previousRule != null) {
                        newRule = previousRule.merge(rule);
                    }
                    result.putRule(node, newRule);
                }
            } else if (ruleNode.getName().equals(ELEMENT_INLINETAG)
                    || ruleNode.getName().equals(ELEMENT_INLINETAG2)) {
                Rule rule = createInlineTagRule(ruleNode);
                String xpath = ruleNode.attributeValue(ATTR_PATH);
                affectedNodes = toBeExtracted.selectNodes(xpath);
                if (debug && affectedNodes.size() > 0) {
                    System.err.println("INLINETAG " + xpath + " selected " + affectedNodes.size() + " nodes");
                }
                for (Node node : affectedNodes) {
                    Rule previousRule = result.getRule(node);
                    Rule newRule = rule;
                    if (previousRule != null) {
                        newRule = previousRule.merge(rule);
                    }
                    result.putRule(node, newRule);
                }
            } else if (ruleNode.getName().equals(ELEMENT_INLINEREGEXP)
                    || ruleNode.getName().equals(ELEMENT_INLINEREGEXP2)) {
                // Only one inline regexp may sit directly in a ruleset; a second one throws.
                // Regexps nested inside translate rules are stored on the Rule, not the RuleSet,
                // so they do not count toward this limit.
                if (result.getInlinePattern() != null) {
                    throw new ExtractorException(
                            "RuleSet " + ruleset.attributeValue(ATTR_IDENTIFIER) + " defines inline regexp multiple times.");
                }
                String regexp = ruleNode.attributeValue(ATTR_REGEXP);

                try {
                    // DOTALL lets '.' match line breaks, so a pattern can span multi-line text. A
                    // missing regexp attribute also ends in the catch below, because
                    // Pattern.compile rejects null.
                    Pattern pattern = Pattern.compile(regexp, Pattern.DOTALL);
                    result.setInlinePattern(pattern);
                } catch (Throwable ex) {
                    throw new ExtractorException(
                            "RuleSet " + ruleset.attributeValue(ATTR_IDENTIFIER) + " contains invalid " + "inline regexp `"
                                    + regexp + "'.",
                            ex);
                }
                // Equiv and display text are stored on the RuleSet as read, and stay null when the
                // attribute is absent.
                String equivText = ruleNode.attributeValue(ATTR_EQUIVTEXT);
                result.setEquivText(equivText);

                String displayText = ruleNode.attributeValue(ATTR_DISPLAYTEXT);
                result.setDisplayText(displayText);
            } else if (ruleNode.getName().equals(ELEMENT_EXTERNALREGEXP)
                    || ruleNode.getName().equals(ELEMENT_EXTERNALREGEXP2)) {
                // The same one-per-ruleset limit as for the inline regexp, checked on the
                // RuleSet's external pattern.
                if (result.getExternalPattern() != null) {
                    throw new ExtractorException(
                            "RuleSet " + ruleset.attributeValue(ATTR_IDENTIFIER) + " defines external regexp multiple times.");
                }
                String regexp = ruleNode.attributeValue(ATTR_REGEXP);

                try {
                    Pattern pattern = Pattern.compile(regexp, Pattern.DOTALL);
                    result.setExternalPattern(pattern);
                } catch (Throwable ex) {
                    throw new ExtractorException(
                            "RuleSet " + ruleset.attributeValue(ATTR_IDENTIFIER) + " contains invalid " + "external regexp `"
                                    + regexp + "'.",
                            ex);
                }
            } else if (ruleNode.getName().equals(ELEMENT_DONTTRANSLATE)) {
                Rule rule = createDontTranslateRule(ruleNode);
                String xpath = ruleNode.attributeValue(ATTR_PATH);
                affectedNodes = toBeExtracted.selectNodes(xpath);
                if (debug && affectedNodes.size() > 0) {
                    System.err.println(
                            "DONT-TRANSLATE " + xpath + " selected " + affectedNodes.size() + " nodes");
                }
                for (Node node : affectedNodes) {
                    result.putRule(node, rule);
                }
            } else if (ruleNode.getName().equals(ELEMENT_EXTERNAL_PROCESSING_INSTRUCTION)) {
                String target = ruleNode.attributeValue(ATTR_TARGET);
                String name = ruleNode.attributeValue(ATTR_NAME);
                result.addExternalProcessingInstruction(target, name);
            } else if (ruleNode.getName().equals(ELEMENT_PROCESSING_INSTRUCTION_TRANSLATE_ATTRIBUTE)) {
                String target = ruleNode.attributeValue(ATTR_TARGET);
                String name = ruleNode.attributeValue(ATTR_NAME);
                result.addProcessingInstructionTranslatableAttribute(target, name);
            }
        }
        return result;
    }

    /**
     * Builds a translating rule from a translate element. Each optional attribute is checked
     * against its allowed values only when it is not blank. InvalidArgumentException is thrown
     * from methods without a throws clause, so it is unchecked and escapes buildRuleSet as is.
     */
    private Rule createTranslateRule(Element element) throws ExtractorException {
        Rule result = new Rule();
        result.setTranslate(true);
        // The type is copied as read and stays null when the attribute is absent; no default is
        // applied, unlike inline-tag.
        result.setType(element.attributeValue(ATTR_TYPE));
        String extractAs = element.attributeValue(ATTR_EXTRACTAS);
        if (StringUtils.isNotBlank(extractAs)) {
            // The value must be one of the ten listed; for example, extractas="xml-tag" is
            // rejected here even though inline-tag accepts it.
            if (!EXTRACTAS_XML_INCLUDED.equals(extractAs) && !EXTRACTAS_XML_EMBEDDED.equals(extractAs)
                    && !EXTRACTAS_XML_CDATA.equals(extractAs) && !EXTRACTAS_HTML_INCLUDED.equals(extractAs)
                    && !EXTRACTAS_HTML_EMBEDDED.equals(extractAs)
                    && !EXTRACTAS_HTML_EMBEDDED_CDATA.equals(extractAs)
                    && !EXTRACTAS_HTML_CDATA.equals(extractAs) && !EXTRACTAS_JSON.equals(extractAs)
                    && !EXTRACTAS_PLAIN_TEXT.equals(extractAs) && !EXTRACTAS_JSON_2.equals(extractAs)) {
                throw new InvalidArgumentException("<" + ELEMENT_TRANSLATE + " " + ATTR_EXTRACTAS + "> can only have "
                        + "one of '" + EXTRACTAS_XML_INCLUDED + "," + EXTRACTAS_XML_EMBEDDED + ","
                        + EXTRACTAS_XML_CDATA + "," + EXTRACTAS_HTML_INCLUDED + ","
                        + EXTRACTAS_HTML_EMBEDDED + "," + EXTRACTAS_HTML_EMBEDDED_CDATA + ","
                        + EXTRACTAS_HTML_CDATA + "," + EXTRACTAS_JSON + "," + EXTRACTAS_JSON_2 + "," + EXTRACTAS_PLAIN_TEXT + "'" + " as value");
            }
            result.setExtractAs(extractAs);
        }
        String newlineStrategy = element.attributeValue(ATTR_NEWLINESTRATEGY);
        if (StringUtils.isNotBlank(newlineStrategy)) {
            if (!NEWLINESTRATEGY_NONE.equals(newlineStrategy) && !NEWLINESTRATEGY_TAG.equals(newlineStrategy)
                    && !NEWLINESTRATEGY_BREAK.equals(newlineStrategy)
                    && !NEWLINESTRATEGY_BREAK_DONTSEGMENT.equals(newlineStrategy)) {
                throw new InvalidArgumentException("<" + ELEMENT_TRANSLATE + " " + ATTR_NEWLINESTRATEGY + "> can only have "
                        + "one of '" + NEWLINESTRATEGY_NONE + "," + NEWLINESTRATEGY_TAG + ","
                        + NEWLINESTRATEGY_BREAK + "," + NEWLINESTRATEGY_BREAK_DONTSEGMENT + "'" + " as value");
            }
            result.setNewlineStrategy(newlineStrategy);
        }
        String spaceStrategy = element.attributeValue(ATTR_SPACESTRATEGY);
        if (StringUtils.isNotBlank(spaceStrategy)) {
            if (!SPACESTRATEGY_NONE.equals(spaceStrategy) && !SPACESTRATEGY_PRESERVE.equals(spaceStrategy)) {
                throw new InvalidArgumentException("<" + ELEMENT_TRANSLATE + " " + ATTR_SPACESTRATEGY + "> can only have "
                        + "one of '" + SPACESTRATEGY_NONE + "," + SPACESTRATEGY_PRESERVE + "' as value");
            }
            result.setSpaceStrategy(spaceStrategy);
        }
        String entityStrategy = element.attributeValue(ATTR_ENTITY_STRATEGY);
        if (StringUtils.isNotBlank(entityStrategy)) {
            if (!ENTITY_STRATEGY_NONE.equals(entityStrategy) && !ENTITY_STRATEGY_INLINE.equals(entityStrategy)) {
                throw new InvalidArgumentException("<" + ELEMENT_TRANSLATE + " " + ATTR_ENTITY_STRATEGY
                        + "> can only have " + "one of '" + ENTITY_STRATEGY_NONE + ","
                        + ENTITY_STRATEGY_INLINE + "' as value");
            }
            result.setEntityStrategy(entityStrategy);
        }
        // maxlen is kept as a string and not parsed here, so a non-numeric value passes this
        // method unchanged.
        String maxlen = element.attributeValue(ATTR_MAXLEN);
        if (StringUtils.isNotBlank(maxlen)) {
            result.setMaxlen(maxlen);
        }
        // Each custom-attribute child needs both name and path. Its rewrite-regexp children are
        // kept in document order as raw strings and are not compiled here, so a bad pattern is not
        // caught at this point.
        List<Element> nodes = element.elements(ELEMENT_CUSTOMATTR);
        if (!nodes.isEmpty()) {
            ArrayList<CustomAttributeRule> temp = new ArrayList<>();
            int max = nodes.size();
            for (int i = 0; i < max; i++) {
                Element node = nodes.get(i);
                String name = node.attributeValue(ATTR_NAME);
                String path = node.attributeValue(ATTR_PATH);
                if (StringUtils.isBlank(name) || StringUtils.isBlank(path)) {
                    throw new InvalidArgumentException("<" + ELEMENT_CUSTOMATTR + "> " + ATTR_NAME + " and " + ATTR_PATH
                            + " attributes must not be empty.");
                }
                CustomAttributeRule crule = new CustomAttributeRule(name, path);
                List<Element> nodes2 = node.elements(ELEMENT_REWRITEREGEXP);
                int maxj = nodes2.size();
                for (int j = 0; j < maxj; j++) {
                    Element node2 = nodes2.get(j);
                    String regexp = node2.attributeValue(ATTR_REGEXP);
                    String repl = node2.attributeValue(ATTR_REPLACEMENT);
                    if (StringUtils.isBlank(regexp) || StringUtils.isBlank(repl)) {
                        throw new InvalidArgumentException("<" + ELEMENT_REWRITEREGEXP + "> "
                                + ATTR_REGEXP + " and " + ATTR_REPLACEMENT + " attributes must not be empty.");
                    }
                    crule.addRewriteRegexp(regexp, repl);
                }
                temp.add(crule);
            }
            result.setCustomAttributeRules(temp);
            // The hint is only logged, at INFO level, when debug is on and at least one custom
            // attribute exists.
            if (debug) {
                LOGGER.log(Level.INFO, "If XML file contains a namespace, try function [local-name()="
                        + "YourNodeName] to identify which node you want to select with "
                        + "custom attribute xpath rule.");
            }
        }
        // Nested inline and external regexps are applied last, after all attribute settings.
        handleInternalExternalRules(element, result);
        return result;
    }

    /**
     * Builds a translating rule for a translate-attribute element. It checks extractas, newline
     * and space strategies, but reads no entitystrategy or maxlen. Its custom attributes take no
     * rewrite-regexp children.
     */
    private Rule createTranslateAttributeRule(Element element) throws ExtractorException {
        Rule result = new Rule();
        result.setTranslate(true);
        result.setType(element.attributeValue(ATTR_TYPE));
        String extractAs = element.attributeValue(ATTR_EXTRACTAS);
        if (StringUtils.isNotBlank(extractAs)) {
            // Any non-blank value other than "html" throws; a blank value leaves extractAs unset.
            if (!EXTRACTAS_HTML_ATTR.equals(extractAs)) {
                throw new InvalidArgumentException("<" + ELEMENT_TRANSLATEATTRIBUTE + " " + ATTR_EXTRACTAS + "> can only "
                        + "have '" + EXTRACTAS_HTML_ATTR + "' as value");
            }
            result.setExtractAs(extractAs);
        }

        String newlineStrategy = element.attributeValue(ATTR_NEWLINESTRATEGY);
        if (StringUtils.isNotBlank(newlineStrategy)) {
            if (!NEWLINESTRATEGY_NONE.equals(newlineStrategy) && !NEWLINESTRATEGY_TAG.equals(newlineStrategy)
                    && !NEWLINESTRATEGY_BREAK.equals(newlineStrategy)
                    && !NEWLINESTRATEGY_BREAK_DONTSEGMENT.equals(newlineStrategy)) {
                throw new InvalidArgumentException("<" + ELEMENT_TRANSLATE + " " + ATTR_NEWLINESTRATEGY + "> can only have "
                        + "one of '" + NEWLINESTRATEGY_NONE + "," + NEWLINESTRATEGY_TAG + ","
                        + NEWLINESTRATEGY_BREAK + "," + NEWLINESTRATEGY_BREAK_DONTSEGMENT + "'" + " as value");
            }
            result.setNewlineStrategy(newlineStrategy);
        }
        String spaceStrategy = element.attributeValue(ATTR_SPACESTRATEGY);
        if (StringUtils.isNotBlank(spaceStrategy)) {
            if (!SPACESTRATEGY_NONE.equals(spaceStrategy) && !SPACESTRATEGY_PRESERVE.equals(spaceStrategy)) {
                throw new InvalidArgumentException("<" + ELEMENT_TRANSLATE + " " + ATTR_SPACESTRATEGY + "> can only have "
                        + "one of '" + SPACESTRATEGY_NONE + "," + SPACESTRATEGY_PRESERVE + "' as value");
            }
            result.setSpaceStrategy(spaceStrategy);
        }
        // Here the nested regexps are handled before the custom attributes, the reverse of
        // createTranslateRule.
        handleInternalExternalRules(element, result);
        List<Element> nodes = element.elements(ELEMENT_CUSTOMATTR);
        if (!nodes.isEmpty()) {
            ArrayList<CustomAttributeRule> temp = new ArrayList<>();
            int max = nodes.size();
            for (int i = 0; i < max; i++) {
                Element node = nodes.get(i);
                String name = node.attributeValue(ATTR_NAME);
                String path = node.attributeValue(ATTR_PATH);
                if (StringUtils.isBlank(name) || StringUtils.isBlank(path)) {
                    throw new InvalidArgumentException("<" + ELEMENT_CUSTOMATTR + "> " + ATTR_NAME + " and " + ATTR_PATH
                            + " attributes must not be empty.");
                }
                // Only name and path are kept; any rewrite-regexp elements nested under this
                // custom-attribute are not read.
                CustomAttributeRule crule = new CustomAttributeRule(name, path);
                temp.add(crule);
            }
            result.setCustomAttributeRules(temp);
        }
        return result;
    }

    /**
     * Builds an inline rule. The type defaults to "tag" when blank, and erasable is true only for
     * the exact string "true". Nested regexps are not read for inline tags.
     */
    private Rule createInlineTagRule(Element element) {
        Rule result = new Rule();
        result.setTranslate(true);
        result.setInline(true);
        // defaultIfBlank also replaces a whitespace-only type with "tag".
        result.setType(StringUtils.defaultIfBlank(element.attributeValue(ATTR_TYPE), "tag"));
        result.setErasable("true".equals(element.attributeValue(ATTR_ERASABLE)));
        result.setEquivText(element.attributeValue(ATTR_EQUIVTEXT));
        result.setDisplayText(element.attributeValue(ATTR_DISPLAYTEXT));
        String extractAs = element.attributeValue(ATTR_EXTRACTAS);
        if (StringUtils.isNotBlank(extractAs)) {
            if (EXTRACTAS_XML_TAG.equals(extractAs)) {
                result.setExtractAs(extractAs);
            } else if (EXTRACTAS_SUB_PARAGRAPH.equals(extractAs)) {
                result.setExtractAs(extractAs);
            } else {
                throw new InvalidArgumentException(
                        "<" + ELEMENT_INLINETAG + " " + ATTR_EXTRACTAS + "> can only have '" + EXTRACTAS_XML_TAG + "' or '"
                                + EXTRACTAS_SUB_PARAGRAPH + "' as value");
            }
        }
        String newlineStrategy = element.attributeValue(ATTR_NEWLINESTRATEGY);
        if (StringUtils.isNotBlank(newlineStrategy)) {
            if (!NEWLINESTRATEGY_NONE.equals(newlineStrategy) && !NEWLINESTRATEGY_TAG.equals(newlineStrategy)
                    && !NEWLINESTRATEGY_BREAK.equals(newlineStrategy)
                    && !NEWLINESTRATEGY_BREAK_DONTSEGMENT.equals(newlineStrategy)) {
                throw new InvalidArgumentException(
                        "<" + ELEMENT_INLINETAG + " " + ATTR_NEWLINESTRATEGY + "> can only have " + "one of '"
                                + NEWLINESTRATEGY_NONE + "," + NEWLINESTRATEGY_TAG + "," + NEWLINESTRATEGY_BREAK + ","
                                + NEWLINESTRATEGY_BREAK_DONTSEGMENT + "'" + " as value");
            }
            result.setNewlineStrategy(newlineStrategy);
        }
        String spaceStrategy = element.attributeValue(ATTR_SPACESTRATEGY);
        if (StringUtils.isNotBlank(spaceStrategy)) {
            if (!SPACESTRATEGY_NONE.equals(spaceStrategy) && !SPACESTRATEGY_PRESERVE.equals(spaceStrategy)) {
                throw new InvalidArgumentException("<" + ELEMENT_INLINETAG + " " + ATTR_SPACESTRATEGY
                        + "> can only have " + "one of '" + SPACESTRATEGY_NONE + "," + SPACESTRATEGY_PRESERVE
                        + "' as value");
            }
            result.setSpaceStrategy(spaceStrategy);
        }
        // custom attributes hook
        List<Element> nodes = element.elements(ELEMENT_CUSTOMATTR);
        if (!nodes.isEmpty()) {
            String xpath = element.attributeValue(ATTR_PATH);
            // Only a leading "//" is removed: "//b" becomes "b", while "/doc/b" stays as it is. A
            // missing path gives a null key, which HashMap accepts.
            if (xpath != null && xpath.startsWith("//")) {
                xpath = xpath.substring(2);
            }
            Map<String, String> attributesMap = new HashMap<>();
            int max = nodes.size();
            for (int i = 0; i < max; i++) {
                Element node = nodes.get(i);
                String name = node.attributeValue(ATTR_NAME);
                String path = node.attributeValue(ATTR_PATH);
                if (StringUtils.isBlank(name) || StringUtils.isBlank(path)) {
                    throw new InvalidArgumentException("<" + ELEMENT_CUSTOMATTR + "> " + ATTR_NAME + " and " + ATTR_PATH
                            + " attributes must not be empty.");
                }
                // A repeated name within one inline-tag keeps only the last path given for it.
                attributesMap.put(name, path);
            }
            if (!attributesMap.isEmpty()) {
                customInlineAttributes.put(xpath, attributesMap);
            }
        }
        return result;
    }

    /**
     * Ignores every attribute and child of the element; the rule only marks nodes as not
     * translated.
     */
    private Rule createDontTranslateRule(Element element) {
        Rule result = new Rule();
        result.setTranslate(false);
        return result;
    }

    /**
     * Checks only direct ruleset children of the root, in document order, and returns the first
     * match. An empty or missing identifier matches any document, so a catch-all ruleset placed
     * before others hides them. Expects loadRules to have set ruleDocument.
     */
    public Element findRulesetForDocument(org.brarimex.filters3.mydom.Document toBeExtracted) throws ExtractorException {
        // select only rulesets of xmlrules
        List<Element> rulesets = ruleDocument.getRootElement().elements(ELEMENT_RULESET);
        for (Element ruleset : rulesets) {
            String identifier = ruleset.attributeValue(ATTR_IDENTIFIER, "");
            if (debug) {
                System.err.println("Checking identifier `" + identifier + "'.");
            }
            if (StringUtils.isEmpty(identifier)) {
                return ruleset;
            }
            // The identifier is an XPath evaluated against the document; any single selected node
            // counts as a match.
            if (toBeExtracted.selectSingleNode(identifier) != null) {
                if (debug) {
                    System.err.println("Identifier `" + identifier + "' matched.");
                }
                return ruleset;
            }
        }
        // Returns null rather than throwing, so buildRuleSet can report the document's root
        // element name.
        return null;
    }

    /**
     * element() returns only the first output-settings child, so later duplicates are ignored.
     */
    private void setOutputSettings(RuleSet ruleset, Element element) {
        Element settings = element.element(ELEMENT_OUTPUTSETTINGS);
        if (settings == null) {
            return;
        }
        String setting = settings.attributeValue(ATTR_ENTITIES);
        // A blank entities value leaves decodeEntities at the RuleSet's default; any other unknown
        // value throws.
        if (StringUtils.isNotBlank(setting)) {
            if (ENTITYSTRATEGY_DECODE.equals(setting)) {
                ruleset.setDecodeEntities(true);
            } else if (ENTITYSTRATEGY_PRESERVE.equals(setting)) {
                ruleset.setDecodeEntities(false);
            } else {
                throw new InvalidArgumentException("<" + ELEMENT_OUTPUTSETTINGS + " " + ATTR_ENTITIES + "> can "
                        + "only have one of '" + ENTITYSTRATEGY_DECODE + "," + ENTITYSTRATEGY_PRESERVE + "' as value");
            }
        }
    }

    /**
     * Sets the property id from the text of the first node matched by the propid path. No match,
     * or a node type outside the listed cases, leaves the id unset.
     */
    private void setPropId(RuleSet ruleset, Element element, org.brarimex.filters3.mydom.Document toBeExtracted)
            throws ExtractorException {
        Element propid = element.element(ELEMENT_PROPID);
        if (propid == null) {
            return;
        }
        String xpath = propid.attributeValue(ATTR_PATH);
        if (StringUtils.isNotBlank(xpath)) {
            Node node = toBeExtracted.selectSingleNode(xpath);
            if (node != null) {
                // The numeric node types are matched by the cast used in each case: 4 element, 5
                // attribute, 7 text, 8 CDATA and 9 entity.
                switch (node.getNodeType()) {
                    case 4:
                        ruleset.setPropId(((org.brarimex.filters3.mydom.Element) node).getText());
                        break;
                    case 5:
                        ruleset.setPropId(((Attribute) node).getValue().getText());
                        break;
                    case 7:
                        ruleset.setPropId(((Text) node).getText());
                        break;
                    case 8:
                        ruleset.setPropId(((CDATA) node).getText());
                        break;
                    case 9:
                        // An entity with a null value gives an empty id rather than null.
                        ruleset.setPropId(StringUtils.defaultString(((Entity) node).getValue()));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The preview strategy is a free string and is not checked against a fixed list here.
     */
    private void setPreviewStrategy(RuleSet ruleset, Element element) {
        Element strategy = element.element(ELEMENT_PREVIEWSTRATEGY);
        if (strategy == null) {
            return;
        }
        String value = strategy.attributeValue(ATTR_VALUE);
        if (StringUtils.isNotBlank(value)) {
            ruleset.setPreviewStrategy(value);
        }
    }

    /**
     * Parses a comma-separated list of name:value pairs into the RuleSet's entity replacement map.
     * Blank pieces are skipped, so "a:b,,c:d" gives two entries. A piece that is not exactly two
     * non-blank parts throws a RuntimeException: "x:a:b" splits into three parts, and "a:" splits
     * into one because split drops trailing empty strings.
     */
    private void setReplaceEntities(RuleSet ruleset, Element element) {
        Element replace = element.element(ELEMENT_REPLACE_ENTITIES);
        if (replace == null) {
            return;
        }
        String value = replace.attributeValue(ATTR_VALUE);
        if (StringUtils.isBlank(value)) {
            return;
        }
        // The map is set even when every piece was blank, so the RuleSet can receive an empty map.
        HashMap<String, String> replacements = new HashMap<>();
        String[] pieces = value.split(",");
        int max = pieces.length;
        for (int i = 0; i < max; i++) {
            String piece = pieces[i];
            if (StringUtils.isBlank(piece)) {
                continue;
            }
            String[] pair = piece.split(":");
            if (pair.length != 2) {
                throw new RuntimeException("Invalid entity replacement '" + piece + "' in " + value);
            }
            String ent = pair[0].trim();
            String val = pair[1].trim();
            if (StringUtils.isBlank(ent) || StringUtils.isBlank(val)) {
                throw new RuntimeException("Invalid entity replacement '" + piece + "' in " + value);
            }
            // Allow simple Java Unicode escapes; characters illegal in XML are skipped.
            if (val.startsWith("\\u") && val.length() == 6) {
                try {
                    int ch = Integer.parseInt(val.substring(2), 16);
                    if (ch == 0x9 || ch == 0xA || ch == 0xD // legal XML whitespace
                            || !(ch < 0x20 || (ch > 0xD7FF && ch < 0xE000) || ch > 0xFFFD)
                    ) {
                        val = String.valueOf((char) ch);
                        replacements.put(ent, val);
                    }
                } catch (NumberFormatException ex) {
                    throw new RuntimeException("Invalid Unicode in entity replacement value '" + val + "'");
                }
            } else {
                replacements.put(ent, val);
            }
        }
        ruleset.setEntityReplacements(replacements);
    }

    /**
     * Sets the flag only when the value is exactly "true"; any other value, or no element, leaves
     * the RuleSet default.
     */
    private void setReplaceJavaUnicodeEscapes(RuleSet ruleset, Element element) {
        Element replace = element.element(ELEMENT_REPLACE_JAVA_UNICODE_ESCAPES);
        if (replace == null) {
            return;
        }
        String value = replace.attributeValue(ATTR_VALUE);
        if ("true".equals(value)) {
            ruleset.setReplaceJavaUnicodeEscapes(true);
        }
    }

    /**
     * Gives the RuleSet one named value per custom-file-attribute whose path selects a node.
     * Entries missing a name or path are skipped silently, unlike custom-attribute, which throws.
     * The value is read with the same type switch as setPropId and then passed through at most one
     * rewrite-regexp.
     */
    private void setCustomFileAttributes(RuleSet ruleset, Element element,
            org.brarimex.filters3.mydom.Document toBeExtracted) throws ExtractorException {
        List<Element> rules = element.elements(ELEMENT_CUSTOMFILEATTR);
        int max = rules.size();
        for (int i = 0; i < max; i++) {
            Element rule = rules.get(i);
            String name = rule.attributeValue(ATTR_NAME);
            String xpath = rule.attributeValue(ATTR_PATH);
            String value = null;
            if (StringUtils.isBlank(name) || StringUtils.isBlank(xpath)) {
                continue;
            }
            // When no node matches, the attribute is not added at all, rather than added with a
            // null value.
            Node node = toBeExtracted.selectSingleNode(xpath);
            if (node != null) {
                switch (node.getNodeType()) {
                    case 4:
                        value = ((org.brarimex.filters3.mydom.Element) node).getText();
                        break;
                    case 5:
                        value = ((Attribute) node).getValue().getText();
                        break;
                    case 7:
                        value = ((Text) node).getText();
                        break;
                    case 8:
                        value = ((CDATA) node).getText();
                        break;
                    case 9:
                        value = StringUtils.defaultString(((Entity) node).getValue());
                        break;
                    default:
                        break;
                }
                // Rewrite regexps are tried in order, and the first whose pattern matches the
                // whole value wins because of the break below. A value that none match is stored
                // unchanged.
                List<Element> rewriteRegexps = rule.elements(ELEMENT_REWRITEREGEXP);
                int maxj = rewriteRegexps.size();
                for (int j = 0; j < maxj; j++) {
                    Element temp = rewriteRegexps.get(j);
                    String regexp = temp.attributeValue(ATTR_REGEXP);
                    String replacement = temp.attributeValue(ATTR_REPLACEMENT);
                    if (StringUtils.isBlank(regexp) || StringUtils.isBlank(replacement)) {
                        throw new InvalidArgumentException("<" + ELEMENT_REWRITEREGEXP + "> " + ATTR_REGEXP
                                + " and " + ATTR_REPLACEMENT + " attributes must not be empty.");
                    }
                    try {
                        Pattern rewriter = Pattern.compile(regexp, Pattern.DOTALL);
                        // For node types outside the switch, value stays null here.
                        Matcher rewriteMatcher = rewriter.matcher(value);
                        // matches() must cover the whole value, so appendReplacement consumes all
                        // of the input and no appendTail is needed. For example, value "v1.2" with
                        // regexp "v(.*)" and replacement "$1" gives "1.2".
                        if (rewriteMatcher.matches()) {
                            StringBuffer rewritten = new StringBuffer();
                            rewriteMatcher.appendReplacement(rewritten, replacement);
                            value = rewritten.toString();
                            break;
                        }
                    } catch (Throwable ex) {
                        throw new ExtractorException(
                                "Error in custom attribute replacement `" + replacement + "' for regexp `" + regexp
                                        + "' on value `" + value + "'.",
                                ex);
                    }
                }
                // The attribute is added under its name, whether or not a rewrite applied.
                ruleset.addCustomFileAttribute(name, value);
            }
        }
    }

    /**
     * Returns the parsed dom4j document itself, not a copy; it is null until a successful parse in
     * loadRules.
     */
    protected Document getRuleDocument() {
        return ruleDocument;
    }

    /**
     * Applies the inline and external regexps nested in a rule node to the rule.
     */
    private void handleInternalExternalRules(Element element, Rule result) throws ExtractorException {
        // Handle external rules
        List<Element> nodes = addExternalRules(element);
        // Each nested external regexp is compiled with DOTALL and passed to setExternalPattern in
        // list order. All old-spelling elements come before new-spelling ones, whatever their
        // order in the file.
        if (!nodes.isEmpty()) {
            int max = nodes.size();
            for (int i = 0; i < max; i++) {
                Element node = nodes.get(i);
                String regexp = node.attributeValue(ATTR_REGEXP);

                try {
                    Pattern pattern = Pattern.compile(regexp, Pattern.DOTALL);
                    result.setExternalPattern(pattern);
                } catch (Throwable ex) {
                    throw new ExtractorException(
                            "RuleSet " + node.attributeValue(ATTR_IDENTIFIER) + " contains invalid "
                                    + "external regexp `" + regexp + "'.",
                            ex);
                }
            }
        }
        // Handle internal rules
        nodes = addInternalRules(element);
        if (!nodes.isEmpty()) {
            int max = nodes.size();
            for (int i = 0; i < max; i++) {
                Element node = nodes.get(i);
                String regexp = node.attributeValue(ATTR_REGEXP);

                try {
                    // Inline regexps are compiled the same way and go to setInlinePattern in the
                    // same old-then-new spelling order.
                    Pattern pattern = Pattern.compile(regexp, Pattern.DOTALL);
                    result.setInlinePattern(pattern);
                } catch (Throwable ex) {
                    throw new ExtractorException(
                            "RuleSet " + node.attributeValue(ATTR_IDENTIFIER) + " contains invalid "
                                    + "external regexp `" + regexp + "'.",
                            ex);
                }
                String equivText = node.attributeValue(ATTR_EQUIVTEXT);
                // Equiv and display text from a nested inline regexp go to separate InlineRegexp
                // setters, apart from the rule-level texts that inline-tag sets.
                result.setEquivTextInlineRegexp(equivText);

                String displayText = node.attributeValue(ATTR_DISPLAYTEXT);
                result.setDisplayTextInlineRegexp(displayText);
            }
        }
    }

    /**
     * Collects the external-regexp children of a rule element in both spellings, externalregexp
     * first.
     */
    private List<Element> addExternalRules(Element element) {
        List<Element> nodes = new ArrayList<>();
        List<Element> nodes1 = element.elements(ELEMENT_EXTERNALREGEXP);
        List<Element> nodes2 = element.elements(ELEMENT_EXTERNALREGEXP2);
        addNodesToList(nodes, nodes1, nodes2);
        return nodes;
    }

    /**
     * Collects the inline-regexp children of a rule element in both spellings, inlineregexp first.
     */
    private List<Element> addInternalRules(Element element) {
        List<Element> nodes = new ArrayList<>();
        List<Element> nodes1 = element.elements(ELEMENT_INLINEREGEXP);
        List<Element> nodes2 = element.elements(ELEMENT_INLINEREGEXP2);
        addNodesToList(nodes, nodes1, nodes2);
        return nodes;
    }

    /**
     * Adds nodes1 and then nodes2 to nodes.
     * 
     * @param nodes
     *            target list
     * @param nodes1
     *            list
     * @param nodes2
     *            list
     */
    private void addNodesToList(List<Element> nodes, List<Element> nodes1, List<Element> nodes2) {
        // When both lists are empty the target is left as it is; otherwise nodes1 is appended
        // before nodes2, keeping the order within each list.
        if (nodes1.isEmpty() && nodes2.isEmpty()) {
            return;
        }

        for (Element ele : nodes1) {
            nodes.add(ele);
        }

        for (Element ele : nodes2) {
            nodes.add(ele);
        }
    }
}
