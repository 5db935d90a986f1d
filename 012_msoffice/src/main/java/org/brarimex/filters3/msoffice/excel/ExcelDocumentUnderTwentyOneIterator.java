/*
 * Iterator for versions under twenty-one, overriding only shape handling so that a shape whose
 * text passes a fixed chain of checks becomes a SHAPE ExcelObject.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Shape;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.excel.config.ExcelDocumentConfig;
import org.brarimex.foundation.locale.Locale;

public class ExcelDocumentUnderTwentyOneIterator extends ExcelDocumentIterator {

  public ExcelDocumentUnderTwentyOneIterator(ExcelDocumentConfig excelDocumentConfig, ExcelAlignerCallback alignerCallback, Locale sourceLocale, Configuration excelConfiguration, String filtersVersion) {
    super(excelDocumentConfig, alignerCallback, sourceLocale, excelConfiguration, filtersVersion);
  }

    private final static Log _logger = LogFactory.getLog(ExcelDocumentUnderTwentyOneIterator.class);


  /**
   * Null shapes are ignored; otherwise the text must be non-blank, extractable once trimmed,
   * translatable according to its characters and font, and more than special or invalid characters
   * only, checked in that order and stopping at the first failure.
   */
  @Override
  protected void handleShape(Shape shape) throws Exception {
    if (shape != null) {
      String shapeText = shape.getText();
      if (StringUtils.isNotBlank(shapeText) && getExtractionSupport().isExtractable(shapeText.trim()) && ExcelUtils.hasTranslatableText(shape.getCharacters(), shape.getFont()) &&
          !isSpecialCharsOrInvalidCharsOnly(shapeText)) {
        if (_logger.isDebugEnabled()) {
          _logger.debug(String.format(Messages.getString("ExcelDocumentIterator.8"), shapeText));
        }
        // The shape is wrapped and sent through the shared handleExcelObject path, the same path
        // that leads to the aligner callback.
        ExcelObject excelObject = new ExcelObject(ExcelObject.ExcelObjectType.SHAPE);

        excelObject.setShape(shape);
        handleExcelObject(excelObject);
      }
    }
  }
}
