/*
 * Writes translated XLIFF content back into an Aspose Cells workbook and saves the result, with
 * PDF preview and disposal helpers alongside. align() picks the paragraph queue and may reload the
 * workbook from the original document. It then builds a version-specific ExcelDocumentIterator
 * that walks the workbook and calls back into ExcelAlignerCallbackImpl for each Excel object and
 * each new row or column. The callback takes XliffParagraphs from the queue in visiting order,
 * feeds their target text holders to an ExcelObjectAligner, and reports progress against
 * _rowsOrColumnsNumber.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.PageSetup;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;
import com.aspose.cells.XlsSaveOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.filters3.msoffice.AbstractXliffAligner;
import org.brarimex.filters3.msoffice.common.AlignException;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.brarimex.filters3.msoffice.common.LoggerUtils;
import org.brarimex.filters3.msoffice.common.OfficeUnderlinedPlaceableType;
import org.brarimex.filters3.msoffice.common.SymbolPlaceableType;
import org.brarimex.filters3.msoffice.excel.config.ExcelConfigurationProvider;
import org.brarimex.filters3.msoffice.excel.config.ExcelDocumentConfig;
import org.brarimex.filters3.msoffice.excel.placeables.ExcelFormulaPlaceableType;
import org.brarimex.filters3.msoffice.excel.placeables.ExcelMarginContentCommandPlaceableType;
import org.brarimex.filters3.msoffice.excel.placeables.ExcelMarginSectionPlaceableType;
import org.brarimex.filters3.msoffice.excel.placeables.ExcelRegexPlaceableType;
import org.brarimex.filters3.msoffice.excel.placeables.SoftReturnPlaceableType;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.placeables.FontFormatInfo;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableTypeHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelDocumentAligner extends AbstractXliffAligner {
  /**
   * Callback handed to the document iterator; it owns one ExcelObjectAligner, reused for every
   * Excel object, and two segment counters that live for the whole workbook pass.
   */
  protected class ExcelAlignerCallbackImpl implements ExcelAlignerCallback {

    /**
     * Counts every segment seen, whether or not it has a target; starts at 1.
     */
    private MutableInt _allSegmentsCounter;
    private ExcelObjectAligner _excelObjectAligner;
    /**
     * Counts only segments whose target was aligned, starting at 1; its value labels any
     * AlignException, so a failure in the third aligned segment reports "3".
     */
    private MutableInt _segmentCounter;

    /**
     * Builds its own aligner from the outer config's multilingual flag, with this document aligner
     * as its owner.
     */
    public ExcelAlignerCallbackImpl() {
      _segmentCounter = new MutableInt(1);
      _allSegmentsCounter = new MutableInt(1);
      _excelObjectAligner = new ExcelObjectAligner(getFiltersVersion(),
          getExcelDocumentConfig().isGenerateMultilingualTarget(), ExcelDocumentAligner.this);
      _excelObjectAligner.setIsBreakStrategy(getExcelDocumentConfig().getSoftReturnStrategyType() == SoftReturnStrategyType.BREAK);
    }

    /**
     * Accepts a prepared aligner but still sets its break strategy from the outer config, so soft
     * returns are handled alike in both constructors.
     */
    public ExcelAlignerCallbackImpl(ExcelObjectAligner excelObjectAligner) {
      _segmentCounter = new MutableInt(1);
      _allSegmentsCounter = new MutableInt(1);
      _excelObjectAligner = excelObjectAligner;
      _excelObjectAligner.setIsBreakStrategy(getExcelDocumentConfig().getSoftReturnStrategyType() == SoftReturnStrategyType.BREAK);
    }

    @Override
    public void align(ExcelObject excelObject) throws Exception {
      // The aligner is re-initialized for each object, so per-object state from the previous
      // object must not be relied on after this call.
      ExcelObjectAligner excelObjectAligner = getExcelObjectAligner();
      excelObjectAligner.initialize(excelObject);

      if (excelObject.isTranslatable()) {

        if (!getExcelDocumentConfig().isGenerateMultilingualTarget()) {
          // Each translatable object consumes exactly one paragraph with no hasNext check, so the
          // iterator's visiting order decides which paragraph lands in which object.
          XliffParagraph paragraph = getParagraphIterator().next();
          alignParagraphSegments(paragraph, excelObject, excelObjectAligner);
        } else {
          MultilingualParagraphIterator multilingualParagraphIterator = getMultipleParagraphIterator();

          // When the multilingual iterator is exhausted, the object is left unaligned; otherwise
          // each paragraph of the list is aligned in turn with its index set first, so three
          // paragraphs give indices 0, 1 and 2.
          if (multilingualParagraphIterator.hasNext()) {
            List<XliffParagraph> multilingualParagraphs = multilingualParagraphIterator.next();
            int multilingualParagraphNo = multilingualParagraphs.size();
            excelObjectAligner.setMultilingualParagraphNo(multilingualParagraphNo);

            for (int i = 0; i < multilingualParagraphNo; i++) {
              excelObjectAligner.setCurrentMultilingualParagraphNo(i);
              alignParagraphSegments(multilingualParagraphs.get(i), excelObject, excelObjectAligner);
            }
          }
        }
      } else if (excelObject.isCell() && excelObject.getParagraphText() != null || excelObject.isCellParagraph()) {
        // Reached for a cell that has paragraph text, or for any cell paragraph; the && binds
        // before the ||, so a cell paragraph qualifies even without text.
        excelObjectAligner.alignNonTranslatableObject(excelObject);
      }
    }

    /**
     * Feeds every text holder of every segment target to the aligner, then applies the collected
     * result to the object once, after all segments.
     */
    private void alignParagraphSegments(XliffParagraph paragraph, ExcelObject excelObject, ExcelObjectAligner excelObjectAligner) throws Exception {
      FontFormatInfo defaultFontFormat = ExcelUtils.defaultFontFormat(excelObject);
      // A null default font leaves whatever format the aligner already held from an earlier
      // object.
      if (defaultFontFormat != null) {
        excelObjectAligner.setDefaultFontFormat(defaultFontFormat);
      }

      MutableInt segmentCounter = getSegmentCounter();
      MutableInt allSegmentsCounter = getAllSegmentsCounter();

      Iterator segmentIterator = paragraph.getSegmentsIterator().iterator();
      while (segmentIterator.hasNext()) {
        XliffSegment segment = (XliffSegment) segmentIterator.next();
        // With three segments where the second has an empty target, allSegmentsCounter moves from
        // 1 to 4 while segmentCounter moves from 1 to 3.
        allSegmentsCounter.increment();
        getExcelObjectAligner().setCurrentParagraph(paragraph);
        // The target is read only after unsimplify, so the text holders below come from the
        // expanded form of the segment.
        segment.unsimplify();
        XliffTarget target = segment.getTarget();
        // A missing or empty target only clears the target flag; this segment adds nothing to the
        // collected info and does not advance segmentCounter.
        if (target == null || target.isEmpty()) {
          excelObjectAligner.setTargetExists(false);
        } else {
          AbstractXliffContent.TextHolderIterator iterator = target.getTextHolderIterator();
          while (iterator.hasNext()) {
            TextHolder nextObject = iterator.next();
            if (_logger.isDebugEnabled()) {
              LoggerUtils.logAligningTextHolder(_logger, nextObject);
            }
            try {
              excelObjectAligner.collectAlignerInfo(nextObject);
            } catch (Exception e) {
              throw new AlignException(segmentCounter.toString(), e);
            }
            if (_logger.isDebugEnabled() && !(nextObject instanceof TypedPlaceable)) {
              _logger.debug(String.format(Messages.getString("ExcelDocumentAligner.0"), nextObject.getText()));
            }
          }
          segmentCounter.increment();
        }
      }
      // Only RuntimeExceptions are wrapped here; checked exceptions from this call pass through
      // unchanged.
      try {
        excelObjectAligner.alignTranslatableObject();
      } catch (RuntimeException e) {
        throw new AlignException(segmentCounter.toString(), e);
      }
    }

    @Override
    public void newRowOrColumn(int currentRowOrColumnNumber) throws XliffNotificationException {
      XliffNotificationSupport notificationSupport = getXliffNotificationSupport();

      boolean shouldProceed = false;
      // If the notification itself throws, the error is logged and shouldProceed stays false.
      try {
        shouldProceed = XliffNotificationUtils.notifyPercentage(notificationSupport, currentRowOrColumnNumber,
            getRowsOrColumnsNumber());
      } catch (Exception e) {
        _logger.error(Messages.getString("ExcelDocument.0"), e);
      }

      // Receives true when the percentage notification returned false or failed, and false only
      // when it returned true.
      XliffNotificationUtils.interrupt(!shouldProceed);
    }

    protected ExcelObjectAligner getExcelObjectAligner() {
      return _excelObjectAligner;
    }

    protected MutableInt getSegmentCounter() {
      return _segmentCounter;
    }

    protected MutableInt getAllSegmentsCounter() {
      return _allSegmentsCounter;
    }

    protected void setAllSegmentsCounter(MutableInt allSegmentsCounter) {
      _allSegmentsCounter = allSegmentsCounter;
    }

  }

  private static final Logger _logger = LoggerFactory.getLogger(ExcelDocumentAligner.class);

  /**
   * Denominator for progress percentages; counts rows or columns depending on the config's cell
   * order.
   */
  private int _rowsOrColumnsNumber;

  private Workbook _workbook;

  public ExcelDocumentAligner() {
  }

  /**
   * The count is of columns when the config extracts cells by column, and of rows otherwise.
   */
  public ExcelDocumentAligner(Workbook workbook, XliffDocument xliffContentHolder) {
    super(xliffContentHolder);
    _workbook = workbook;
    ExcelDocumentConfig excelDocumentConfig = getExcelDocumentConfig();
    _rowsOrColumnsNumber = ExcelUtils.calculateRowsOrColumnsNumber(workbook.getWorksheets(), excelDocumentConfig,
        excelDocumentConfig.extractCellOrderByColumn());
  }

  public ExcelDocumentAligner(Workbook workbook, XliffDocument xliffContentHolder,
      ExcelDocumentConfig documentConfig) {
    this(workbook, xliffContentHolder);
  }

  public ExcelDocumentAligner(Workbook workbook, List<XliffDocument> xliffDocuments) {
    super(xliffDocuments);
    _workbook = workbook;
    ExcelDocumentConfig excelDocumentConfig = getExcelDocumentConfig();
    _rowsOrColumnsNumber = ExcelUtils.calculateRowsOrColumnsNumber(workbook.getWorksheets(), excelDocumentConfig,
        excelDocumentConfig.extractCellOrderByColumn());
  }

  /**
   * Notification failures at start and end are logged, not thrown; the start notice is sent before
   * any workbook work.
   */
  @Override
  public void align() throws XliffNotificationException {
    XliffNotificationSupport notificationSupport = getXliffNotificationSupport();
    try {
      XliffNotificationUtils.notifyStart(notificationSupport);
    } catch (Exception e) {
      _logger.error(Messages.getString("ExcelDocument.0"), e);
    }
    Workbook workbook = getWorkbook();
    NotificationBlockingQueue<XliffParagraph> paragraphQueue = null;
    // In multilingual mode only the first queue is used for the consumerDone signal in the finally
    // block; an empty or null list leaves no queue.
    if (!getExcelDocumentConfig().isGenerateMultilingualTarget()) {
      paragraphQueue = getParagraphQueue();
    } else {
      paragraphQueue = getParagraphsQueues() != null && !getParagraphsQueues().isEmpty() ? getParagraphsQueues()
          .get(0) : null;
    }
    try {
      // With a queue present, setUp replaces both the workbook and the document config, so the
      // workbook is read again afterwards.
      if (paragraphQueue != null) {
        setUp();
        workbook = getWorkbook();
      }

      ExcelDocumentConfig excelDocumentConfig = getExcelDocumentConfig();

      // The number regex is initialized lazily and only once per config.
      if (excelDocumentConfig.getNumberRegexp() == null) {
        excelDocumentConfig.initializeNumberRegexp();
      }

      // Must come before createExcelDocumentIterator, whose factory chooses the iterator class
      // from this static version.
      FiltersVersion.setFiltersVersion(getFiltersVersion());
      ExcelDocumentIterator documentIterator = createExcelDocumentIterator(excelDocumentConfig);
      documentIterator.iterate(workbook);

      if (excelDocumentConfig.translateFormulaCells()) {
        workbook.calculateFormula(true);
      }

    } catch (Exception e) {
      // XliffNotificationException, which includes an interruption raised by newRowOrColumn,
      // passes through unchanged; any other failure is wrapped in a RuntimeException.
      if (e instanceof XliffNotificationException) {
        throw (XliffNotificationException) e;
      }
      throw new RuntimeException(Messages.getString("ExcelDocumentAligner.2"), e);
    } finally {
      // consumerDone runs even when iteration fails, so the queue learns that no more paragraphs
      // will be taken.
      if (paragraphQueue != null) {
        paragraphQueue.consumerDone();
      }
    }
    try {
      XliffNotificationUtils.notifyEnd(notificationSupport);
    } catch (Exception e) {
      _logger.error(Messages.getString("ExcelDocument.0"), e);
    }
  }

  public Workbook getWorkbook() {
    return _workbook;
  }

  /**
   * The file is rebuilt from its directory and name parts, giving the same absolute path.
   */
  @Override
  public void writeAlignedDocument(File file) {
    String fileName = file.getAbsolutePath();
    File newFile = new File(FilenameUtils.getFullPath(fileName), FilenameUtils.getName(fileName));
    try(FileOutputStream outputStream = new FileOutputStream(newFile)) {
      Workbook workbook = getWorkbook();
      // Format 52 is written with XlsSaveOptions built from code 5, with the template flag set.
      if (workbook.getFileFormat() == 52) {
        XlsSaveOptions options = new XlsSaveOptions(5);
        options.setTemplate(true);
        workbook.save(outputStream, options);
      } else {
        // Formats listed in getSaveFormat keep their own code and go through the stream; any other
        // maps to 0 and is saved by file name instead, so 6 writes format 6 to the stream and 40
        // saves by name with 0.
        int saveFormat = getSaveFormat(workbook.getFileFormat());
        if (saveFormat == 0) {
          workbook.save(fileName, saveFormat);
        } else {
          workbook.save(outputStream, saveFormat);
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void disposeWorkbook() {
    Workbook workbook = getWorkbook();
    workbook.dispose();
  }

  public void writePdfPreview(File file) {
    Workbook workbook = getWorkbook();

    // Orientations are recorded per sheet index so the same sheets can be restored afterwards.
    WorksheetCollection worksheets = workbook.getWorksheets();
    int sheetsCount = worksheets.getCount();
    int[] pageOrientationArrayByDefault = new int[sheetsCount];

    // remember each sheet's orientation and switch to portrait for the preview
    for (int i = 0; i < pageOrientationArrayByDefault.length; i++) {
      Worksheet worksheet = worksheets.get(i);
      PageSetup pageSetup = worksheet.getPageSetup();
      pageOrientationArrayByDefault[i] = pageSetup.getOrientation();
      pageSetup.setOrientation(0);
    }

    // The save uses format code 13 on the given path.
    try {
      workbook.save(file.getAbsolutePath(), 13);
    } catch (Exception e) {
      throw new RuntimeException(Messages.getString("ExcelDocumentAligner.1"), e);
    } finally {
      // Restores every sheet's recorded orientation even when saving fails, leaving the workbook
      // as it was before the preview.
      for (int i = 0; i < pageOrientationArrayByDefault.length; i++) {
        Worksheet worksheet = worksheets.get(i);
        worksheet.getPageSetup().setOrientation(pageOrientationArrayByDefault[i]);
      }
    }
  }

  /**
   * Registers seven placeable type handlers on the XLIFF document; final, so subclasses keep this
   * set.
   */
  @Override
  protected final void addTypeHandlers(XliffDocument xliffContentHolder) {
    xliffContentHolder.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(OfficeUnderlinedPlaceableType
        .createInstance()));
    xliffContentHolder
        .addPlaceableTypeHandler(new XliffPlaceableTypeHandler(ExcelRegexPlaceableType.createInstance()));
    xliffContentHolder.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(SymbolPlaceableType.createInstance()));
    xliffContentHolder
        .addPlaceableTypeHandler(new XliffPlaceableTypeHandler(SoftReturnPlaceableType.createInstance()));
    xliffContentHolder.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(ExcelFormulaPlaceableType
        .createInstance()));
    xliffContentHolder.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(ExcelMarginSectionPlaceableType
        .createInstance()));
    xliffContentHolder.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(ExcelMarginContentCommandPlaceableType
        .createInstance()));
  }

  /**
   * New callback per iterator, so both segment counters restart at 1 for each align() run.
   */
  protected ExcelDocumentIterator createExcelDocumentIterator(ExcelDocumentConfig excelDocumentConfig) {
    return ExcelDocumentIteratorFactory.getDocumentIterator(excelDocumentConfig, new ExcelAlignerCallbackImpl(),
        getSourceLocale(), getExcelConfiguration(), getFiltersVersion());
  }

  private int getRowsOrColumnsNumber() {
    return _rowsOrColumnsNumber;
  }

  /**
   * Returns its input for the eight listed codes and 0 for every other code.
   */
  private int getSaveFormat(int fileFormat) {
    switch (fileFormat) {
      case 1:
      case 5:
      case 6:
      case 7:
      case 11:
      case 14:
      case 16:
      case 255:
        return fileFormat;
      default:
        return 0;
    }
  }

  private void setRowsNumber(int rowsNumber) {
    _rowsOrColumnsNumber = rowsNumber;
  }

  /**
   * Opens the original document, builds the workbook through AsposeFactory with the bundled
   * license resource, and closes the stream.
   */
  private void setUp() {
    File originalFile = getOriginalDocument();
    InputStream stream = null;
    try {
      stream = new FileInputStream(originalFile);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    AsposeFactory factory = new AsposeFactory();
    factory.setCellsLicenseFile(getClass().getResourceAsStream("/aspose.license"));

    Workbook workbook = factory.createWorkbookInstance(stream);

    try {
      stream.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    Configuration excelConfiguration = getExcelConfiguration();

    // The config is reloaded from the "excel.documentConfig" setting, and the progress total is
    // recounted from this new workbook with calculateRowsNumber.
    String excelDocumentConfigValue = excelConfiguration.getString("excel.documentConfig");
    ExcelDocumentConfig excelDocumentConfig = ExcelConfigurationProvider
        .loadExcelConfig(null, excelDocumentConfigValue);
    setRowsNumber(ExcelUtils.calculateRowsNumber(workbook.getWorksheets(), excelDocumentConfig));

    setWorkbook(workbook);
    setExcelDocumentConfig(excelDocumentConfig);
  }

  private void setWorkbook(Workbook workbook) {
    _workbook = workbook;
  }

}
