/*
 * Iterator used for the oldest file versions, overriding only the test that decides whether an
 * object's text consists of regex matches and special or invalid characters alone.
 */
package org.brarimex.filters3.msoffice.excel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.msoffice.excel.config.ExcelDocumentConfig;
import org.brarimex.foundation.locale.Locale;

public class ExcelDocumentUnderNineteenIterator extends ExcelDocumentIterator {

  public ExcelDocumentUnderNineteenIterator(ExcelDocumentConfig excelDocumentConfig, ExcelAlignerCallback alignerCallback, Locale sourceLocale, Configuration excelConfiguration, String filtersVersion) {
    super(excelDocumentConfig, alignerCallback, sourceLocale, excelConfiguration, filtersVersion);
  }

  @Override
  protected boolean isRegexMatchesOrSpecialCharsOrInvalidCharsOnly(String objectText, ExcelObject excelObject) {
    // Every match of the config regex is removed; with a regex of \d+, "123" becomes empty and
    // returns true, while "12 ab" becomes " ab" and goes on to the special-character check.
    Pattern pattern = getDocumentConfig().getRegex();
    String stringBuilder = objectText;
    if (pattern != null) {
      Matcher matcher = pattern.matcher(stringBuilder);

      if (matcher.find()) {
        stringBuilder = matcher.replaceAll(""); //$NON-NLS-1$

        // Only cell objects get their paragraph text set, to the unstripped text, before the
        // object is reported as matching.
        if (StringUtils.isEmpty(stringBuilder)) {
          if (excelObject.getObjectType() == ExcelObject.ExcelObjectType.CELL) {
            excelObject.setParagraphText(objectText);
          }
          return true;
        }
      }
    }
    // Gets both the stripped text and the original, so when no regex is set or nothing matched,
    // both arguments are equal.
    return isSpecialCharsOrInvalidCharsOnly(stringBuilder, objectText, excelObject);
  }
}
