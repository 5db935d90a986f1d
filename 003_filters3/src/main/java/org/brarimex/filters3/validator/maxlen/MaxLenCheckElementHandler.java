/*
 * Decides whether one element's content fits the length limits of a ValidationRule and reports
 * each failure to the optional listener. The text to measure is picked by the rule's
 * interpretation and cleaned of markup if needed. It is then checked against three limits in turn:
 * an integer read from a named attribute of the element, a character limit, and a byte limit in
 * the target encoding. The last two are looked up by locale type "FE" or "FIGS", derived from the
 * target locale. Target locale, encodings and listener are set by the caller before handle runs;
 * the failure counter persists across calls.
 */
package org.brarimex.filters3.validator.maxlen;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.filters3.extractor.regexp.ValidationRule;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codec.HtmlCodec;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * MaxLenCheckElementHandler does the actual max len checks on each element.
 * It is called by MaxLenVerifier, which extracts an element and invokes handle().
 */
class MaxLenCheckElementHandler {

    /**
     * Separates the one-line summary of each report from the element's XML that follows it.
     */
    private static transient String EOL = System.getProperty("line.separator");
    
    /**
     * Counts only failed elements, across every handle call on this instance, so reports are
     * numbered #1, #2 and so on in the order found.
     */
    private int elementCount = 0;

    private String targetLocale;
    /**
     * Java encoding name used for byte counting; the IANA name below appears only in report text.
     */
    private String targetEncoding = "UTF8";
    private String targetEncodingIana = "UTF8";

    private ProcessStatusListener listener;   // listener can notify of messages. Can be null.
    
    /**
     * Validates content of element 'element' against max-len constraints
     * from the 'rule'.
     * 
     * @return true if validates, false if fails.
     */
    public boolean handle(Element element, ValidationRule rule) {
        String interpretation = rule.getInterpretation();
        String maxlenAttrName = rule.getMaxlenAttr();
        Map<String,Integer> charLens = rule.getCharMaxlens();
        Map<String,Integer> byteLens = rule.getByteMaxlens();
        boolean verbatimCdata = rule.isVerbatimCdata();
        
        // Rule limit maps are keyed by this value, so a Far East target locale reads
        // charLens.get("FE") and any other reads "FIGS".
        String localeType = getLocaleType(targetLocale);
        
        // Returns early only when there is neither an attribute name nor a character or byte limit
        // for this locale type.
        if (StringUtils.isBlank(maxlenAttrName) 
          && ! charLens.containsKey(localeType) 
          && ! byteLens.containsKey(localeType) ) {
            // no validation goals, return now!
            return true;
        }
        
        // Extract the text to count length of.
        //
        String text = null;
        // The verbatim CDATA case wins over the interpretation, but only when the element holds
        // exactly one content node and that node is CDATA; its text is measured unchanged.
        if (verbatimCdata                                                
          && element.content().size()==1                                  
          && element.content().get(0).getNodeType()==Node.CDATA_SECTION_NODE ) {  
                text = element.content().get(0).getText();
        } else if ("xml".equals(interpretation)) {
                text = XmlUtils.getInnerXml(element);
        } else if ("text".equals(interpretation)) {
                text = element.getText();
        } else if ("html-included".equals(interpretation)) {
                // Included HTML is measured after its tags are stripped, entities decoded and
                // whitespace normalized.
                text = interpretIncludedHtml(XmlUtils.getInnerXml(element));
        } else if ("html-embedded".equals(interpretation)) {
                // Embedded HTML first has its XML entities decoded, so escaped markup turns into
                // real tags that the included-HTML path then strips.
                text = interpretEmbeddedHtml(XmlUtils.getInnerXml(element));
        }

        // Yields -1 when no attribute name is configured or the value is missing or not an
        // integer; a value of 0 or below also falls through to the locale limits.
        int maxlen = getMaxlenFromElement(element, maxlenAttrName);

        if (maxlen > 0) {
            // a max len taken from the element's attribute takes precedence
            // and has no locale/encoding considerations.
            int toolongBy = text.length() - maxlen;
            // For maxlen 10 and 13 characters, toolongBy is 3 and the report reads "(13, max=10,
            // ...)"; this path prints the full element XML, the locale paths abbreviate it to 80
            // characters.
            if (toolongBy > 0) {
                elementCount++;
                speak(rule.getXpath() + " #" + elementCount
                    + ": content too long by " + toolongBy + " characters"
                    + " (" + (maxlen + toolongBy) + ", max=" + maxlen 
                    + ", locale=" + targetLocale + ")"
                    + EOL + element.asXML() );
                return false;
            }
            return true;
        }
        
        // The character check runs before the byte check and returns on failure, so one handle
        // call reports an element at most once.
        if ( charLens.containsKey(localeType) ) {
            maxlen = charLens.get(localeType).intValue();
            int toolongBy = text.length() - maxlen;
            if (toolongBy > 0) {
                elementCount++;
                speak(rule.getXpath() + " #" + elementCount
                    + ": content too long by " + toolongBy + " characters"
                    + " (" + (maxlen + toolongBy) + ", max=" + maxlen 
                    + ", locale=" + targetLocale + ")"
                    + EOL + StringUtils.abbreviate(element.asXML(), 80) );
                return false;
            }
        }

        if ( byteLens.containsKey(localeType) ) {
            maxlen = byteLens.get(localeType).intValue();
            // With a limit of 20 bytes and text that encodes to 24 bytes, this returns 4 and the
            // report shows "(24, max=20 ...)".
            int toolongBy = targetBytesTooLong(text, maxlen, targetEncoding);
            if (toolongBy > 0) {
                elementCount++;
                speak(rule.getXpath() + " #" + elementCount
                    + ": content too long by " + toolongBy + " bytes"
                    + " (" + (maxlen + toolongBy) + ", max=" + maxlen 
                    + ", locale=" + targetLocale + " encoding=" + targetEncodingIana + ")"
                    + EOL + StringUtils.abbreviate(element.asXML(), 80) );
                return false;
            }
        }
        
        return true;
    }

