/*
 * Exposes spreadsheet translation through the shared filter-service contract: it detects workbook
 * formats, extracts a workbook into an XLIFF document, and merges translated XLIFF back into a
 * workbook or a PDF preview. Extraction turns the caller's Configuration into an
 * ExcelDocumentConfig in getDocumentConfig, opens the workbook in getWorkbookInstance, and hands
 * both to a new ExcelDocumentWriter. Alignment goes through alignToWorkbookOrPdf, which validates
 * inputs and records single or multilingual mode in the _isMultilingualAlign field before a new
 * ExcelDocumentAligner is built. Each path disposes its workbook in a finally block, whether or
 * not writing succeeds.
 */
package org.brarimex.filters3.msoffice.osgi.services.impl;

import com.aspose.cells.FileFormatInfo;
import com.aspose.cells.Workbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.common.ContentDetectionHelper;
import org.brarimex.filters3.msoffice.excel.ExcelDocumentAligner;
import org.brarimex.filters3.msoffice.excel.ExcelDocumentWriter;
import org.brarimex.filters3.msoffice.excel.SoftReturnStrategyType;
import org.brarimex.filters3.msoffice.excel.config.ColumnConfig;
import org.brarimex.filters3.msoffice.excel.config.ExcelConfigurationProvider;
import org.brarimex.filters3.msoffice.excel.config.ExcelDocumentConfig;
import org.brarimex.filters3.msoffice.excel.config.TargetColumn;
import org.brarimex.filters3.msoffice.excel.config.WorksheetConfig;
import org.brarimex.filters3.msoffice.strategy.OfficeConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;

/**
 * Keeps per-instance state in the multilingual flag, which one align call writes and then reads,
 * and reports itself as not clonable; callers get fresh instances from getNewInstance instead.
 */
public class ExcelFilterServiceImpl extends AbstractFilterService {

    public static final String XLS  = "xls";  //$NON-NLS-1$

    public static final String XLSX = "xlsx"; //$NON-NLS-1$

    public static final String XLSB = "xlsb"; //$NON-NLS-1$

    public static final String XLT = "xlt"; //$NON-NLS-1$

    public static final String XLTX = "xltx"; //$NON-NLS-1$

    public static final String XLSM = "xlsm"; //$NON-NLS-1$

    public static final String XLS_PRETTY_NAME = "MS Excel Spreadsheet (*.xls)"; //$NON-NLS-1$

    public static final String XLSX_PRETTY_NAME = "MS Excel 2007 Spreadsheet (*.xlsx)"; //$NON-NLS-1$

    public static final String XLSB_PRETTY_NAME = "MS Excel Binary Spreadsheet (*.xlsb)"; //$NON-NLS-1$

    public static final String XLT_PRETTY_NAME = "MS Excel Spreadsheet template (*.xlt)"; //$NON-NLS-1$

    public static final String XLTX_PRETTY_NAME = "MS Excel Open XML Spreadsheet Template (*.xltx)"; //$NON-NLS-1$

    public static final String XLSM_PRETTY_NAME = "MS Excel Open XML Macro-Enabled Spreadsheet (*.xlsm)"; //$NON-NLS-1$

    /**
     * Keys are the display names and values the bare extensions, for example "MS Excel Spreadsheet
     * (*.xls)" maps to "xls"; one map is built at class load and every call to
     * getPrettyNameExtensionPairs returns that same map.
     */
    private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS = createPrettyNameExtensionPairsMap();

    /**
     * Holds the same six pairs as the constants above, so a format added to getPrettyNames or
     * getSupportedExtensions also needs an entry here.
     */
    private static Map<String, String> createPrettyNameExtensionPairsMap() {
        Map<String, String> map = new HashMap<String, String>();

        map.put(XLS_PRETTY_NAME, XLS);
        map.put(XLSX_PRETTY_NAME, XLSX);
        map.put(XLSB_PRETTY_NAME, XLSB);
        map.put(XLSM_PRETTY_NAME, XLSM);
        map.put(XLT_PRETTY_NAME, XLT);
        map.put(XLTX_PRETTY_NAME, XLTX);

        return map;
    }

