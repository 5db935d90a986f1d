/*
 * Provides the Word filter service: it recognises Word, Word template, RTF and XML word-processing
 * files, turns a source document into an XLIFF document, and writes translated content back into
 * the original format or into a PDF preview. Both directions load the source through the Aspose
 * factory into a Document and check it for a bilingual marker style. They then pick a plain or a
 * bilingual writer or aligner, depending on that check and the flag word.ignoreBiLingualStyles.
 * Extraction runs validate, write, save, checksum in that order, and alignment runs validate,
 * align, then save in a format chosen from the source file's extension. Configuration maps are
 * loaded once per instance in the constructor and handed out by reference.
 */
package org.brarimex.filters3.msoffice.osgi.services.impl;

import com.aspose.words.Document;
import com.aspose.words.OoxmlSaveOptions;
import com.aspose.words.RtfSaveOptions;
import com.aspose.words.Style;
import com.aspose.words.StyleCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.common.ContentDetectionHelper;
import org.brarimex.filters3.msoffice.common.OfficeConfigurationConverterImpl;
import org.brarimex.filters3.msoffice.strategy.OfficeConfigurationHelper;
import org.brarimex.filters3.msoffice.word.WordDocumentAligner;
import org.brarimex.filters3.msoffice.word.WordDocumentWriter;
import org.brarimex.filters3.msoffice.word.bilingual.BilingualWordDocumentAligner;
import org.brarimex.filters3.msoffice.word.bilingual.BilingualWordDocumentWriter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;

/**
 * Each instance holds its own configuration maps, and getNewInstance builds a fresh object instead
 * of copying one, in line with isClonable returning false.
 */
public class WordFilterServiceImpl extends AbstractFilterService {

    public static final String DOC = "doc";

    public static final String DOCX = "docx";

    public static final String RTF = "rtf";

    /**
     * Shared by the flat OPC format and the Word 2003 XML format, so two pretty names map to this
     * one extension.
     */
    public static final String FLAT_OPC_XML = "xml";

    public static final String DOT = "dot";

    public static final String DOTM = "dotm";

    public static final String DOTX = "dotx";

    public static final String DOCM = "docm";

    public static final String DOC_PRETTY_NAME = "MS Word Document (*.doc)";

    public static final String DOCX_PRETTY_NAME = "MS Word 2007 Document (*.docx)";

    public static final String RTF_PRETTY_NAME = "Rich Text Format (*.rtf)";

    public static final String FLAT_OPC_XML_PRETTY_NAME = "Flat OPC XML Word Document Format (*.xml)";

    public static final String DOT_PRETTY_NAME = "MS Word Template (*.dot)";

    public static final String DOTM_PRETTY_NAME = "MS Word Open XML Macro-Enabled Template (*.dotm)";

    public static final String DOTX_PRETTY_NAME = "MS Word Open XML Template (*.dotx)";

    public static final String DOCM_PRETTY_NAME = "MS Word Open XML Macro-Enabled Document (*.docm)";

    /**
     * Has no extension constant of its own; the map and supports both pair it with FLAT_OPC_XML.
     */
    public static final String WORDML_PRETTY_NAME = "Microsoft Word 2003 WordprocessingML document (*.xml)";

    private static final Log _logger = LogFactory.getLog(WordFilterServiceImpl.class);

    /**
     * Built once when the class loads, and getPrettyNameExtensionPairs returns this same HashMap
     * instance to every caller.
     */
    private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS = createPrettyNameExtensionPairsMap();

    /**
     * Filled in the constructor and returned directly by getPossibleConfigurations, so callers see
     * this instance's map and not a copy.
     */
    private Map<String, ConfigurationValueHolder> _configuration;

    private Map<String, ConfigurationValueHolder> _systemConfiguration;

    /**
     * Maps each of the nine pretty names to its extension. FLAT_OPC_XML_PRETTY_NAME and
     * WORDML_PRETTY_NAME both map to xml, so turning the map around by extension would not give
     * one pretty name per extension.
     */
    private static Map<String, String> createPrettyNameExtensionPairsMap() {

        Map<String, String> map = new HashMap<String, String>();

        map.put(DOC_PRETTY_NAME, DOC);

        map.put(DOCX_PRETTY_NAME, DOCX);

        map.put(RTF_PRETTY_NAME, RTF);

        map.put(FLAT_OPC_XML_PRETTY_NAME, FLAT_OPC_XML);

        map.put(DOT_PRETTY_NAME, DOT);

        map.put(DOTM_PRETTY_NAME, DOTM);

        map.put(DOTX_PRETTY_NAME, DOTX);

        map.put(DOCM_PRETTY_NAME, DOCM);

        map.put(WORDML_PRETTY_NAME, FLAT_OPC_XML);

        return map;
    }

