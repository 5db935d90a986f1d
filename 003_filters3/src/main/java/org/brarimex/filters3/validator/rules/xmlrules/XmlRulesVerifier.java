package org.brarimex.filters3.validator.rules.xmlrules;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.filters3.common.ExtractorInput;
import org.brarimex.filters3.extractor.xml2.XmlValidationRule;
import org.brarimex.filters3.extractor.xml2.XmlValidationRules;
import org.brarimex.filters3.validator.rules.PathUtil;
import org.brarimex.filters3.validator.rules.RulesVerifier;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;
import org.xml.sax.InputSource;

/**
 * Checks that every element of an XML input is covered by a validation rule, reporting uncovered
 * ones through the handler.
 */
public class XmlRulesVerifier implements RulesVerifier {

    private ExtractorInput input;
    private ProcessStatusListener listener;

    private UnknownElementHandler handler;

    private boolean createReport = false;

    private boolean debug = false;

    public XmlRulesVerifier(ExtractorInput input) {
        setInput(input);
    }

    /**
     * {@inheritDoc}
     */
    public boolean verify() {
        Document document;

        try {
            InputSource inputSource = getInputSource(input);

            // parse the document
            document = XmlParser.parseInputSource(inputSource);
        } catch (Throwable ex) {
            // Parse failures return false rather than throwing, so callers see them as a failed
            // check.
            speak("Input file is not valid XML: " + ex.getMessage());
            // unparseable input is reported as a rules failure
            return false;
        }

        // load validation rules

        XmlValidationRules rules = new XmlValidationRules();
        try {
            rules.loadRules(input.getRules());
        } catch (Throwable ex) {
            speak("Rules file error: " + ex.getMessage());
            return false;
        }

        // create the appropiate handler - report or default
        if (handler == null) {
            // A handler already set is reused, so createReport only takes effect before the first
            // verify.
            if (createReport) {
                handler = new ReportUnknownElementHandler();
            } else {
                handler = new DefaultUnknownElementHandler();
            }
        }

        // set it up
        handler.setListener(listener);
        // Rules are handed over after loading, since the report handler reads them to list and
        // guess rules.
        handler.setValidationRules(rules);

        // verify and go...
        boolean result;
        try {
            result = verify(document, rules);
        } catch (Throwable ex) {
            ex.printStackTrace();
            speak("Unexpected error validating rules: " + ex.getMessage());
            result = false;
        }

        // for all cases
        handler.finish();

        return result;
    }

    /**
     * Verifies that all translatable text is "opted in" with an element rule.
     * <p>
     * The best way to verify this is to translate each text node (CDATA
     * Section, comment, or element/attribute value) against known element
     * rules.
     * 
     * @param document
     * @param rules
     * @return
     */
    private boolean verify(Document document, XmlValidationRules rules) {
        // first, decide on the appropiate rule to use
        Element root = document.getRootElement();
        // A document with no matching ruleset fails without visiting any element.
        String identifier = rules.getElementRulesIdentifier(document);
        if (identifier == null) {
            speak("No validation rules defined for document "
                + XmlUtils.elementToString(root));
            return false;
        }

        // recurse through the document
        return verifyElement(root, rules, identifier);
    }