    /**
     * Set by checkFilesForAlignAndGetTheSourceFile to true when a non-empty list of XLIFF
     * documents was passed, and read afterwards in the same align call to choose the aligner
     * constructor and the document that names the source file.
     */
    private boolean _isMultilingualAlign;

    /**
     * Filled once in the constructor from OfficeConfigurationHelper and handed out unchanged by
     * getPossibleConfigurations.
     */
    private Map<String, ConfigurationValueHolder> _configuration;

    /**
     * The writer and aligner passed to the superclass are default instances; each extraction or
     * alignment below builds its own writer or aligner around the opened workbook.
     */
    public ExcelFilterServiceImpl() {
        super(new ExcelDocumentWriter(), new ExcelDocumentAligner());
        AsposeFactoryHelper.loadLicenseFile();
        _configuration = OfficeConfigurationHelper.getExcelConfiguration();
    }

    /**
     * Extracts one source workbook into an XLIFF file and returns the resulting document; the
     * target locale, listener, configuration and page size may be null, while the source file,
     * XLIFF file and source locale are required.
     */
    @Override
    public XliffDocument createXliffDocument(File sourceFile, File targetXliffFile,
            Locale sourceLocale, Locale targetLocale, Configuration configuration, 
            Integer paragraphsPerPage, XliffNotificationListener listener)
                    throws XliffNotificationException, FilterServiceException {

        // Each required argument is checked before any file is opened, so a missing argument fails
        // with a FilterServiceException and opens no workbook.
        if (sourceFile == null) {
            throw new FilterServiceException(Messages.getString("ExcelFilterServiceImpl.3")); //$NON-NLS-1$
        }

        if (targetXliffFile == null) {
            throw new FilterServiceException(Messages.getString("ExcelFilterServiceImpl.4")); //$NON-NLS-1$
        }

        if (sourceLocale == null) {
            throw new FilterServiceException(Messages.getString("ExcelFilterServiceImpl.5")); //$NON-NLS-1$
        }

        // Resolved before the workbook is opened, so a configuration that cannot be loaded fails
        // without reading the source file.
        ExcelDocumentConfig excelDocumentConfig = getDocumentConfig(configuration);

        final Workbook workbook = getWorkbookInstance(sourceFile);

        // The writer receives both the parsed document config and, a few lines down, the raw
        // Configuration, so the excel.* keys reach it in both forms.
        final ExcelDocumentWriter writer = new ExcelDocumentWriter(workbook, excelDocumentConfig,
                sourceLocale, sourceFile.getAbsolutePath());

        // A null target locale is simply not set; the multi-locale overload relies on this by
        // passing null here.
        if (null != targetLocale) {
            writer.setTargetLocale(targetLocale);
        }

        if (null != listener) {
            writer.registerListener(listener);
        }

        // Skipped when no configuration was given; extraction then runs with whatever
        // getDocumentConfig loaded for a null configuration.
        if ((null != configuration)) {
            writer.addExcelConfiguration(configuration);

        }

        // Writing and saving share one try so that the workbook is disposed even when either step
        // throws.
        try {

            writer.write(paragraphsPerPage);
            writer.save(targetXliffFile);
        } finally {
            // After this the workbook must not be used; the steps below work only with the writer
            // and the source file on disk.
            workbook.dispose();
        }

        // The checksum is computed from the source file on disk after the XLIFF has been saved,
        // and an IOException here becomes a FilterServiceException with its cause kept.
        try {
            writer.setMd5Checksum(sourceFile);
        } catch (IOException e) {
            throw new FilterServiceException(Messages.getString("ExcelFilterServiceImpl.6"), e); //$NON-NLS-1$
        }

        // The listener stays registered for the whole write, save and checksum sequence and is
        // removed only after all three succeed.
        if (null != listener) {
            writer.unregisterListener(listener);
        }

        return writer.getXliffDocument();
    }