    private String getLocaleType(String locale) {
        return Locale.makeLocale(locale).isFarEast() ? "FE" : "FIGS";
    }

    private String interpretEmbeddedHtml(String html) {
        return interpretIncludedHtml(
            XmlUtils.decodeXmlEntities(html)
        );
    }

	private String interpretIncludedHtml(String html) {
        // Decode and strip HTML codes before measuring
        HtmlCodec codec = new HtmlCodec();
        
        // remove any tags
        html = html.replaceAll("<[^>]+?>", "");
        
        // Deal with entities etc.
        html = codec.decode(html);

        // Normalize whitespace prior to measuring
        html = Text.normalizeWhiteSpaces(html).trim();
        return html;
	}

    private int targetBytesTooLong(String text, int maxlen, String encoding) {
        // Both spellings of UTF-8 are counted with Text.getUTF8Len instead of encoding to a byte
        // array; any other name goes through String.getBytes.
        if ("utf8".equalsIgnoreCase(encoding) || "utf-8".equalsIgnoreCase(encoding)) {
            int len = Text.getUTF8Len(text);
            return len - maxlen;
        }
        try {
            byte[] bytes = text.getBytes(encoding);
            int byteCount = bytes.length;
            return byteCount - maxlen;
        }
        catch (UnsupportedEncodingException ex) {
            // An encoding name the JVM does not support aborts handle with an unchecked exception,
            // which MaxLenVerifier.verify catches and reports as a failure.
            throw new RuntimeException(ex);
        }
    }

    private int getMaxlenFromElement(Element element, String maxlenAttrName) {
        if (StringUtils.isBlank(maxlenAttrName)) {
            return -1;  
        }
        String value = element.attributeValue(maxlenAttrName);
        try {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException ex) {
            // Integer.parseInt(null) also throws NumberFormatException, so a missing attribute
            // lands here and yields -1.
            return -1;
        }
    }

    private void speak(String message) {
        if (listener != null) {
            try {
                // Exceptions from the listener are swallowed so reporting can never change a
                // check's result.
                listener.listen(0, 0, message);
            }
            catch (Throwable ex) { /* nop */ }
        }
    }

    public String getTargetLocale() {
        return targetLocale;
    }

    public void setTargetLocale(String targetLocale) {
        this.targetLocale = targetLocale;
    }

    public void setTargetEncoding(String targetEncoding) {
        this.targetEncoding = targetEncoding;
    }
    public void setTargetEncodingIana(String targetEncoding) {
        this.targetEncodingIana = targetEncoding;
    }

    public void setListener(ProcessStatusListener listener) {
        this.listener = listener;
    }
}
