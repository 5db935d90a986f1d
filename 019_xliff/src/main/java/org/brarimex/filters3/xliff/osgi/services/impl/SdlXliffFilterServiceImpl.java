/*
 * Provides the filter service for SDL XLIFF files: it recognises them by extension and XML
 * namespaces, converts an original file into a working XLIFF document, and merges a working
 * document back into a target file. createXliffDocument drives XliffConverter and align drives
 * XliffMerger. Each of those calls registers the caller's listener only for its own duration and
 * wraps the work in start and end notifications. Any failure is wrapped in FilterServiceException,
 * and the output file is deleted. The superclass receives the paragraph reader and aligner used
 * for queue-based processing.
 */
package org.brarimex.filters3.xliff.osgi.services.impl;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationTypesEnum;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.DefaultFileInfo;
import org.brarimex.filters3.filterservice.FileInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.xliff.Messages;
import org.brarimex.filters3.xliff.filter.XliffConverter;
import org.brarimex.filters3.xliff.merge.XliffMerger;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.XliffTag;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.brarimex.foundation3.xml.XmlParser;

/**
 * FilterService implementation which is hooked to the OSGI services manager
 */
public class SdlXliffFilterServiceImpl extends AbstractFilterService {
    public static final String DATATYPE = "sdlxliff";
    public static final String EXTENSION_SDLXLIFF = "sdlxliff";
    public static final String PRETTY_NAME_SDLXLIFF = "SDL XLIFF (*.sdlxliff)";

    /**
     * Filled once by the static block with the single SDL XLIFF pair, and returned as the same
     * instance by getPrettyNameExtensionPairs.
     */
    private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS = new HashMap<String, String>();

    static {
        PRETTY_NAME_EXTENSION_PAIRS.put(PRETTY_NAME_SDLXLIFF, EXTENSION_SDLXLIFF);
    }

    private Map<String, ConfigurationValueHolder> _systemConfiguration;

    public SdlXliffFilterServiceImpl() {
        super(new XliffDocumentWriter(), new XliffDocumentAligner());

        // Empty and unmodifiable, so this filter offers no system-level options and callers cannot
        // add any.
        _systemConfiguration = Collections.unmodifiableMap(new LinkedHashMap<>());
    }

    @Override
    public void align(File originalFile, XliffDocument workingFile, File targetFile, Configuration configuration,
                      XliffNotificationListener listener) throws XliffNotificationException, FilterServiceException {
        // Null checks happen before notifications start, so rejected calls send the listener
        // nothing.
        if (workingFile == null) {
            throw new FilterServiceException("null xliff file");
        }

        if (targetFile == null) {
            throw new FilterServiceException("null target file");
        }

        // A working document without hidden segments is rejected with IllegalArgumentException
        // rather than FilterServiceException, also before any notification.
        if (!workingFile.useHiddenSegments()) {
            throw new IllegalArgumentException(Messages.getString("XLIFFAligner.0"));
        }

        XliffNotificationSupport notificationSupport = new XliffNotificationSupport();
        notificationSupport.registerListener(listener);

        XliffNotificationUtils.notifyStartSave(notificationSupport);
        Writer out = null;
        try {
            XliffMerger xliffMerger = new XliffMerger();
            xliffMerger.setConfiguration(configuration);
            // A null originalFile fails here inside the try, so it still ends as
            // FilterServiceException with the target deleted.
            Document alignedDocument = xliffMerger.align(originalFile.getAbsolutePath(), workingFile);
            out = new FileWriterWithEncoding(targetFile.getAbsolutePath(), "UTF8");
            alignedDocument.write(out);
        } catch (Throwable ex) {
            // The writer is closed before deleting so the partially written target file can be
            // removed; the finally block closes it again, which closeQuietly tolerates.
            IOUtils.closeQuietly(out);
            FileUtils.deleteQuietly(targetFile);
            throw new FilterServiceException(ex);
        } finally {
            IOUtils.closeQuietly(out);
            // End-save is sent and the listener unregistered on success and failure alike.
            XliffNotificationUtils.notifyEndSave(notificationSupport);
            notificationSupport.unregisterListener(listener);
        }
    }

    @Override
    public XliffDocument createXliffDocument(File originalFile, File workingFile, Locale originalLocale, Locale targetLocale, Configuration configuration, Integer paraPerPage, XliffNotificationListener listener) throws XliffNotificationException, FilterServiceException {
        XliffNotificationSupport notificationSupport = new XliffNotificationSupport();
        notificationSupport.registerListener(listener);

        XliffNotificationUtils.notifyStart(notificationSupport);
        // Progress is reported as complete (1 of 1) before conversion begins; no finer progress is
        // sent.
        XliffNotificationUtils.notifyPercentage(notificationSupport, 1, 1);
        try {
            XliffConverter xliffConverter = new XliffConverter();
            xliffConverter.setConfiguration(configuration);
            xliffConverter.setParaPerPage(paraPerPage);
            xliffConverter.setProjectSrcLocale(originalLocale);
            xliffConverter.setProjectTrgLocale(targetLocale);
            // The converter gets the raw datatype string, while getDatatype reports the normalized
            // form.
            xliffConverter.setDatatype(DATATYPE);
            xliffConverter.convertDocument(originalFile, workingFile);
            return new XliffDocument(workingFile);
        } catch (Throwable ex) {
            // A failed conversion deletes the working file so no half-written XLIFF is left
            // behind.
            FileUtils.deleteQuietly(workingFile);
            throw new FilterServiceException(ex);
        } finally {
            XliffNotificationUtils.notifyEnd(notificationSupport);
            notificationSupport.unregisterListener(listener);
        }
    }