    /**
     * Verify element for completeness.
     * 
     * @param element
     * @param rules
     * @param identifier
     * @return true if all elements have rules and no un-ruled recursion will
     *         occur on any element thats conditional.
     */
    private boolean verifyElement(Element element, XmlValidationRules rules,
        String identifier) {
        boolean result = true;

        String path = null;
        String value = null;
        XmlValidationRule rule = null;

        List<Attribute> attributes = element.attributes();
        int max = attributes.size();
        // The first attribute with a rule for its path and value ends the scan; later attributes
        // are not checked.
        for (int i = 0; i < max; i++) {
            Attribute attr = attributes.get(i);
            path = PathUtil.getPath(attr);
            value = attr.getValue();

            // see if a rule covers this attribute by name & value
            rule = rules.getElementRule(identifier, path, value);

            if (debug) {
                System.err.println("Attr=" + path + " = " + value);
                System.err.println("Rule=" + rule);
            }

            if (rule != null) {
                break;
            }
        }

        // Only a text-only element with exactly one content node is matched by its text value.
        if (rule == null && element.isTextOnly() && element.content().size() == 1) {
            Node node = element.content().get(0);
            path = PathUtil.getPath(node);
            value = node.getText();

            // see if a rule covers this text by name & value
            rule = rules.getElementRule(identifier, path, value);

            if (debug) {
                System.err.println("Text=" + path + " = " + value);
                System.err.println("Rule=" + rule);
            }
        }

        // Lookup order is attribute value, then text value, then plain path.
        if (rule == null) {
            // no rule covers this element by value - so try by path
            path = PathUtil.getPath(element);
            rule = rules.getElementRule(identifier, path);

            if (debug) {
                System.err.println("Path=" + path);
                System.err.println("Rule=" + rule);
            }
        }

        // Repeats the path lookup above with the same arguments, so it only differs in the debug
        // label.
        if (rule == null) {
            // no rule covers this element by value - so try by path
            path = PathUtil.getPath(element);
            rule = rules.getElementRule(identifier, path);

            if (debug) {
                System.err.println("Name=" + path);
                System.err.println("Rule=" + rule);
            }
        }

        // An unruled element is handed to the handler and fails the result, but its children are
        // still visited.
        if (rule == null) {
            handler.handle(identifier, element);
            result = false;
        } else if (rule.isContainsXml()) {
            // Embedded XML is verified as a separate document, choosing its own ruleset; its
            // result replaces result.
            String xml = element.getText().trim();
            try {
                Document doc = XmlParser.parseXml(xml);
                result = verify(doc, rules);
            } catch (Throwable ex) {
                speak("Embedded XML Fragment could not be parsed: "
                    + ex.getMessage());
                result = false;
            }
        }

        // Children are skipped only for a rule marked dontRecurse; &= keeps checking every child
        // after a failure.
        if (rule == null || !rule.isDontRecurse()) {
            List<Element> children = element.elements();
            int childCount = children.size();
            for (int i = 0; i < childCount; i++) {
                Element child = children.get(i);
                result &= verifyElement(child, rules, identifier);
            }
        }

        return result;
    }

    private InputSource getInputSource(ExtractorInput input) {
        InputSource inputSource;
        // Source priority: bytes, then file, then string; with none set this throws, which verify
        // reports as invalid XML.
        if (input.getInputBytes() != null) {
            inputSource = new InputSource(new ByteArrayInputStream(
                input.getInputBytes()));
        } else if (input.getInputFile() != null) {
            try {
                inputSource = new InputSource(new FileInputStream(
                    input.getInputFile()));
            } catch (IOException ex) {
                throw new RuntimeException(
                    "invalid source url " + input.getInputFile(), ex);
            }
        } else if (input.getInputString() != null) {
            inputSource = new InputSource(
                new StringReader(input.getInputString()));
        } else {
            throw new RuntimeException("no input source");
        }
        return inputSource;
    }

    /**
     * Send msg to the listener.
     * 
     * @param msg
     *            to send
     */
    private void speak(String msg) {
        if (listener != null) {
            try {
                listener.listen(0, 0, msg);
            } catch (Throwable ex) {
                // ignore
            }
        }
    }

    @Override
    public String getReport() {
        // Only a report handler has a report; null before verify runs or when createReport was
        // off.
        if (handler != null && handler instanceof ReportUnknownElementHandler) {
            ReportUnknownElementHandler reportUnknownElementHandler = (ReportUnknownElementHandler) handler;
            return reportUnknownElementHandler.getReport();
        }

        return null;
    }

    public ExtractorInput getInput() {
        return input;
    }

    public void setInput(ExtractorInput input) {
        this.input = input;
    }

    public ProcessStatusListener getListener() {
        return listener;
    }

    public void setListener(ProcessStatusListener listener) {
        this.listener = listener;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isCreateReport() {
        return createReport;
    }

    public void setCreateReport(boolean createReport) {
        this.createReport = createReport;
    }
}