    /**
     * The base class gets a default writer and aligner, while the methods below build their own
     * for each call from the parsed document. The Aspose helper is called before any Document is
     * created by this class, and then both configuration maps are loaded for this instance.
     */
    public WordFilterServiceImpl() {

        super(new WordDocumentWriter(), new WordDocumentAligner());

        AsposeFactoryHelper.loadLicenseFile();

        _configuration = OfficeConfigurationHelper.getWordConfiguration();

        _systemConfiguration = OfficeConfigurationHelper.getWordSystemConfiguration();
    }

    /**
     * Kept for the older signature. The Configuration argument is ignored, because alignment reads
     * its settings from the XLIFF document itself.
     */
    @Deprecated
    public void align(File sourceFile, XliffDocument xliffDocument, File outputFile, Configuration config,
                      XliffNotificationListener listener)
            throws XliffNotificationException, FilterServiceException {

        align(sourceFile, xliffDocument, outputFile, listener);
    }

    /**
     * Writes the translated document in its native format by running the shared alignment path
     * with isPreview set to false.
     */
    @Override
    public void align(File sourceFile, XliffDocument xliffDocument, File outputFile, XliffNotificationListener aliLinesStep2)
            throws XliffNotificationException, FilterServiceException {

        alignToDocumentOrPdf(sourceFile, xliffDocument, outputFile,
                aliLinesStep2, false);
    }

    /**
     * Kept for the older signature; the Configuration argument is not used.
     */
    @Deprecated
    public void createPdfPreview(File sourceFile, XliffDocument xliffDocument,
                                 File outputFile, Configuration config, XliffNotificationListener listener)
            throws XliffNotificationException, FilterServiceException {

        createPdfPreview(sourceFile, xliffDocument, outputFile, listener);
    }

    /**
     * Runs the same alignment as align, but the result is saved as a PDF preview instead of in the
     * native format.
     */
    @Override
    public void createPdfPreview(File sourceFile, XliffDocument xliffDocument,
                                 File outputFile, XliffNotificationListener aliLinesStep2)
            throws XliffNotificationException, FilterServiceException {

        alignToDocumentOrPdf(sourceFile, xliffDocument, outputFile,
                aliLinesStep2, true);
    }

    /**
     * Parses the source, detects bilingual markup and lets a writer extract segments into XLIFF.
     * sourceFile, fullXliffFile and sourceLocale are required and each raises
     * FilterServiceException when null, while a null targetLocale, listener or metaProperties just
     * skips the matching step.
     */
    @Override
    public XliffDocument createXliffDocument(File sourceFile, File fullXliffFile,
                                             Locale sourceLocale, Locale targetLocale, Configuration metaProperties,
                                             Integer maxSegmentCount, XliffNotificationListener listener)
            throws XliffNotificationException, FilterServiceException {

        if (sourceFile == null) {

            throw new FilterServiceException(Messages.getString(
                    "WordFilterServiceImpl.3")); //$NON-NLS-1$

        }

        if (fullXliffFile == null) {

            throw new FilterServiceException(Messages.getString(
                    "WordFilterServiceImpl.4")); //$NON-NLS-1$

        }

        if (sourceLocale == null) {

            throw new FilterServiceException(Messages.getString(
                    "WordFilterServiceImpl.5")); //$NON-NLS-1$

        }

        Document document = getDocumentInstance(sourceFile);

        WordDocumentWriter writer = null;

        // Detection has to come before the writer is built, because createWriter chooses the
        // writer class from this flag.
        boolean bilingual = isBilingual(document);

        writer = createWriter(sourceFile, sourceLocale, metaProperties, document, bilingual);

        if (targetLocale != null) {

            writer.setTargetLocale(targetLocale);

        }

        if (listener != null) {

            writer.registerListener(listener);

        }

        // Applied after construction, so the writer holds the caller's settings before write runs.
        if (metaProperties != null) {

            writer.addWordConfiguration(metaProperties);
        }

        // maxSegmentCount is passed on unchanged, and the writer decides how a null or small value
        // limits extraction.
        writer.write(maxSegmentCount);

        // The XLIFF file is saved before the source file's checksum is handed to the writer.
        writer.save(fullXliffFile);

        try {

            // An IOException while reading the source for the checksum is rethrown as
            // FilterServiceException, with the cause kept.
            writer.setMd5Checksum(sourceFile);

        } catch (IOException e) {
            throw new FilterServiceException(Messages.getString(
                    "WordFilterServiceImpl.6"), e); //$NON-NLS-1$
        }

        if (listener != null) {

            writer.unregisterListener(listener);
        }

        XliffDocument doc = writer.getXliffDocument();

        return doc;
    }

