package org.brarimex.foundation3.xliff;

import java.util.Locale;

/**
 * The datatype values XLIFF 1.2 defines for the file and group elements. Any other datatype must
 * carry the "x-" prefix, which {@link #normalizeDatatype(String)} adds.
 */
public enum XliffDatatypeEnum {
  ASP("asp"), C("c"), CDF("cdf"), CFM("cfm"), CPP("cpp"), CSHARP("csharp"), CSTRING("cstring"),
  CSV("csv"), DATABASE("database"), DOCUMENTFOOTER("documentfooter"), DOCUMENTHEADER("documentheader"),
  FILEDIALOG("filedialog"), FORM("form"), HTML("html"), HTMLBODY("htmlbody"), INI("ini"),
  INTERLEAF("interleaf"), JAVACLASS("javaclass"), JAVAPROPERTYRESOURCEBUNDLE("javapropertyresourcebundle"),
  JAVALISTRESOURCEBUNDLE("javalistresourcebundle"), JAVASCRIPT("javascript"), JSCRIPT("jscript"),
  LAYOUT("layout"), LISP("lisp"), MARGIN("margin"), MENUFILE("menufile"), MESSAGEFILE("messagefile"),
  MIF("mif"), MIMETYPE("mimetype"), MO("mo"), MSGLIB("msglib"), PAGEFOOTER("pagefooter"),
  PAGEHEADER("pageheader"), PARAMETERS("parameters"), PASCAL("pascal"), PHP("php"),
  PLAINTEXT("plaintext"), PO("po"), REPORT("report"), RESOURCES("resources"), RESX("resx"),
  RTF("rtf"), SGML("sgml"), SGMLDTD("sgmldtd"), SVG("svg"), VBSCRIPT("vbscript"),
  WARNING("warning"), WINRES("winres"), XHTML("xhtml"), XML("xml"), XMLDTD("xmldtd"), XSL("xsl"),
  XUL("xul");

  /**
   * Values with this prefix count as user-defined and pass through unchanged.
   */
  private static final String USER_PREFIX = "x-";

  private final String datatype;

  XliffDatatypeEnum(String datatype) {
    this.datatype = datatype;
  }

  /**
   * Returns the datatype as XLIFF 1.2 accepts it: a predefined value is kept (lower-cased), any
   * other gets the "x-" prefix unless it has one, so "srt" gives "x-srt". Null stays null.
   */
  public static String normalizeDatatype(String datatype) {
    if (datatype == null) {
      return null;
    }
    // trim plus Locale.ROOT keeps case folding independent of the default locale. A Turkish
    // default locale would otherwise change "I".
    String lower = datatype.trim().toLowerCase(Locale.ROOT);
    // The prefix is tested after lower-casing, so "X-Srt" gives "x-srt" and is never prefixed
    // twice.
    if (lower.startsWith(USER_PREFIX)) {
      return lower;
    }
    // Only exact, lower-cased matches count. "HTML " becomes "html", while "htm" becomes "x-htm".
    for (XliffDatatypeEnum e : values()) {
      if (e.datatype.equals(lower)) {
        return lower;
      }
    }
    return USER_PREFIX + lower;
  }
}
