/*
 * Checks an XML input against max-len rules and reports problems to an optional listener. verify
 * loads the rules, parses the input from bytes, a file or a string, and hands each element matched
 * by a rule's XPath to a MaxLenCheckElementHandler. When a rule marks an element as holding XML,
 * its text is parsed as a separate document and the whole rule set is applied to it recursively. A
 * rules error gives false and an unparsable input gives true. The overall result is the AND of
 * every element check.
 */
package org.brarimex.filters3.validator.maxlen;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.filters3.common.ExtractorInput;
import org.brarimex.filters3.extractor.regexp.MaxLenRules;
import org.brarimex.filters3.extractor.regexp.ValidationRule;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.xml.XmlParser;
import org.xml.sax.InputSource;

/**
 * Max-len verifier: verifies that the content of the elements selected
 * by the max-len rules respects the configured length limits.
 * Problems are reported through the listener.
 * 
 * Elements whose rule marks them as containing XML are parsed and
 * verified recursively.
 */
public class MaxLenVerifier {

    private static final String s_defaultTargetEncoding = "UTF8";
    
    private ExtractorInput input;
    private ProcessStatusListener listener;

    /**
     * Created on the first verify call and reused afterwards; locale and encodings are copied into
     * it only at creation, and its failure numbering continues across verify calls.
     */
    private MaxLenCheckElementHandler handler;

    // target locale, set by the user
    private String targetLocale;

    // defaults, may be overridden by user
    private String targetEncodingJava = "UTF8";
    /**
     * Both encoding fields are always set together by setTargetEncoding: the Java name drives byte
     * counting, the IANA name appears in messages.
     */
    private String targetEncodingIana = "UTF8";
    
    private boolean debug = false;

    
    /**
     * Create a new verifier given the input to verify.
     * Listener and debug can be set later.
     */
    public MaxLenVerifier(ExtractorInput input, String targetLocale, String targetEncoding) {
        setInput(input);
        setTargetLocale(targetLocale);
        setTargetEncoding(targetEncoding);
    }
    
    /**
     * Perform verification.
     * @return true if passes, false if fails.
     */
    public boolean verify() {
        
        // Rules are reloaded on every verify call; any load error ends the call with false.
        MaxLenRules rules = new MaxLenRules();
        try {
            rules.loadRules(input.getRules());
        } catch (Throwable ex) {
            speak("Rules file error: " + ex.getMessage());
            return false;
        }
        
        Document document;
        try {
            InputSource inputSource = getInputSource(input);
            document = XmlParser.parseInputSource(inputSource);
        } catch (Throwable ex) {
            speak("Input file is not valid XML: " + ex.getMessage());
            // Any failure to build the input source or parse it, including a missing file or no
            // input at all, reaches this branch and passes.
            return true;      // if input not xml then treat as success
        }

        
        if (handler == null) {
            handler = new MaxLenCheckElementHandler();
            handler.setTargetLocale(targetLocale);
            handler.setTargetEncoding(targetEncodingJava);
            handler.setTargetEncodingIana(targetEncodingIana);
        }
        
        // Refreshed on every call so a listener set after the handler was created still receives
        // reports.
        handler.setListener(listener);

        boolean result = false;
        try {
            // Unexpected exceptions, such as an unsupported target encoding from the handler, are
            // reported and turn the result into false.
            result = verify(document, rules);
        } catch (Throwable ex) {
            ex.printStackTrace();
            speak("Unexpected error validating rules: " + ex.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * @return true if passes, false if failed.
     */
    private boolean verify(Document document, MaxLenRules rules) {
        Element root = document.getRootElement();
        return verifyElement(root, rules);
    }

    /**
     * Applies every rule to the given root, which is either the input's root or the root of a
     * parsed embedded fragment.
     */
    private boolean verifyElement(Element root, MaxLenRules rules) {
        boolean result = true;

        List<ValidationRule> xpathRules = rules.getMaxLenRules();
        for (ValidationRule rule : xpathRules) {
            String xpath = rule.getXpath();
            if (debug) {
                System.err.println("Checking " + xpath);
            }
            List<Node> nodes = root.selectNodes(xpath);
            if (debug) {
                System.err.println("Matched " + nodes.size() + " nodes");
            }
            for(Node node : nodes) {
                // Non-element matches only produce a warning and leave the result unchanged.
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    speak("Warning: XPath did not select an element node: " + xpath);
                } else {
                    Element element = (Element) node;
                    if (rule.isContainsXml()) {
                        // The trimmed text is parsed as a standalone document and checked with all
                        // rules, including this one, so fragments nested inside fragments are
                        // handled too.
                        String xml = element.getText().trim();
                        try {
                            Document doc = XmlParser.parseXml(xml); 
                            // Non-short-circuit &= keeps checking after a failure, so every
                            // too-long element gets its own report.
                            result &= verify(doc, rules);
                        } catch (Throwable ex) {
                            speak("Embedded XML Fragment could not be parsed: " + ex.getMessage());
                            result = false;
                        }
                    } else {
                        result &= handler.handle(element, rule);
                    }
                }
            }
        }
        return result;
    }
    
    private InputSource getInputSource(ExtractorInput input) {
        // The first non-null source wins: bytes, then file, then string.
        if (input.getInputBytes() != null) {
            return new InputSource(new ByteArrayInputStream(input.getInputBytes()));
        }
        if (input.getInputFile() != null) {
            try {
                return new InputSource(new FileInputStream(input.getInputFile()));
            }
            catch (IOException ex) {
                throw new RuntimeException("invalid source url " + input.getInputFile(), ex);
            }
        }
        if (input.getInputString() != null) {
            return new InputSource(new StringReader(input.getInputString()));
        }
        throw new RuntimeException("no input source");
    }

    private void speak(String message) {
        if (listener != null) {
            try {
                listener.listen(0, 0, message);
            }
            catch (Throwable ex) { /* nop */ }
        }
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

    public String getTargetLocale() {
        return targetLocale;
    }

    public void setTargetLocale(String targetLocale) {
        this.targetLocale = targetLocale;
    }

    public String getTargetEncoding() {
        return targetEncodingJava;
    }

    /** Iana encoding name is ascii, for example "UTF-8" */
    public void setTargetEncoding(String ianaEncoding) {
        // A null or empty name sets both fields to "UTF8".
        if (StringUtils.isEmpty(ianaEncoding)) {
            this.targetEncodingIana = "UTF8";
            this.targetEncodingJava = "UTF8";
        }
        else {
            this.targetEncodingIana = ianaEncoding;
            this.targetEncodingJava = CodesetMapper.getJavaEncoding(ianaEncoding);
        }
    }
}