    /**
     * Normalised through XliffDatatypeEnum, so the value follows the datatype naming used by the
     * XLIFF layer.
     */
    public String getDatatype() {

        return XliffDatatypeEnum.normalizeDatatype("ms-word"); //$NON-NLS-1$

    }

    /**
     * Returns a fresh instance, which reruns the constructor and reloads both configuration maps.
     */
    @Override
    public ContentDetector<FilterService> getNewInstance() {

        WordFilterServiceImpl filter = new WordFilterServiceImpl();

        return filter;
    }

    public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {

        return _configuration;
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {

        return _systemConfiguration;
    }

    @Override
    public Map<String, String> getPrettyNameExtensionPairs() {

        return PRETTY_NAME_EXTENSION_PAIRS;
    }

    /**
     * Builds a new list on each call, so callers may change it. It has nine entries, one more than
     * getSupportedExtensions, because two XML formats share the xml extension.
     */
    @Override
    public List<String> getPrettyNames() {

        List<String> prettyNames = new ArrayList<>();

        prettyNames.add(DOC_PRETTY_NAME);

        prettyNames.add(DOCX_PRETTY_NAME);

        prettyNames.add(RTF_PRETTY_NAME);

        prettyNames.add(FLAT_OPC_XML_PRETTY_NAME);

        prettyNames.add(DOT_PRETTY_NAME);

        prettyNames.add(DOTM_PRETTY_NAME);

        prettyNames.add(DOTX_PRETTY_NAME);

        prettyNames.add(DOCM_PRETTY_NAME);

        prettyNames.add(WORDML_PRETTY_NAME);

        return prettyNames;
    }

    /**
     * Eight extensions, each listed once, with xml covering both XML formats.
     */
    public List<String> getSupportedExtensions() {

        List<String> extensions = new ArrayList<String>();

        extensions.add(DOC);

        extensions.add(DOCX);

        extensions.add(RTF);

        extensions.add(FLAT_OPC_XML);

        extensions.add(DOT);

        extensions.add(DOTM);

        extensions.add(DOTX);

        extensions.add(DOCM);

        return extensions;
    }

    public boolean isClonable() {

        return false;
    }

    /**
     * Tests the file against each format in a fixed order and reports the first match with
     * priority Integer.MAX_VALUE. A file that matches none of the tests gets null. Whenever more
     * than one test would accept a file, this order decides the reported pretty name and
     * extension, so reordering the branches can change the result.
     */
    public ContentDetectorInfo<FilterService> supports(File sourceFile,
                                                       List<File> configFiles) {

        ContentDetectorInfo<FilterService> FilterInfo = null;

        if (ContentDetectionHelper.isBinaryWord(sourceFile)) {

            FilterInfo = new ContentDetectorInfo<>(
                    Integer.MAX_VALUE, null, this);

            FilterInfo.setPrettyName(DOC_PRETTY_NAME);

            FilterInfo.setExtension(DOC);
        } else if (ContentDetectionHelper.is2003WordMlFile(sourceFile)) {

            FilterInfo = new ContentDetectorInfo<>(
                    Integer.MAX_VALUE, null, this);

            FilterInfo.setPrettyName(WORDML_PRETTY_NAME);

            FilterInfo.setExtension(FLAT_OPC_XML);
        } else if (ContentDetectionHelper.isFlatOpcXmlWordFile(sourceFile)) {
            FilterInfo = new ContentDetectorInfo<>(
                    Integer.MAX_VALUE, null, this);

            FilterInfo.setPrettyName(FLAT_OPC_XML_PRETTY_NAME);

            FilterInfo.setExtension(FLAT_OPC_XML);
        } else if (ContentDetectionHelper.isOpenXMLWord(sourceFile)) {
            FilterInfo = new ContentDetectorInfo<>(
                    Integer.MAX_VALUE, null, this);

            FilterInfo.setPrettyName(DOCX_PRETTY_NAME);

            FilterInfo.setExtension(DOCX);
        } else if (ContentDetectionHelper.isRTFfomat(sourceFile)) {

            FilterInfo = new ContentDetectorInfo<>(
                    Integer.MAX_VALUE, null, this);

            FilterInfo.setPrettyName(RTF_PRETTY_NAME);

            FilterInfo.setExtension(RTF);
        } else if (ContentDetectionHelper.isDocm(sourceFile)) {

            FilterInfo = new ContentDetectorInfo<>(
                    Integer.MAX_VALUE, null, this);

            FilterInfo.setPrettyName(DOCM_PRETTY_NAME);

            FilterInfo.setExtension(DOCM);
        } else if (ContentDetectionHelper.isDot(sourceFile)) {

            FilterInfo = new ContentDetectorInfo<>(
                    Integer.MAX_VALUE, null, this);

            FilterInfo.setPrettyName(DOT_PRETTY_NAME);

            FilterInfo.setExtension(DOT);
        } else if (ContentDetectionHelper.isDotm(sourceFile)) {

            FilterInfo = new ContentDetectorInfo<>(
                    Integer.MAX_VALUE, null, this);

            FilterInfo.setPrettyName(DOTM_PRETTY_NAME);

            FilterInfo.setExtension(DOTM);
        } else if (ContentDetectionHelper.isDotx(sourceFile)) {

            FilterInfo = new ContentDetectorInfo<>(
                    Integer.MAX_VALUE, null, this);

            FilterInfo.setPrettyName(DOTX_PRETTY_NAME);

            FilterInfo.setExtension(DOTX);

        }

        return FilterInfo;
    }

    public boolean supportsPdfPreview() {

        return true;
    }

    /**
     * Shared core of align and createPdfPreview; isPreview only changes how the aligned document
     * is saved.
     */
    private void alignToDocumentOrPdf(File sourceFile, XliffDocument xliffDocument,
                                      File outputFile, XliffNotificationListener aliLinesStep2,
                                      boolean isPreview)
            throws XliffNotificationException, FilterServiceException {

        if (xliffDocument == null) {

            throw new FilterServiceException(Messages.getString(
                    "WordFilterServiceImpl.1")); //$NON-NLS-1$

        }

        // Without an explicit source, the path stored in the XLIFF document is used, and that file
        // must exist on disk.
        if (sourceFile == null) {

            sourceFile = new File(xliffDocument.getOriginalFile());

            if (!sourceFile.exists()) {

                throw new FilterServiceException(Messages.getString(
                        "WordFilterServiceImpl.0")); //$NON-NLS-1$
            }
        }

        if (outputFile == null) {

            throw new FilterServiceException(Messages.getString(
                    "WordFilterServiceImpl.2")); //$NON-NLS-1$

        }

        Document document = getDocumentInstance(sourceFile);

        boolean bilingual = isBilingual(document);

        OfficeConfigurationConverterImpl converter = new OfficeConfigurationConverterImpl();

        // Alignment reads the settings carried by the XLIFF document, converted for Office, and
        // not a Configuration passed in by the caller.
        Configuration config = xliffDocument.getConfiguration(converter);

        WordDocumentAligner aligner = createAligner(xliffDocument, config,
                document, bilingual);

        if (aliLinesStep2 != null) {

            aligner.registerListener(aliLinesStep2);
        }

        // align must finish before the document is saved, and the document to save is taken back
        // from the aligner rather than reusing the local variable.
        aligner.align();

        try {

            document = aligner.getWordDocument();

            if (!isPreview) {

                // The output format follows the source file's extension, compared ignoring case.
                // For example, source Report.RTF takes the RTF branch even when outputFile is
                // named out.doc.
                if (RTF.equalsIgnoreCase(FilenameUtils.getExtension(sourceFile.getName()))) {

                    RtfSaveOptions rtfSaveOptions = new RtfSaveOptions();
                    // Skips the extra image data that would otherwise be written for older RTF
                    // readers.
                    rtfSaveOptions.setExportImagesForOldReaders(false);
                    document.save(outputFile.getAbsolutePath(), rtfSaveOptions);

                } else if (FLAT_OPC_XML.equalsIgnoreCase(FilenameUtils.getExtension(sourceFile.getName()))) {

                    // Aspose save format code for the XML output
                    OoxmlSaveOptions ooxmlSaveOptions = new OoxmlSaveOptions(24);
                    document.save(outputFile.getAbsolutePath(), ooxmlSaveOptions);
                } else {

                    // Any other extension, including doc, docx and the template types, uses the
                    // overload in which Aspose picks the format from the extension of outputFile.
                    document.save(outputFile.getAbsolutePath());
                }
            }

            else {

                // A failure while saving the preview is wrapped in a RuntimeException carrying the
                // PdfPreview.0 message, and the outer catch then wraps it once more.
                try {

                    // Aspose save format code for the PDF preview
                    document.save(outputFile.getAbsolutePath(),
                            40);

                } catch (Exception e) {

                    throw new RuntimeException(Messages.getString(
                            "PdfPreview.0"), e); //$NON-NLS-1$

                }
            }

        } catch (Exception e) {

            // Every save failure leaves this method as an unchecked RuntimeException and not as a
            // FilterServiceException.
            throw new RuntimeException(e);
        }

        if (aliLinesStep2 != null) {

            aligner.unregisterListener(aliLinesStep2);
        }
    }

    /**
     * A plain aligner is used unless the document is bilingual and word.ignoreBiLingualStyles is
     * false; the flag defaults to true when it is absent. If building the bilingual aligner
     * throws, the error is only logged.
     */
    private WordDocumentAligner createAligner(XliffDocument xliffDocument,
                                              Configuration config, Document document, boolean bilingual) {

        WordDocumentAligner aligner = null;

        if (!bilingual) {

            aligner = new WordDocumentAligner(document, xliffDocument);
        } else {

            boolean ignoreBilang = config.getBoolean(
                    "word.ignoreBiLingualStyles", true);

            if (ignoreBilang) {

                aligner = new WordDocumentAligner(document, xliffDocument);
            } else {

                try {

                    aligner = new BilingualWordDocumentAligner(document,
                            xliffDocument);
                } catch (Exception e) {

                    _logger.error(e);
                }
            }
        }

        return aligner;
    }

    /**
     * Opens the file, lets the Aspose factory build the Document, then closes the stream. A
     * missing or unreadable file comes out as a RuntimeException wrapping the IOException.
     */
    private Document getDocumentInstance(File sourceFile) {

        InputStream inStream;

        try {

            inStream = new FileInputStream(sourceFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        AsposeFactory factory = AsposeFactoryHelper.getAsposeFactory();

        Document document = factory.createDocumentInstance(inStream);

        try {

            // The stream is closed only once the Document is built, so the factory has to finish
            // reading it inside createDocumentInstance.
            inStream.close();
        } catch (IOException e) {

            throw new RuntimeException(e);
        }

        return document;
    }

    /**
     * A document counts as bilingual when its style collection holds a style named tw4winMark. A
     * null lookup or an exception from the lookup leaves the result false, and the exception is
     * only logged.
     */
    private boolean isBilingual(Document document) {

        boolean isBil = false;

        StyleCollection coll = document.getStyles();

        Style mrk = null;

        try {

            mrk = coll.get("tw4winMark");
        } catch (Exception e) {

            _logger.error(e);
        }

        if (mrk != null) {

            isBil = true;
        }

        return isBil;
    }

    /**
     * Package-private, unlike the other helpers. It works like createAligner, except that a null
     * metaProperties counts as ignoring bilingual styles, so a bilingual writer is only built when
     * a configuration sets the flag to false explicitly.
     */
    WordDocumentWriter createWriter(File sourceFile, Locale sourceLocale, Configuration metaProperties, Document document,
                                    boolean bilingual) {

        WordDocumentWriter writer = null;

        if (!bilingual) {

            writer = new WordDocumentWriter(document, sourceLocale,
                    sourceFile.getAbsolutePath());
        } else {
            // without a configuration the default (ignore bilingual styles) applies
            boolean ignoreBilang = metaProperties == null
                    || metaProperties.getBoolean("word.ignoreBiLingualStyles", true);

            if (ignoreBilang) {

                writer = new WordDocumentWriter(document, sourceLocale,
                        sourceFile.getAbsolutePath());
            } else {
                try {

                    // Construction errors are logged rather than rethrown.
                    writer = new BilingualWordDocumentWriter(document, sourceLocale,
                            sourceFile.getAbsolutePath());
                } catch (Exception e) {

                    _logger.error(e);
                }
            }
        }

        return writer;
    }
}
