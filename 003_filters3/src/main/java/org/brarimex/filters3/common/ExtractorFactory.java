/*
 * Resolves a format name to the extractor and codec classes that handle it, and builds instances
 * of them by reflection. Three static tables, filled once when the class loads and only read
 * afterwards, hold the mappings: extension to format name, format name to extractor class name,
 * and format name to codec class name. Lookups chain: getDatatypeByExtension gives a format name,
 * which the other lookups and both create methods take. Every instance shares the same tables, so
 * the factory keeps no state of its own.
 */
package org.brarimex.filters3.common;

import java.util.HashMap;
import java.util.logging.Logger;

import org.brarimex.filters3.extractor.css.StyleExtractor;
import org.brarimex.filters3.extractor.htmlplus.ASPExtractor;
import org.brarimex.filters3.extractor.htmlplus.JSPExtractor;
import org.brarimex.filters3.extractor.javaprop.HtmlExtractor;
import org.brarimex.filters3.extractor.javaprop.MsgExtractor;
import org.brarimex.filters3.extractor.javaprop.TextExtractor;
import org.brarimex.filters3.json.filter2.JSONFilter;
import org.brarimex.foundation3.codec.Codec;
import org.brarimex.foundation3.codec.CssCodec;
import org.brarimex.foundation3.codec.HtmlCodec;
import org.brarimex.foundation3.codec.JavaMessageFormatCodec;
import org.brarimex.foundation3.codec.JavaPropertiesCodec;
import org.brarimex.foundation3.codec.JavaPropertiesTextCodec;
import org.brarimex.foundation3.codec.JavaUnicodeCodec;
import org.brarimex.foundation3.codec.JavascriptCodec;
import org.brarimex.foundation3.codec.PlainTextCodec;
import org.brarimex.foundation3.codec.VisualBasicCodec;
import org.brarimex.foundation3.codec.XmlCodec;

public class ExtractorFactory {
    private static Logger LOGGER = Logger.getLogger(ExtractorFactory.class
      .getName());

    /**
     * Extension keys are lower-case with no leading dot, and HashMap lookup is case-sensitive:
     * getDatatypeByExtension("html") gives "html", while ".html" or "HTML" give null.
     */
    private static HashMap<String, String> extensions = null;
    private static HashMap<String, String> extractors = null;
    private static HashMap<String, String> codecs = null;

    static {
        extensions = new HashMap<String, String>();
        extensions.put("asp", DatatypeNames.FORMAT_ASP);
        extensions.put("css", DatatypeNames.FORMAT_CSS);
        // Several extensions share one format: dcr, dita and xml all resolve to xml, and dhtml,
        // htm, html and jhtml all resolve to html rather than to a format of their own.
        extensions.put("dcr", DatatypeNames.FORMAT_XML);
        extensions.put("dhtml", DatatypeNames.FORMAT_HTML);
        extensions.put("dita", DatatypeNames.FORMAT_XML);
        extensions.put("htm", DatatypeNames.FORMAT_HTML);
        extensions.put("html", DatatypeNames.FORMAT_HTML);
        extensions.put("java", DatatypeNames.FORMAT_JAVA);
        extensions.put("jhtml", DatatypeNames.FORMAT_HTML);
        extensions.put("js", DatatypeNames.FORMAT_JAVASCRIPT);
        extensions.put("json", DatatypeNames.FORMAT_JSON);
        extensions.put("json2", DatatypeNames.FORMAT_JSON_2);
        extensions.put("jsp", DatatypeNames.FORMAT_JSP);
        // Compound keys such as html-properties are matched as whole strings, so only that exact
        // text resolves to the javaprop variant.
        extensions.put("properties", DatatypeNames.FORMAT_JAVAPROP);
        extensions.put("html-properties", DatatypeNames.FORMAT_JAVAPROP_HTML);
        extensions.put("msg-properties", DatatypeNames.FORMAT_JAVAPROP_MSG);
        extensions.put("txt-properties", DatatypeNames.FORMAT_JAVAPROP_TEXT);
        extensions.put("gen-properties", DatatypeNames.FORMAT_GENERIC_PROPERTIES);
        extensions.put("text", DatatypeNames.FORMAT_PLAINTEXT);
        extensions.put("txt", DatatypeNames.FORMAT_PLAINTEXT);
        extensions.put("vb", DatatypeNames.FORMAT_VBSCRIPT);
        extensions.put("vbs", DatatypeNames.FORMAT_VBSCRIPT);
        extensions.put("xml", DatatypeNames.FORMAT_XML);
    }

