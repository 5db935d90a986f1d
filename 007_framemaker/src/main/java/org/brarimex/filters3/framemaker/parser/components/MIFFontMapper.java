/*
 * Rewrites the font-related lines of a MIF document so they use fonts for a target locale. The
 * constructor first fills a locale-to-encoding table and a locale-to-language table. It then reads
 * a properties XML of locale keys mapped to "family, name" pairs, and builds one MIFFont per key
 * using those two tables. Callers then feed lines one at a time to processFonts. When replacement
 * is on and a font exists for the target locale, it swaps in platform name, family, encoding and
 * language values, and replaces a combined-font catalog line with a generated catalog. Once that
 * catalog has been written, the combinedFont flag makes every later family line also get a
 * combined-font reference.
 */
package org.brarimex.filters3.framemaker.parser.components;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFFont;
import org.brarimex.filters3.framemaker.util.MIFConstants;
import org.brarimex.filters3.framemaker.util.MIFUtil;
import org.brarimex.foundation.locale.Locale;

public class MIFFontMapper implements MIFConstants {

  /**
   * Keyed by locale codes exactly as they appear in the mapping file. It is filled once in the
   * constructor, and getFontMap hands out this same live map.
   */
  private Map<String, MIFFont> fontMap = new HashMap<String, MIFFont>();

  private Map<String, String> fontEncodingMap = new HashMap<String, String>();

  /**
   * Language names keyed by locale code. getFontLanguage looks here by exact key first, then by
   * CJK prefix, then by base language.
   */
  private Map<String, String> fontLangaugeMap = new HashMap<String, String>();

  private Locale targetLocale;

  /**
   * Set by processFonts on the first catalog line it rewrites and never cleared, so it affects
   * every FFamily line this instance processes afterwards.
   */
  private boolean combinedFont = false;

  private boolean replaceFont = false;

  public MIFFontMapper(Locale targetLocale, final boolean replaceFont,
      final String fontMappingFile) {
    this.targetLocale = targetLocale;
    this.replaceFont = replaceFont;

    // The two fixed tables must be filled before loadFontMap runs, because it calls
    // getFontLanguage and getFontEncoding for each entry and those read the tables.
    loadFontEncodingMap();
    loadFontLanguagesMap();
    loadFontMap(fontMappingFile);
  }

  public Map<String, MIFFont> getFontMap() {
    return fontMap;
  }

  public Map<String, String> getFontEncodingMap() {
    return fontEncodingMap;
  }

  public Map<String, String> getFontLanguageMap() {
    return fontLangaugeMap;
  }


  /**
   * zh-TW has its own key so it gets Big5 rather than the zh encoding, since getFontEncoding
   * checks the exact key before any prefix match.
   */
  private void loadFontEncodingMap() {
    fontEncodingMap.put("zh", "GB2312-80.EUC"); // SC
    fontEncodingMap.put("zh-TW", "Big5"); // TC
    fontEncodingMap.put("ja", "JISX0208.ShiftJIS"); // JA
    fontEncodingMap.put("ko", "KSC5601-1992"); // KO
    fontEncodingMap.put("he", "UTF-8"); // HE
    fontEncodingMap.put("he-IL", "UTF-8"); // HE
    fontEncodingMap.put("ar", "UTF-8"); // AR
  }

  /**
   * Builds the text that replaces a catalog line: base family and encoding come from the target
   * locale's font, and the western family from the entry under Locale.ENGLISH's code. getMIFFont
   * must be non-null, which processFonts checks. fontMap must also hold an English entry,
   * otherwise englishFont is null and the call throws. The catalog name must match the
   * FCombinedFontName text that processFonts appends.
   */
  private String createCombinedFontCatalog() {
    MIFFont font = getMIFFont();
    MIFFont englishFont = fontMap.get(Locale.ENGLISH.getCode());
    StringBuilder sb = new StringBuilder();
    sb.append("<CombinedFontCatalog" + NL);
    sb.append(" <CombinedFontDefn " + NL);
    sb.append("  <CombinedFontName `WordfastCombinedFont'>" + NL);
    sb.append("   <CombinedFontBaseFamily `" + font.getFontFamily() + "'>" + NL);
    sb.append("   <CombinedFontWesternFamily `"+ englishFont.getFontFamily() +"'>" + NL);
    sb.append("   <CombinedFontWesternSize 100.0%>" + NL);
    sb.append("   <CombinedFontWesternShift 0.0%>" + NL);
    sb.append("   <CombinedFontBaseEncoding `" + font.getFontEncoding() + "'>" + NL);
    sb.append("   <CombinedFontAllowBaseFamilyBoldedAndObliqued Yes>" + NL);
    // No NL follows the closing comment; the caller emits this string in place of the original
    // single line.
    sb.append(" > # end of CombinedFontDefn");

    return sb.toString();
  }

