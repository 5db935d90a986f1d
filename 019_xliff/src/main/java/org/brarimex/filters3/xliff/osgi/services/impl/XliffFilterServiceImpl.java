/*
 * Implements the XLIFF filter service. supports() accepts a file by its extension plus a parse of
 * its root element and namespace, and getFileInfo reads the locales from the first file element.
 * createXliffDocument converts an input file into an XLIFF file through XliffConverter. align
 * merges a translated XliffDocument back over the source file through XliffMerger and writes the
 * result as UTF-8. Both conversion and alignment register the listener, send a start notice, and
 * in finally send the end notice and unregister it; on any failure they delete the output file and
 * rethrow the error as FilterServiceException.
 */
package org.brarimex.filters3.xliff.osgi.services.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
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
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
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
import org.brarimex.filters3.xliff.filter.SubRelocator;
import org.brarimex.filters3.xliff.filter.XliffConverter;
import org.brarimex.filters3.xliff.merge.XliffMerger;
import org.brarimex.filters3.xliff.utils.XliffFilterConfigurationConverter;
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

public class XliffFilterServiceImpl
    extends AbstractFilterService {

    public static final String DATATYPE = "xliff";

    public static final String EXTENSION_XLIFF = "xliff";

    public static final String EXTENSION_XLF = "xlf";

    public static final String PRETTY_NAME_XLIFF = "XLIFF (*.xliff)";

    public static final String PRETTY_NAME_XLF = "XLIFF (*.xlf)";

    /**
     * Maps each display name to its extension, filled once by the static block below;
     * getPrettyNameExtensionPairs returns this same mutable HashMap instance to every caller.
     */
    private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS = new HashMap<String, String>();
    /**
     * Empty and unmodifiable, so this filter offers no system configurations, and a put on the
     * returned map throws UnsupportedOperationException.
     */
    private Map<String, ConfigurationValueHolder> _systemConfiguration = Collections
        .unmodifiableMap(new LinkedHashMap<String, ConfigurationValueHolder>());

    static {
        PRETTY_NAME_EXTENSION_PAIRS.put(PRETTY_NAME_XLF, EXTENSION_XLF);
        PRETTY_NAME_EXTENSION_PAIRS.put(PRETTY_NAME_XLIFF, EXTENSION_XLIFF);
    }

    public XliffFilterServiceImpl() {
        super(new XliffDocumentWriter(), new XliffDocumentAligner());
    }

    @Override
    public void align(File sourceFile, XliffDocument xliffFile,
        File targetFile, Configuration options,
        XliffNotificationListener listener)
        throws XliffNotificationException, FilterServiceException {
        // These argument checks run before the listener is registered, so a rejected call sends no
        // start or end notification.
        if (xliffFile == null) {
            throw new FilterServiceException("null xliff file");
        }

        if (targetFile == null) {
            throw new FilterServiceException("null target file");
        }

        // Alignment needs a document that uses hidden segments; otherwise this throws
        // IllegalArgumentException rather than FilterServiceException, and nothing is written to
        // targetFile.
        if (xliffFile.useHiddenSegments() == false) {
            throw new IllegalArgumentException(
                Messages.getString("XLIFFAligner.0")); //$NON-NLS-1$
        }

        XliffNotificationSupport notification = new XliffNotificationSupport();
        notification.registerListener(listener);
        XliffNotificationUtils.notifyStartSave(notification);

        try {
            XliffMerger merger = new XliffMerger();
            merger.setConfiguration(options);
            Document doc =
                merger.align(sourceFile.getAbsolutePath(), xliffFile);

            // The try-with-resources closes the writer and stream before the sub restore below, so
            // SubRelocator re-reads a fully flushed file from the same path.
            try (FileOutputStream outputStrem = new FileOutputStream(
                targetFile);
                Writer writer = new OutputStreamWriter(outputStrem,
                    StandardCharsets.UTF_8);) {
                doc.write(writer);
            }

            // We need to Restore [SUB]
            Configuration config = xliffFile.getConfiguration(
                new XliffFilterConfigurationConverter());
            // The flag comes from the configuration stored inside the XliffDocument, decoded by
            // XliffFilterConfigurationConverter; a missing configuration (null) or missing key
            // counts as false, and then the written file is left as is.
            boolean hasSubs = config != null
                && config.getBoolean(
                    XliffFilterConfigurationConverter.OPTIONS_XLIFF_EXTRACTED_SUBS,
                    false);
            if (hasSubs) {
                try {
                    SubRelocator relocator = new SubRelocator();
                    relocator.restoreSub(targetFile.getAbsolutePath());
                }
                catch (DocumentException | IOException e) {
                    // This RuntimeException carries only a message, not the cause; the outer catch
                    // then deletes targetFile and wraps it in FilterServiceException.
                    throw new RuntimeException(
                        String.format(Messages.getString("XLIFFFilter.8"), //$NON-NLS-1$
                            targetFile.getAbsolutePath()));
                }
            }
        }
        catch (Throwable ex) {
            // Catching Throwable means any error, including one from restoring subs after a
            // successful write, removes the output so no partial file is left behind.
            FileUtils.deleteQuietly(targetFile);
            throw new FilterServiceException(ex);
        }
        finally {
            // Runs on success and failure alike, so every start notice sent above is paired with
            // an end notice.
            XliffNotificationUtils.notifyEndSave(notification);
            notification.unregisterListener(listener);
        }
    }

    @Override
    public XliffDocument createXliffDocument(File inputFile,
        File targetXliffFile, Locale sourceLocale, Locale targetLocale,
        Configuration options, Integer maxParaPerPage,
        XliffNotificationListener listener)
        throws XliffNotificationException, FilterServiceException {

        XliffNotificationSupport notification = new XliffNotificationSupport();
        notification.registerListener(listener);
        XliffNotificationUtils.notifyStart(notification);
        // Progress is reported once with 1 and 1 before conversion starts; no further percentage
        // calls are made while converting.
        XliffNotificationUtils.notifyPercentage(notification, 1, 1);

        try {
            XliffConverter converter = new XliffConverter();
            converter.setConfiguration(options);
            // maxParaPerPage is passed through unchanged and may be null.
            converter.setParaPerPage(maxParaPerPage);
            converter.setProjectSrcLocale(sourceLocale);
            converter.setProjectTrgLocale(targetLocale);
            converter.setDatatype(DATATYPE);
            converter.convertDocument(inputFile, targetXliffFile);

            // The returned document is loaded from the file the converter just wrote.
            return new XliffDocument(targetXliffFile);
        }
        catch (Throwable ex) {
            // Deletes whatever is at targetXliffFile, including a file that existed before this
            // call.
            FileUtils.deleteQuietly(targetXliffFile);
            throw new FilterServiceException(ex);
        }
        finally {
            XliffNotificationUtils.notifyEnd(notification);
            notification.unregisterListener(listener);
        }
    }

    @Override
    public String getDatatype() {
        return XliffDatatypeEnum.normalizeDatatype(DATATYPE);
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
        Map<String, ConfigurationValueHolder> result = new LinkedHashMap<String, ConfigurationValueHolder>();

        // A new map is built on each call, with one boolean option whose allowed values are true
        // and false, keyed by the property name below.
        ConfigurationValueHolder holder = new ConfigurationValueHolder(
            ConfigurationTypesEnum.BOOLEAN, "Lock html tags and entities", //$NON-NLS-1$
            Arrays.asList(new Boolean[] { true, false }), false, true, false);
        result.put("filter.xliff.content.extractas.html", holder); //$NON-NLS-1$

        return result;
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {
        return _systemConfiguration;
    }

    @Override
    public List<String> getPrettyNames() {
        // Returns a new list on each call, ordered .xliff then .xlf; getSupportedExtensions uses
        // the same order.
        List<String> prettyNames = new ArrayList<String>();
        prettyNames.add(PRETTY_NAME_XLIFF);
        prettyNames.add(PRETTY_NAME_XLF);
        return prettyNames;
    }

    @Override
    public List<String> getSupportedExtensions() {
        List<String> extensions = new ArrayList<String>();
        extensions.add(EXTENSION_XLIFF);
        extensions.add(EXTENSION_XLF);
        return extensions;
    }

    @Override
    public Map<String, String> getPrettyNameExtensionPairs() {
        return PRETTY_NAME_EXTENSION_PAIRS;
    }

    @Override
    public boolean isClonable() {
        // Not clonable; getNewInstance supplies a fresh instance instead.
        return false;
    }

    @Override
    public ContentDetectorInfo<FilterService> supports(File file,
        List<File> fileInfoList) {

        // Built before the checks but returned only if every check below passes; every rejection
        // path returns null instead.
        ContentDetectorInfo<FilterService> info =
            new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE,
                null, this);

        // getExtension yields an empty string for a name without a dot, which fails both
        // comparisons; the comparisons ignore case, so "Doc.XLF" passes.
        String extension = FilenameUtils.getExtension(file.getName());
        if (!extension.equalsIgnoreCase(EXTENSION_XLIFF)
            && !extension.equalsIgnoreCase(EXTENSION_XLF)) {
            return null;
        }

        try {

            // The whole file is parsed here, so detection costs a full XML read for every
            // candidate with a matching extension.
            Document xliff =
                XmlParser.parseXmlFile(file.getAbsolutePath());
            Element root = xliff.getRootElement();

            Namespace xliffNamespace = root.getNamespace();
            String nsURI =
                (xliffNamespace != null) ? xliffNamespace.getText() : null;

            // With && binding tighter than ||, a file is rejected when the root name differs, or
            // when a namespace is present and is none of the three listed; for example, a root
            // "xliff" with no namespace passes, while one with any other namespace URI is
            // rejected.
            if (!XliffTag.ROOT.tag().equals(root.getName())
                || StringUtils.isNotBlank(nsURI)
                    && !"urn:oasis:names:tc:xliff:document:1.0".equals(nsURI) //$NON-NLS-1$
                    && !"urn:oasis:names:tc:xliff:document:1.1".equals(nsURI) //$NON-NLS-1$
                    && !"urn:oasis:names:tc:xliff:document:1.2".equals(nsURI)) { //$NON-NLS-1$

                // not a plain XLIFF 1.0 - 1.2 document
                return null;
            }

            // SDL XLIFF and memoQ XLIFF are not supported by this filter
            if (root.getNamespaceForURI("http://sdl.com/FileTypes/SdlXliff/1.0") != null //$NON-NLS-1$
                || root.getNamespaceForURI("MQXliff") != null) { //$NON-NLS-1$
                // A root that declares either of these namespace URIs is left to other filters
                // even though it passed the checks above.
                return null;
            }
        }
        catch (Throwable ex) {
            // Unreadable or malformed XML simply means "not supported" rather than an error.
            return null;
        }

        // Sets the canonical lowercase extension and its display name that match the file's
        // extension, ignoring case.
        if (extension.equalsIgnoreCase(EXTENSION_XLIFF)) {
            info.setExtension(EXTENSION_XLIFF);
            info.setPrettyName(PRETTY_NAME_XLIFF);
        }
        else if (extension.equalsIgnoreCase(EXTENSION_XLF)) {
            info.setExtension(EXTENSION_XLF);
            info.setPrettyName(PRETTY_NAME_XLF);
        }

        return info;
    }

    @Override
    public FileInfo getFileInfo(File sourceFile)
        throws FilterServiceException {

        try {
            Document document =
                XmlParser.parseXmlFile(sourceFile.getAbsolutePath());

            Element root = document.getRootElement();
            // Only the root name is checked here, not the namespace as in supports().
            if (!XliffTag.ROOT.tag().equals(root.getName())) {
                return null;
            }

            // Only the first file element is read; if there is none, the null dereference below is
            // caught and the method returns null.
            Element file = root.element(XliffTag.FILE.tag());

            String sourceLocale =
                file.attributeValue(XliffAttribute.SOURCE_LOCALE.attribute());
            String targetLocale =
                file.attributeValue(XliffAttribute.TARGET_LOCALE.attribute());

            Locale srcLocale = Locale.makeLocale(sourceLocale);
            // A blank or missing target-language attribute yields a null target locale.
            Locale trgLocale = StringUtils.isNotBlank(targetLocale)
                ? Locale.makeLocale(targetLocale) : null;

            return new DefaultFileInfo(srcLocale, trgLocale);
        }
        catch (Throwable ex) {
            // Any failure returns null instead of throwing, despite the declared
            // FilterServiceException.
            return null;
        }
    }

    @Override
    public ContentDetector<FilterService> getNewInstance() {
        // The new instance is freshly constructed; it copies no state from this one.
        XliffFilterServiceImpl filter = new XliffFilterServiceImpl();
        return filter;
    }
}