    @Override
    public String getDatatype() {
        return XliffDatatypeEnum.normalizeDatatype(DATATYPE);
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
        // A new ordered map is built on every call, so insertion order fixes the option order and
        // callers may modify their copy.
        Map<String, ConfigurationValueHolder> configuration = new LinkedHashMap<>();

        // Both options are booleans over {true, false}; they differ only in key, label and the
        // fourth constructor argument.
        ConfigurationValueHolder holder = new ConfigurationValueHolder(
                ConfigurationTypesEnum.BOOLEAN, "Lock html tags and entities",
                Arrays.asList(new Boolean[]{true, false}), false, true, false);

        configuration.put("filter.xliff.source.extractas.html", holder);

        holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                "Change segment status to Translated", Arrays
                .asList(new Boolean[]{true, false}), true, true, false);

        configuration.put("filter.xliff.handle.sdl-translated", holder);

        return configuration;
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {
        return _systemConfiguration;
    }

    @Override
    public List<String> getPrettyNames() {
        // Returns a new list on each call, holding the single pretty name.
        List<String> prettyNames = new ArrayList<String>();
        prettyNames.add(PRETTY_NAME_SDLXLIFF);
        return prettyNames;
    }

    @Override
    public List<String> getSupportedExtensions() {
        // Returns a new list on each call, holding the single extension.
        List<String> extensions = new ArrayList<String>();
        extensions.add(EXTENSION_SDLXLIFF);
        return extensions;
    }

    @Override
    public Map<String, String> getPrettyNameExtensionPairs() {
        return PRETTY_NAME_EXTENSION_PAIRS;
    }

    @Override
    public boolean isClonable() {
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ContentDetectorInfo<FilterService> supports(File file, List<File> subRules) {
        // Returns null unless all checks pass. The extension must be "sdlxliff" in any case, the
        // file must parse as XML, and the root must be the XLIFF root with no namespace or an
        // XLIFF 1.0–1.2 namespace. It must also declare the SDL namespace. For example,
        // "a.SDLXLIFF" with an XLIFF 1.2 root but no SDL namespace declaration yields null. A name
        // without an extension gives an empty extension and also yields null.
        ContentDetectorInfo<FilterService> info = new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null, this);
        String extension = FilenameUtils.getExtension(file.getName());
        if (!extension.equalsIgnoreCase(EXTENSION_SDLXLIFF)) {
            return null;
        }
        try {
            Document xliff = XmlParser.parseXmlFile(file.getAbsolutePath());
            Element root = xliff.getRootElement();
            Namespace namespace = root.getNamespace();
            String nsURI = null;
            // A missing or blank namespace URI is accepted as plain XLIFF through the isBlank test
            // below.
            if (namespace != null) {
                nsURI = namespace.getText();
            }
            if (XliffTag.ROOT.tag().equals(root.getName())
                    && (StringUtils.isBlank(nsURI) || "urn:oasis:names:tc:xliff:document:1.0".equals(nsURI) || "urn:oasis:names:tc:xliff:document:1.1".equals(nsURI) || "urn:oasis:names:tc:xliff:document:1.2"
                    .equals(nsURI))) {
                if (root.getNamespaceForURI("http://sdl.com/FileTypes/SdlXliff/1.0") == null) {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Throwable t) {
            return null;
        }
        info.setExtension(EXTENSION_SDLXLIFF);
        info.setPrettyName(PRETTY_NAME_SDLXLIFF);
        return info;
    }

    /**
     * Reads source and target locales from the XLIFF file element. Any failure returns null
     * instead of throwing, including a wrong root, unparsable XML or a missing file element.
     */
    public FileInfo getFileInfo(File file) throws FilterServiceException {
        try {
            Document xliff = XmlParser.parseXmlFile(file.getAbsolutePath());

            Element root = xliff.getRootElement();

            if (!XliffTag.ROOT.tag().equals(root.getName())) {
                return null;
            }

            // Only the first file element is read, so a multi-file document reports that file's
            // locales.
            Element xliffFileElement = root.element(XliffTag.FILE.tag());

            String srcLanguage = xliffFileElement.attributeValue(XliffAttribute.SOURCE_LOCALE.attribute());
            String trgLanguage = xliffFileElement.attributeValue(XliffAttribute.TARGET_LOCALE.attribute());

            Locale sourceLocale = Locale.makeLocale(srcLanguage);

            Locale targetLocale = null;
            // A blank or absent target language gives a null target locale; the source value goes
            // to makeLocale unchecked.
            if (StringUtils.isNotBlank(trgLanguage)) {
                targetLocale = Locale.makeLocale(trgLanguage);
            }

            return new DefaultFileInfo(sourceLocale, targetLocale);
        } catch (Throwable t) {
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public ContentDetector<FilterService> getNewInstance() {
        // Each call yields a separate service with its own reader and aligner.
        SdlXliffFilterServiceImpl filter = new SdlXliffFilterServiceImpl();
        return filter;
    }
}