    static {
        // Every format given an extractor here is also given a codec, so getDecoderClass is
        // non-null for exactly the formats that isKnownDatatype accepts.
        extractors = new HashMap<String, String>();
        codecs = new HashMap<String, String>();

        // Each format is registered as a pair of puts; adding a format needs both, or createCodec
        // fails for it.
        extractors.put(DatatypeNames.FORMAT_ASP, ASPExtractor.class.getName());
        codecs.put(DatatypeNames.FORMAT_ASP, HtmlCodec.class.getName());

        extractors.put(DatatypeNames.FORMAT_JSP, JSPExtractor.class.getName());
        codecs.put(DatatypeNames.FORMAT_JSP, HtmlCodec.class.getName());

        // Several formats use a class simply named Extractor from different packages, so only the
        // fully qualified name tells them apart.
        extractors.put(DatatypeNames.FORMAT_CSS,
                       org.brarimex.filters3.extractor.css.Extractor.class
                               .getName());
        codecs.put(DatatypeNames.FORMAT_CSS, CssCodec.class.getName());

        extractors.put(DatatypeNames.FORMAT_CSS_STYLE,
                       StyleExtractor.class.getName());
        codecs.put(DatatypeNames.FORMAT_CSS_STYLE, CssCodec.class.getName());

        extractors.put(DatatypeNames.FORMAT_FHTML,
                       org.brarimex.filters3.extractor.htmllexer.Extractor.class
                               .getName());
        codecs.put(DatatypeNames.FORMAT_FHTML, HtmlCodec.class.getName());
        
        // General properties file extractor
        extractors.put(DatatypeNames.FORMAT_GENERIC_PROPERTIES,
                       org.brarimex.filters3.extractor.properties.Extractor.class
                               .getName());
        // Generic properties use JavaUnicodeCodec, while the javaprop family uses
        // JavaPropertiesCodec, JavaMessageFormatCodec or JavaPropertiesTextCodec, depending on the
        // variant.
        codecs.put(DatatypeNames.FORMAT_GENERIC_PROPERTIES,
                   JavaUnicodeCodec.class.getName());

        extractors.put(DatatypeNames.FORMAT_HTML,
                       org.brarimex.filters3.extractor.html.Extractor.class
                               .getName());
        codecs.put(DatatypeNames.FORMAT_HTML, HtmlCodec.class.getName());

        extractors.put(DatatypeNames.FORMAT_HTML_PLUS,
                       org.brarimex.filters3.extractor.htmlplus.Extractor.class
                               .getName());
        codecs.put(DatatypeNames.FORMAT_HTML_PLUS, HtmlCodec.class.getName());

        // idml reuses the regular-expression extractor and, like regexp, pairs it with XmlCodec.
        extractors.put(DatatypeNames.FORMAT_IDML,
                       org.brarimex.filters3.extractor.regexp.Extractor.class
                       .getName());
        codecs.put(DatatypeNames.FORMAT_IDML, XmlCodec.class.getName());
        
        extractors.put(DatatypeNames.FORMAT_JAVA,
                       org.brarimex.filters3.extractor.java.Extractor.class
                               .getName());
        // Java source shares JavascriptCodec with javascript, json and json2.
        codecs.put(DatatypeNames.FORMAT_JAVA, JavascriptCodec.class.getName());

        // java properties file extractor
        extractors.put(DatatypeNames.FORMAT_JAVAPROP,
                       org.brarimex.filters3.extractor.javaprop.Extractor.class
                               .getName());
        codecs.put(DatatypeNames.FORMAT_JAVAPROP,
                   JavaPropertiesCodec.class.getName());

        // html Java properties file extractor
        extractors.put(DatatypeNames.FORMAT_JAVAPROP_HTML,
                       HtmlExtractor.class.getName());
        codecs.put(DatatypeNames.FORMAT_JAVAPROP_HTML,
                   JavaPropertiesCodec.class.getName());

        // msg Java properties file extractor
        extractors.put(DatatypeNames.FORMAT_JAVAPROP_MSG,
                       MsgExtractor.class.getName());
        codecs.put(DatatypeNames.FORMAT_JAVAPROP_MSG,
                   JavaMessageFormatCodec.class.getName());

        // text Java properties file extractor
        extractors.put(DatatypeNames.FORMAT_JAVAPROP_TEXT,
                       TextExtractor.class.getName());
        codecs.put(DatatypeNames.FORMAT_JAVAPROP_TEXT,
                   JavaPropertiesTextCodec.class.getName());

        extractors.put(DatatypeNames.FORMAT_JAVASCRIPT,
                       org.brarimex.filters3.extractor.javascript.Extractor.class
                               .getName());
        codecs.put(DatatypeNames.FORMAT_JAVASCRIPT,
                   JavascriptCodec.class.getName());

        extractors.put(DatatypeNames.FORMAT_JSON,
                org.brarimex.filters3.extractor.json.Extractor.class.getName());
        codecs.put(DatatypeNames.FORMAT_JSON, JavascriptCodec.class.getName());

        // json2 maps to JSONFilter from a separate package; createExtractor casts it to Extractor,
        // so it must implement that interface or creation fails.
        extractors.put(DatatypeNames.FORMAT_JSON_2, JSONFilter.class.getName());
        codecs.put(DatatypeNames.FORMAT_JSON_2, JavascriptCodec.class.getName());

        extractors.put(DatatypeNames.FORMAT_PLAINTEXT,
                       org.brarimex.filters3.extractor.plaintext.Extractor.class
                               .getName());
        codecs.put(DatatypeNames.FORMAT_PLAINTEXT,
                   PlainTextCodec.class.getName());

        extractors.put(DatatypeNames.FORMAT_REGEXP,
                org.brarimex.filters3.extractor.regexp.Extractor.class.getName());
        codecs.put(DatatypeNames.FORMAT_REGEXP, XmlCodec.class.getName());

        extractors.put(DatatypeNames.FORMAT_VBSCRIPT,
                       org.brarimex.filters3.extractor.vbscript.Extractor.class
                               .getName());
        codecs.put(DatatypeNames.FORMAT_VBSCRIPT,
                   VisualBasicCodec.class.getName());

        extractors.put(DatatypeNames.FORMAT_XML,
                       org.brarimex.filters3.extractor.xml2.Extractor.class
                               .getName());
        codecs.put(DatatypeNames.FORMAT_XML, XmlCodec.class.getName());
    }

