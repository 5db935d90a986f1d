/*
 * Picks which ExcelDocumentIterator subclass walks the workbook, by checking the static
 * FiltersVersion rather than the filtersVersion argument.
 */
package org.brarimex.filters3.msoffice.excel;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.brarimex.filters3.msoffice.excel.config.ExcelDocumentConfig;
import org.brarimex.foundation.locale.Locale;

class ExcelDocumentIteratorFactory {

  protected static ExcelDocumentIterator getDocumentIterator(ExcelDocumentConfig excelDocumentConfig, ExcelAlignerCallback alignerCallback, Locale sourceLocale, Configuration excelConfiguration, String filtersVersion) {
    // The under-nineteen check runs first, so a version that passes both checks gets the
    // under-nineteen iterator, and versions passing neither get the base iterator.
    if (FiltersVersion.isVersionUnderNineteenFileAligning()) {
      return new ExcelDocumentUnderNineteenIterator(excelDocumentConfig, alignerCallback, sourceLocale, excelConfiguration, filtersVersion);
    } else if (FiltersVersion.isVersionUnderTwentyOneFileAligning()) {
      return new ExcelDocumentUnderTwentyOneIterator(excelDocumentConfig, alignerCallback, sourceLocale, excelConfiguration, filtersVersion);
    }
    return  new ExcelDocumentIterator(excelDocumentConfig, alignerCallback, sourceLocale, excelConfiguration, filtersVersion);
  }
}