    /**
     * Multi-target variant: it validates the requested locales against the target columns declared
     * in the configuration, then delegates to the single-locale overload with a null target
     * locale, so the list itself is only used for that check.
     */
    @Override
    public XliffDocument createXliffDocument(File sourceFile, File targetXliffFile,
            Configuration configuration, Locale sourceLocale, List<Locale> targetLocales, 
            Integer paragraphsPerPage, XliffNotificationListener listener)
                    throws XliffNotificationException, FilterServiceException {
        // An empty list is rejected just like null, before the configuration is examined.
        if (targetLocales == null || targetLocales.isEmpty()) {
            throw new FilterServiceException(Messages.getString("ExcelFilterServiceImpl.8")); //$NON-NLS-1$
        }

        // The configuration is mandatory here because the allowed target locales are read from it.
        if (configuration == null) {
            throw new FilterServiceException(Messages.getString("ExcelFilterServiceImpl.9")); //$NON-NLS-1$
        }
        // Throws on the first requested locale that no configured target column declares.
        checkTargetLocalesValidity(targetLocales, configuration);
        return createXliffDocument(sourceFile, targetXliffFile, sourceLocale, null, configuration,
                paragraphsPerPage, listener);
    }    

    /**
     * Deprecated form whose configuration argument is ignored; it forwards to the four-argument
     * align.
     */
    @Override
    @Deprecated
    public void align(File sourceFile, XliffDocument xliffDocument, File targetFile,
            Configuration configuration, XliffNotificationListener listener)
                    throws XliffNotificationException, FilterServiceException {
        align(sourceFile, xliffDocument, targetFile, listener);
    }

    /**
     * Single-document alignment that writes a workbook: the list argument is null and savePreview
     * is false.
     */
    @Override
    public void align(File sourceFile, XliffDocument xliffDocument, File targetFile,
            XliffNotificationListener listener)
                    throws XliffNotificationException, FilterServiceException {
        alignToWorkbookOrPdf(sourceFile, xliffDocument, null, targetFile, listener, false);
    }

    /**
     * Multilingual alignment: passing a non-empty list is what switches the aligner into its
     * multi-document constructor.
     */
    @Override
    public void align(File sourceFile, List<XliffDocument> xliffDocuments, File targetFile,
            XliffNotificationListener listener)
                    throws XliffNotificationException, FilterServiceException {
        alignToWorkbookOrPdf(sourceFile, null, xliffDocuments, targetFile, listener, false);
    }    
    
    /**
     * Deprecated form whose configuration argument is ignored; it forwards to the four-argument
     * createPdfPreview.
     */
    @Override
    @Deprecated
    public void createPdfPreview(File sourceFile, XliffDocument xliffDocument, File targetFile,
            Configuration configuration, XliffNotificationListener listener)
                    throws XliffNotificationException, FilterServiceException {
        createPdfPreview(sourceFile, xliffDocument, targetFile, listener);
    }

    /**
     * Shares the alignment path with align and differs only in savePreview being true, so the
     * aligned result is written as a PDF instead of a workbook.
     */
    @Override
    public void createPdfPreview(File sourceFile, XliffDocument xliffDocument, File targetFile,
            XliffNotificationListener listener)
                    throws XliffNotificationException, FilterServiceException {
        alignToWorkbookOrPdf(sourceFile, xliffDocument, null, targetFile, listener, true);
    }

    /**
     * Passes the literal through XliffDatatypeEnum.normalizeDatatype so the datatype matches the
     * form the XLIFF model uses.
     */
    @Override
    public String getDatatype() {
        return XliffDatatypeEnum.normalizeDatatype("ms-excel"); //$NON-NLS-1$
    }
    
