/*
 * Fixed format names that serve as datatype keys in ExtractorFactory's extension, extractor and
 * codec tables; several extensions map onto one name, and lookups use these exact strings.
 */
package org.brarimex.filters3.common;

/**
 * <p>A list of String constants for possible filter format names. 
 */
public interface DatatypeNames {
   public final static String FORMAT_PLAINTEXT = "plaintext";
   public final static String FORMAT_HTML = "html";
   public final static String FORMAT_HTML_PLUS = "html-plus";
   public final static String FORMAT_FHTML = "fhtml";
   public final static String FORMAT_JHTML = "jhtml";
   public final static String FORMAT_JAVASCRIPT = "javascript";
   public final static String FORMAT_JSON = "json";
   public final static String FORMAT_JSON_2 = "json2";
   public final static String FORMAT_JAVA = "java";
   public final static String FORMAT_CSS = "css";
   public final static String FORMAT_CSS_STYLE = "css-styles";
   public final static String FORMAT_XML = "xml";
   public final static String FORMAT_VBSCRIPT = "vbscript";
   public final static String FORMAT_ASP = "asp";
   public final static String FORMAT_JSP = "jsp";
   public final static String FORMAT_WIKI = "wiki";
   /**
    * ExtractorFactory registers no extractor for cfm, cfscript, wiki or jhtml, so isKnownDatatype
    * returns false for these names.
    */
   public final static String FORMAT_CF = "cfm";
   public final static String FORMAT_CFSCRIPT = "cfscript";
   public final static String FORMAT_IDML = "idml";
   // Properties file formats
   public final static String FORMAT_JAVAPROP = "javaprop";
   public final static String FORMAT_JAVAPROP_MSG = "javaprop-msg";
   public final static String FORMAT_JAVAPROP_HTML = "javaprop-html";
   public final static String FORMAT_JAVAPROP_TEXT = "javaprop-text";
   public final static String FORMAT_GENERIC_PROPERTIES = "generic-prop";
   // Regular expression extractor
   public final static String FORMAT_REGEXP = "regexp";
}