  private void loadFontMap(final String fontMappingFile) {

    // Get locale specific font to replace in MIF
    InputStream is = null;
    try {
      // With no path given, the bundled classpath resource is read; otherwise the named file is
      // opened.
      if (fontMappingFile == null) {
        is =
            MIFFontMapper.class.getClassLoader().getResourceAsStream(
                "properties/mif/fontmapping3.xml");
      } else {
        is = new FileInputStream(fontMappingFile);
      }

      Properties fontMappings = new Properties();
      // loadFromXML expects the Java properties XML format. Any read or format error is rethrown
      // as a RuntimeException, so construction fails. That includes a value with no comma, which
      // makes fontArr[1] throw.
      fontMappings.loadFromXML(is);

      // Iterate of Map entries
      Set<Map.Entry<Object, Object>> set = fontMappings.entrySet();
      Iterator<Map.Entry<Object, Object>> iter = set.iterator();

      while (iter.hasNext()) {
        Map.Entry<Object, Object> entry = iter.next();

        // Get locale code and font family, name for that locale
        String key = entry.getKey().toString();
        String fontValue = entry.getValue().toString();

        // Example: the value "Family A, Name A" gives family "Family A" and name "Name A" after
        // trimming. Text after a second comma is ignored.
        String[] fontArr = fontValue.split(",");
        String fontFamily = fontArr[0].trim();
        String fontName = fontArr[1].trim();
        String fontLanguage = getFontLanguage(key);
        String fontEncoding = getFontEncoding(key);

        MIFFont mifFont = new MIFFont();
        mifFont.setFontFamily(fontFamily);
        mifFont.setFontName(fontName);
        mifFont.setFontLanguage(fontLanguage);
        mifFont.setFontEncoding(fontEncoding);

        fontMap.put(key, mifFont);
      }

    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      if (is != null) {
        IOUtils.closeQuietly(is);
      }
    }
  }

  /**
   * The exact key wins. Otherwise, a locale that MIFUtil does not report as non-CJK is matched by
   * its zh, ja or ko prefix to the base entry, so a key "ja-JP" absent from the table gets
   * JISX0208.ShiftJIS. Every other locale gets FrameRoman.
   */
  private String getFontEncoding(String localeKey) {
    String fontEncoding;

    if (fontEncodingMap.containsKey(localeKey)) {
      fontEncoding = fontEncodingMap.get(localeKey);
    } else {
      Locale locale = Locale.makeLocale(localeKey);
      if (!MIFUtil.isNonCJKLocale(locale)) {
        if (locale.getCode().toLowerCase(java.util.Locale.ROOT)
            .startsWith("zh")) {
          fontEncoding = fontEncodingMap.get("zh");
        } else if (locale.getCode().toLowerCase(java.util.Locale.ROOT)
            .startsWith("ja")) {
          fontEncoding = fontEncodingMap.get("ja");
        } else if (locale.getCode().toLowerCase(java.util.Locale.ROOT)
            .startsWith("ko")) {
          fontEncoding = fontEncodingMap.get("ko");
        } else {
          fontEncoding = "FrameRoman";
        }
      } else {
        fontEncoding = "FrameRoman";
      }
    }

    return fontEncoding;
  }

  /**
   * Works like getFontEncoding, with one extra step: a non-CJK locale falls back to the entry for
   * locale.getLanguage(). A locale matched by none of these gets NoLanguage.
   */
  private String getFontLanguage(String localeKey) {
    String fontLanguage;

    if (fontLangaugeMap.containsKey(localeKey)) {
      fontLanguage = fontLangaugeMap.get(localeKey);
    } else {
      Locale locale = Locale.makeLocale(localeKey);

      if (!MIFUtil.isNonCJKLocale(locale)) {
        if (locale.getCode().toLowerCase(java.util.Locale.ROOT)
            .startsWith("zh")) {
          fontLanguage = fontLangaugeMap.get("zh");
        } else if (locale.getCode().toLowerCase(java.util.Locale.ROOT)
            .startsWith("ja")) {
          fontLanguage = fontLangaugeMap.get("ja");
        } else if (locale.getCode().toLowerCase(java.util.Locale.ROOT)
            .startsWith("ko")) {
          fontLanguage = fontLangaugeMap.get("ko");
        } else {
          fontLanguage = "NoLanguage";
        }
      } else if (fontLangaugeMap.containsKey(locale.getLanguage())) {
        fontLanguage = fontLangaugeMap.get(locale.getLanguage());
      } else {
        fontLanguage = "NoLanguage";
      }
    }

    return fontLanguage;
  }

  private void loadFontLanguagesMap() {
    fontLangaugeMap.put("en", "USEnglish");
    fontLangaugeMap.put("en-UK", "UKEnglish");
    fontLangaugeMap.put("de", "German");
    fontLangaugeMap.put("de-CH", "SwissGerman");
    fontLangaugeMap.put("fr", "French");
    fontLangaugeMap.put("fr-CA", "CanadianFrench");
    fontLangaugeMap.put("es", "Spanish");
    fontLangaugeMap.put("ca", "Catalan");
    fontLangaugeMap.put("it", "Italian");
    fontLangaugeMap.put("pt", "Portuguese");
    fontLangaugeMap.put("pt-BR", "Brazilian");
    fontLangaugeMap.put("da", "Danish");
    fontLangaugeMap.put("nl", "Dutch");
    fontLangaugeMap.put("nb", "Norwegian");
    fontLangaugeMap.put("no", "Nynorsk");
    fontLangaugeMap.put("fi", "Finnish");
    fontLangaugeMap.put("sv", "Swedish");
    fontLangaugeMap.put("ja", "Japanese");
    fontLangaugeMap.put("zh-TW", "TraditionalChinese");
    fontLangaugeMap.put("zh", "SimplifiedChinese");
    fontLangaugeMap.put("ko", "Korean");
    fontLangaugeMap.put("he", "SimplifiedHebrew");
    fontLangaugeMap.put("he-IL", "TraditionalHebrew");
    fontLangaugeMap.put("ar", "Arabic");
  }