    /**
     * Each new instance runs the constructor again, including the license load and the
     * configuration lookup.
     */
    @Override
    public ContentDetector<FilterService> getNewInstance() {
        return new ExcelFilterServiceImpl();
    }
    
    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
     return _configuration;
    }

    /**
     * Returns a new empty map on every call, so this service declares no system-level settings.
     */
    @Override
    public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {
        return new HashMap<String, ConfigurationValueHolder>();
    }

    @Override
    public Map<String, String> getPrettyNameExtensionPairs() {
        return PRETTY_NAME_EXTENSION_PAIRS;
    }

    /**
     * Same order as getSupportedExtensions, so index i of one list and index i of the other
     * describe the same format.
     */
    @Override
    public List<String> getPrettyNames() {
        return Arrays.asList(XLS_PRETTY_NAME, XLSX_PRETTY_NAME, XLSB_PRETTY_NAME, XLSM_PRETTY_NAME, XLT_PRETTY_NAME, XLTX_PRETTY_NAME);
    }

    @Override
    public List<String> getSupportedExtensions() {
        return Arrays.asList(XLS, XLSX, XLSB, XLSM, XLT, XLTX);
    }

    @Override
    public boolean isClonable() {
        return false;
    }

    /**
     * Identifies the format from the file's content through Aspose's FileFormatInfo rather than
     * from its extension; subRules is not consulted.
     */
    @Override
    public ContentDetectorInfo<FilterService> supports(File file, List<File> subRules) {
        ContentDetectorInfo<FilterService> contentDetectorInfo = null;

        // A null result here, meaning the helper could not classify the file, makes the method
        // return null, which means "not supported".
        FileFormatInfo fileFormatInfo = ContentDetectionHelper.getExcelFileFormatInfo(file);

        if (fileFormatInfo != null) {

            // The checks run in this order and the first match wins; a workbook format that
            // matches none of them also leaves the result null. Every match uses Integer.MAX_VALUE
            // as the first constructor argument and sets the pretty name and extension pair from
            // the constants above.
            if (ContentDetectionHelper.isBinaryExcel(fileFormatInfo)) {
                // MS Excel 97 - 2003
                contentDetectorInfo = new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null, this);
                contentDetectorInfo.setPrettyName(XLS_PRETTY_NAME);
                contentDetectorInfo.setExtension(XLS);
            } else if (ContentDetectionHelper.isExcelOpenXmlSpreadsheet(fileFormatInfo)) {
                contentDetectorInfo = new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null, this);
                contentDetectorInfo.setPrettyName(XLSX_PRETTY_NAME);
                contentDetectorInfo.setExtension(XLSX);
            } else if (ContentDetectionHelper.isExcelBinarySpreadsheet(fileFormatInfo)) {
                contentDetectorInfo = new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null, this);
                contentDetectorInfo.setPrettyName(XLSB_PRETTY_NAME);
                contentDetectorInfo.setExtension(XLSB);
            } else if (ContentDetectionHelper.isBinaryExcelTemplate(fileFormatInfo)) {
                contentDetectorInfo = new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null, this);
                contentDetectorInfo.setPrettyName(XLT_PRETTY_NAME);
                contentDetectorInfo.setExtension(XLT);
            } else if (ContentDetectionHelper.isExcelOpenXmlSpreadsheetTemplate(fileFormatInfo)) {
                contentDetectorInfo = new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null, this);
                contentDetectorInfo.setPrettyName(XLTX_PRETTY_NAME);
                contentDetectorInfo.setExtension(XLTX);
            } else if (ContentDetectionHelper.isExcelOpenXmlMacroEnabledSpreadsheet(fileFormatInfo)) {
                contentDetectorInfo = new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null, this);
                contentDetectorInfo.setPrettyName(XLSM_PRETTY_NAME);
                contentDetectorInfo.setExtension(XLSM);
            }
        }

        // Either null or a detector info naming this service with one of the six pretty-name and
        // extension pairs.
        return contentDetectorInfo;
    }

    @Override
    public boolean supportsPdfPreview() {
        return true;
    }

    /**
     * Reads the generateMultilingualTarget flag from the resolved config, so when
     * excel.xmlConfigurationFile is set the flag comes from that XML file and the
     * excel.generateMultilingualTarget key is ignored.
     */
    @Override
    public boolean isExtractionMultilingual(Configuration configuration) throws FilterServiceException {	    
	    return getDocumentConfig(configuration).isGenerateMultilingualTarget();	
    }
    
    /**
     * Opens the file, lets the Aspose factory build the workbook from the stream, then closes the
     * stream; any IOException is rethrown unchecked, so callers see a RuntimeException rather than
     * a FilterServiceException.
     */
    private Workbook getWorkbookInstance(File sourceFile) {
        InputStream stream;
        try {
            stream = new FileInputStream(sourceFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The workbook is fully built from the stream before the stream is closed on the next
        // lines.
        AsposeFactory factory = AsposeFactoryHelper.getAsposeFactory();
        Workbook workbook = factory.createWorkbookInstance(stream);
        try {
            stream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return workbook;
    }

    /**
     * Shared body of every align and preview call: it resolves the source file, opens it, builds
     * the aligner for single or multilingual mode, and writes either the workbook or the PDF.
     */
    private void alignToWorkbookOrPdf(File sourceFile, XliffDocument xliffDocument,
            List<XliffDocument> xliffDocuments, File targetFile,
            XliffNotificationListener listener, boolean savePreview)
                    throws XliffNotificationException, FilterServiceException {
        // Must run before isMultilingualAlign is read below, because this call is what sets the
        // flag for the current request.
        sourceFile = checkFilesForAlignAndGetTheSourceFile(sourceFile,
                xliffDocument, xliffDocuments, targetFile);

        Workbook workbook = getWorkbookInstance(sourceFile);
        final ExcelDocumentAligner aligner;
        // In multilingual mode the list is used and any single document passed alongside it is
        // ignored; otherwise the single document is used.
        if (isMultilingualAlign()) {
            aligner = new ExcelDocumentAligner(workbook, xliffDocuments);
        } else {
            aligner = new ExcelDocumentAligner(workbook, xliffDocument);
        }

        // Do align
        align(workbook, aligner, targetFile, listener, savePreview);
    }

    /**
     * Registers the listener, aligns, writes the chosen output, and always disposes the workbook;
     * the listener is removed only when no exception occurred.
     */
    private static void align(Workbook workbook, ExcelDocumentAligner aligner,
            File targetFile, XliffNotificationListener listener, boolean savePreview) {

        if (listener != null) {
            aligner.registerListener(listener);
        }

        // Alignment must finish before either writer method runs, because both write the aligned
        // state.
        try {
            aligner.align();

            if (!savePreview) {
                aligner.writeAlignedDocument(targetFile);
            } else {
                aligner.writePdfPreview(targetFile);
            }
        } catch (Exception e) {
            // Every failure, including checked exceptions from the aligner, leaves as an unchecked
            // RuntimeException wrapping the original.
            throw new RuntimeException(e);
        } finally {
            workbook.dispose();
        }

        if (listener != null) {
            aligner.unregisterListener(listener);
        }
    }

    /**
     * Checks the parameters received for align and returns the source file,
     * taken from the XLIFF document's original file when none is given.
     */
    private File checkFilesForAlignAndGetTheSourceFile(File sourceFile, 
            XliffDocument xliffDocument, List<XliffDocument> xliffDocuments, File targetFile) 
                    throws FilterServiceException {
        // At least one of the two document inputs must be usable: a null single document together
        // with a null or empty list throws FilterServiceException.
        boolean xliffDocumentIsNull = (xliffDocument == null);
        boolean xliffDocumentsIsNullOrEpmty = (xliffDocuments == null || xliffDocuments.isEmpty());

        if (xliffDocumentIsNull && xliffDocumentsIsNullOrEpmty) {
            String message = Messages.getString("ExcelFilterServiceImpl.0"); //$NON-NLS-1$
            throw new FilterServiceException(message);
        }

        // Records the mode for the rest of this call; a non-empty list means multilingual even
        // when a single document was also given.
        setMultilingualAlign(!xliffDocumentsIsNullOrEpmty);

        String fullFileName;
        // A caller-supplied source file is used as given and is not checked for existence here;
        // only a path taken from the XLIFF is checked.
        if (sourceFile != null) {
            /* We have received the source file on disk */
        } else {
            // take the source file from the XLIFF document's original file
            fullFileName = getSourceFileFullName(xliffDocument, xliffDocuments);
            // Splits the stored original-file path into directory and name and joins them again;
            // for "/data/in/book.xlsx" that is "/data/in/" plus "book.xlsx".
            sourceFile = new File(FilenameUtils.getFullPath(fullFileName),
                    FilenameUtils.getName(fullFileName));

            // finally check whether sourceFile exists or not
            if (!sourceFile.exists()) {
                throw new FilterServiceException(Messages.getString("ExcelFilterServiceImpl.1")); //$NON-NLS-1$
            }
        }

        // The target file is checked last, so a missing source file is reported before a missing
        // target.
        if (targetFile == null) {
            throw new FilterServiceException(Messages.getString("ExcelFilterServiceImpl.2")); //$NON-NLS-1$
        }
        return sourceFile;
    }

    /**
     * Reads the mode flag set just before, so it is only meaningful during an align call.
     */
    private String getSourceFileFullName(XliffDocument xliffDocument, 
            List<XliffDocument> xliffDocuments) {
        // In multilingual mode the first document in the list supplies the original-file path, and
        // the others are not consulted.
        if (isMultilingualAlign()) {
            xliffDocument = xliffDocuments.get(0);
        }
        return xliffDocument.getOriginalFile();
    }

    /**
     * Resolves the document config from two keys, excel.xmlConfigurationFile and
     * excel.documentConfig, both of which read as null when the configuration itself is null.
     */
    private ExcelDocumentConfig getDocumentConfig(Configuration configuration) throws FilterServiceException {

        String excelDocumentConfigValue = (configuration != null)
                ? configuration.getString("excel.documentConfig") : null; //$NON-NLS-1$
        String xmlConfigurationFilePath = (configuration != null)
                ? configuration.getString("excel.xmlConfigurationFile") : null; //$NON-NLS-1$
        ExcelDocumentConfig excelDocumentConfig;

        // A non-blank XML file path takes priority: the config comes from that file alone and none
        // of the individual excel.* override keys are applied.
        if (StringUtils.isNotBlank(xmlConfigurationFilePath)) {
            excelDocumentConfig = ExcelConfigurationProvider.loadExcelConfig(xmlConfigurationFilePath, null);
        } else {
            // Without an XML path the config is built from the inline excel.documentConfig value,
            // which may be null.
            excelDocumentConfig = ExcelConfigurationProvider.loadExcelConfig(null, excelDocumentConfigValue);
            // The per-option overrides are applied only on this branch and only when a
            // configuration exists.
            if (configuration != null) {
                addAdditionalExcelConfig(excelDocumentConfig, configuration);
            }
        }

        return excelDocumentConfig;
    }

    /**
     * Each key that is present overwrites the matching setting on the loaded config; an absent key
     * leaves that setting as loaded. Every key except the soft-return strategy is read with
     * getBoolean.
     */
    private void addAdditionalExcelConfig(ExcelDocumentConfig excelDocumentConfig,
            Configuration configuration) throws FilterServiceException {

        if (configuration.containsKey("excel.generateMultilingualTarget")) { //$NON-NLS-1$
            excelDocumentConfig.setGenerateMultilingualTarget(
                    configuration.getBoolean("excel.generateMultilingualTarget")); //$NON-NLS-1$
        }

        if (configuration.containsKey("excel.extractSheetNames")) { //$NON-NLS-1$
            excelDocumentConfig.setTranslateSheetNames(
                    configuration.getBoolean("excel.extractSheetNames")); //$NON-NLS-1$
        }

        if (configuration.containsKey("excel.translateHiddenCells")) { //$NON-NLS-1$
            excelDocumentConfig.setTranslateHiddenCells(
                    configuration.getBoolean("excel.translateHiddenCells")); //$NON-NLS-1$
        }

        if (configuration.containsKey("excel.extractHeaderAndFooter")) { //$NON-NLS-1$
            excelDocumentConfig.setExtractHeaderAndFooter(
                    configuration.getBoolean("excel.extractHeaderAndFooter")); //$NON-NLS-1$
        }

        if (configuration.containsKey("excel.translateFormulaCells")) { //$NON-NLS-1$
            excelDocumentConfig.setTranslateFormulaCells(
                    configuration.getBoolean("excel.translateFormulaCells")); //$NON-NLS-1$
        }

        if (configuration.containsKey("excel.numberExtractionOnTextCells")) { //$NON-NLS-1$
            excelDocumentConfig.setNumberExtractionOnTextCells(
                    configuration.getBoolean("excel.numberExtractionOnTextCells")); //$NON-NLS-1$
        }

        if (configuration.containsKey("excel.translateDataValidationComments")) { //$NON-NLS-1$
            excelDocumentConfig.setTranslateDataValidationComments(
                    configuration.getBoolean("excel.translateDataValidationComments")); //$NON-NLS-1$
        }

        if (configuration.containsKey("excel.translateHiddenSheets")) { //$NON-NLS-1$
            excelDocumentConfig.setTranslateHiddenSheets(
                    configuration.getBoolean("excel.translateHiddenSheets")); //$NON-NLS-1$
        }

        if (configuration.containsKey("excel.translateCellComments")) { //$NON-NLS-1$
            excelDocumentConfig.setTranslateCellComments(
                    configuration.getBoolean("excel.translateCellComments")); //$NON-NLS-1$
        }

        if (configuration.containsKey("excel.translateDropDownLists")) { //$NON-NLS-1$
            excelDocumentConfig.setTranslateDropDownLists(
                    configuration.getBoolean("excel.translateDropDownLists")); //$NON-NLS-1$
        }

        if (configuration.containsKey("excel.extractCellsInColumnOrder")) { //$NON-NLS-1$
            excelDocumentConfig.setExtractCellOrderByColumn(
                    configuration.getBoolean("excel.extractCellsInColumnOrder")); //$NON-NLS-1$
        }

        // The strategy is read as a string and converted by SoftReturnStrategyType.getType before
        // being stored.
        if (configuration.containsKey("excel.extractSoftReturnStrategy")) { //$NON-NLS-1$
            excelDocumentConfig.setSoftReturnStrategyType(
                    SoftReturnStrategyType.getType(configuration.getString("excel.extractSoftReturnStrategy"))); //$NON-NLS-1$
        }

        if (configuration.containsKey("excel.extractShapesContent")) { //$NON-NLS-1$
        	excelDocumentConfig.setExtractShapesContent(
        			configuration.getBoolean("excel.extractShapesContent")); //$NON-NLS-1$
        }
        
        if (configuration.containsKey("excel.extractChartsContent")) { //$NON-NLS-1$
        	excelDocumentConfig.setExtractChartsContent(
        			configuration.getBoolean("excel.extractChartsContent")); //$NON-NLS-1$
        }        
    }

    /**
     * A requested locale is accepted only when its code matches a target locale declared in some
     * worksheet column, compared case-insensitively; for example "de-DE" matches a configured
     * "DE-de". When the configuration declares no target locales at all, any non-empty request
     * fails.
     */
    private void checkTargetLocalesValidity(List<Locale> submissionTargetLocales,
            Configuration configuration) throws FilterServiceException {
        Set<String> configurationDefinedTargetLocales = 
                loadConfigurationDefinedTargetLocales(configuration);
        Locale submissionLocale;
        String submissionLocaleCode;
        // Stops at the first unmatched locale, so later locales in the list are never checked.
        for (Locale locale : submissionTargetLocales) {
            submissionLocale = locale;
            submissionLocaleCode = submissionLocale.getCode();
            boolean valid = false;
            for (String configurationDefinedLocale : configurationDefinedTargetLocales) {
                if (submissionLocaleCode.equalsIgnoreCase(configurationDefinedLocale)) {
                    valid = true;
                    break;
                }
            }
            if (!valid) {
                throw new FilterServiceException(Messages.getString("ExcelFilterServiceImpl.7")); //$NON-NLS-1$
            }
        }
    }

    /**
     * Collects every non-blank target locale declared on any target column of any worksheet in the
     * resolved config; repeated locales collapse to one entry because the result is a set.
     */
    private Set<String> loadConfigurationDefinedTargetLocales(Configuration configuration) 
            throws FilterServiceException {
        Set<String> configurationDefinedTargetLocales = new HashSet<String>();

        ExcelDocumentConfig config = getDocumentConfig(configuration);
        Map<String, WorksheetConfig> worksheetConfigMap = config.getWorksheetConfigMap();

        // A config with no worksheet map, or an empty one, yields an empty set, which makes
        // checkTargetLocalesValidity reject every requested locale.
        if (worksheetConfigMap != null && !worksheetConfigMap.isEmpty()) {
            WorksheetConfig worksheetConfig;
            List<ColumnConfig> columnConfigs;
            List<TargetColumn> targetColumns;

            Collection<WorksheetConfig> worksheetConfigs = worksheetConfigMap.values();
            for (Iterator<WorksheetConfig> iterator = worksheetConfigs.iterator(); iterator.hasNext();) {
                worksheetConfig = iterator.next();

                // A worksheet with null or empty columns stops collection with an unchecked
                // RuntimeException instead of being skipped.
                if (worksheetConfig.getColumns() == null ||
                        worksheetConfig.getColumns().isEmpty()) {
                    throw new RuntimeException(org.brarimex.filters3.msoffice.excel.Messages
                            .getString("ExcelConfigurationProvider.0")); //$NON-NLS-1$
                }

                columnConfigs = worksheetConfig.getColumns();

                for (Iterator<ColumnConfig> iterator2 = columnConfigs.iterator(); iterator2
                        .hasNext();) {
                    ColumnConfig columnConfig = iterator2.next();

                    // Columns without target columns add no locale to the set.
                    if (columnConfig.getTargetColumns() != null 
                            && !columnConfig.getTargetColumns().isEmpty()) {

                        targetColumns = columnConfig.getTargetColumns();

                        for (Iterator<TargetColumn> iterator3 = targetColumns.iterator(); iterator3
                                .hasNext();) {
                            TargetColumn targetColumn = iterator3.next();

                            // Null and whitespace-only locales are skipped, so a column declared
                            // without a locale does not make every request pass.
                            if (targetColumn.getTargetLocale() != null 
                                    && !targetColumn.getTargetLocale().isBlank()) {
                                configurationDefinedTargetLocales.add(targetColumn.getTargetLocale());
                            }
                        }
                    }
                }
            }
        }
        return configurationDefinedTargetLocales;
    }
    
    /**
     * Reflects only the most recent call to checkFilesForAlignAndGetTheSourceFile on this
     * instance.
     */
    private boolean isMultilingualAlign() {
        return _isMultilingualAlign;
    }

    private void setMultilingualAlign(boolean multilingualAlign) {
        this._isMultilingualAlign = multilingualAlign;
    }
}