    /**
     * @return the codec class name for the datatype, or null if unknown
     */
    public String getDecoderClass(String datatype) {
        return codecs.get(datatype);
    }

    /**
     * @return the extractor class name for the datatype, or null if unknown
     */
    public String getExtractorClass(String datatype) {
        return extractors.get(datatype);
    }

    /**
     * Only the extractor table is consulted, so a format can be known here and still have no
     * extension mapped to it, as with fhtml, html-plus or css-styles.
     */
    public boolean isKnownDatatype(String datatype) {
        return extractors.containsKey(datatype);
    }

    public String getDatatypeByExtension(String extension) {
        return extensions.get(extension);
    }

    /**
     * Instantiates the registered class by reflection through its public no-argument constructor
     * and hands it this factory before returning it. An unknown datatype gives a null class name,
     * so Class.forName throws NullPointerException. That, and any other Throwable including
     * class-loading errors, is rethrown as a RuntimeException naming the datatype and the class.
     */
    public Extractor createExtractor(String datatype) {
        String clazz = getExtractorClass(datatype);
        try {
            Extractor result = 
              (Extractor)Class.forName(clazz).newInstance();
            result.setFactory(this);
            return result;
        } catch (Throwable ex) {
            throw new RuntimeException("extractor for `" + datatype +
                "' cannot be instantiated (" + clazz + ")", ex);
        }
    }

    /**
     * Uses the same lookup and error wrapping as createExtractor, but the codec is given no
     * reference to the factory.
     */
    public Codec createCodec(String datatype) {
        String clazz = getDecoderClass(datatype);
        try {
            return (Codec)Class.forName(clazz).newInstance();
        } catch (Throwable ex) {
            throw new RuntimeException("codec for `" + datatype +
                "' cannot be instantiated (" + clazz + ")", ex);
        }
    }
}