  /**
   * Returns the line unchanged when replacement is off, the line is blank, or no branch matches.
   * Each regex must match the whole trimmed line, so the tag must stand alone on its line. At most
   * one branch applies, tested in the order shown.
   */
  public String processFonts(String line) {
    // return line if user choose not to modify Font of Target
    if (!isReplaceFont()) {
      return line;
    }

    if (line == null || line.trim().equals("")) {
      return line;
    }

    if (line.trim().matches("<FPlatformName .*?>")) {
      // process <FPlatformName `Arial.Regular'>
      line = processFontPlatform(line);
    } else if (line.trim().matches("<FFamily .*?>")) {
      // process <FFamily `Arial'>
      line = processFontFamily(line);
      // The appended text starts with NL plus indentation, so one input line comes out as two
      // output lines.
      if (combinedFont) {
        // add <FCombinedFontName `WordfastCombinedFont'> to the next line
        line = line + NL +
              "   <FCombinedFontName `WordfastCombinedFont'>";
      }
    } else if (line.trim().matches("<FEncoding .*?>")) {
      // process <FEncoding `FrameRoman'>
      line = processFontEncoding(line);
    } else if (line.trim().matches("<FLanguage .*?>")) {
      // process <FLanguage LDefault>
      line = processFontLanguage(line);
    } else if (line.trim().contains("<CombinedFontCatalog")
        && getMIFFont() != null) {
      // add the combind font catalog and set to the current line
      combinedFont = true;
      line = createCombinedFontCatalog();
    }

    return line;
  }

  /**
   * Replaces the second dot-separated part of the tag contents with the target font name; for
   * contents "Arial.Regular" that part is "Regular". String.replace changes every occurrence in
   * the line. Contents without a dot make index 1 throw.
   */
  private String processFontPlatform(String line) {
    // return line if font map does not have the current language
    MIFFont font = getMIFFont();
    if (font == null) {
      return line;
    }

    String fPlatform = MIFUtil.getTagContents(line);
    String fontName = fPlatform.split("\\.")[1];
    line = line.replace(fontName, font.getFontName());

    return line;
  }

  /**
   * Replaces the whole tag contents, at every place they occur in the line, with the target
   * family.
   */
  private String processFontFamily(String line) {
    // return line if font map does not have the current language
    MIFFont font = getMIFFont();
    if (font == null) {
      return line;
    }

    String fFamily = MIFUtil.getTagContents(line);
    line = line.replace(fFamily, font.getFontFamily());

    return line;
  }

  /**
   * Same approach as processFontFamily, using the target font's encoding.
   */
  private String processFontEncoding(String line) {
    // return line if font map does not have the current Language
    MIFFont font = getMIFFont();
    if (font == null) {
      return line;
    }

    String fEncoding = MIFUtil.getTagContents(line);
    line = line.replace(fEncoding, font.getFontEncoding());

    return line;
  }

  /**
   * Example: the trimmed "<FLanguage LDefault>" splits into "<FLanguage" and "LDefault>". The
   * second token, including its ">", is replaced by, say, "German>", giving "<FLanguage German>".
   * Indentation survives because replace runs on the untrimmed line.
   */
  private String processFontLanguage(String line) {
    // return line if font map does not have the current language
    MIFFont font = getMIFFont();
    if (font == null) {
      return line;
    }

    String[] arr = line.trim().split(" ");
    line = line.replace(arr[1], font.getFontLanguage() + ">");

    return line;
  }

  /**
   * Tries the full locale code first, then, only for five-character codes such as "pt-BR", the
   * language part. Returns null with no locale or no entry, and each process method then leaves
   * its line as is. The lookup is repeated on every call.
   */
  public MIFFont getMIFFont() {
    if (targetLocale != null) {
      String localeCode = targetLocale.getCode();
      if (getFontMap().containsKey(localeCode)) {
        return getFontMap().get(localeCode);
      } else if (localeCode.length() == 5) {
        localeCode = targetLocale.getLanguage();
        if (getFontMap().containsKey(localeCode)) {
          return getFontMap().get(localeCode);
        }
      }
    }

    return null;
  }

  /**
   * @return the replaceFont
   */
  public boolean isReplaceFont() {
    return replaceFont;
  }

  /**
   * @param replaceFont the replaceFont to set
   */
  public void setReplaceFont(boolean replaceFont) {
    this.replaceFont = replaceFont;
  }


}
