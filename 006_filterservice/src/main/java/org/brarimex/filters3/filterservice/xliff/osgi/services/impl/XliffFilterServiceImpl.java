/*
 * Handles files that are already XLIFF 1.2 documents carrying the TXLF extension namespace, so
 * instead of extracting content it checks and copies them. supports parses the XML and checks the
 * root element name, the XLIFF 1.2 namespace and the extension namespace, and getFileInfo relies
 * on it before reading the file's locales. createXliffDocument opens the input, checks its locales
 * against the requested pair, and saves a copy to the target unless both paths name the same file.
 * Paragraph reading goes to a DefaultXliffDocumentReader handed to the superclass, and every align
 * entry point ends in an exception.
 */
package org.brarimex.filters3.filterservice.xliff.osgi.services.impl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.DefaultFileInfo;
import org.brarimex.filters3.filterservice.FileInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.XliffTag;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xml.XmlParser;

/**
 * Keeps no mutable state of its own; the only per-instance data is the reader passed to the
 * superclass constructor.
 */
public class XliffFilterServiceImpl extends AbstractFilterService
{
    /**
     * Defined as pretty name and extension pair in the map which is returned by
     * {@link #getPrettyNameExtensionPairs()}.
     */
    public static final String WF_XLIFF_PRETTY_NAME = "WF TXLF Document (*.txlf)";
    /**
     * Datatype of the Xliff filter.
     */
    public static final String WF_XLIFF_DATATYPE = "N/A";

    /**
     * Xliff 1.2 namespace
     */
    private static final String NS_XLIFF12 = "urn:oasis:names:tc:xliff:document:1.2";

    /**
     * supports requires this URI to be declared on the root element, in addition to the root
     * itself being in the XLIFF 1.2 namespace.
     */
    private static final String NS_TXLF_EXT = "http://www.brarimex.org/schema/xliff-ext";

    /**
     * Pretty name - extension pairs supported by this filter.
     */
    private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS;

    /**
     * Built once and shared by every instance; getPrettyNameExtensionPairs hands out this same map
     * object.
     */
    static
    {
        PRETTY_NAME_EXTENSION_PAIRS = new HashMap<>();
        PRETTY_NAME_EXTENSION_PAIRS.put(WF_XLIFF_PRETTY_NAME, "txlf");
    }

    public XliffFilterServiceImpl()
    {
        // getXliffDocument below reaches this reader through getParagraphReader; the second
        // argument is passed as null.
        super(new DefaultXliffDocumentReader(), null);
    }

    @Override
    public void align() throws Exception
    {
        // Aligning is not supported by this filter.
        throw new RuntimeException(Messages.getString("XliffFilterServiceImpl.0"));
    }

    @Override
    @Deprecated
    public void align(File sourceFile, XliffDocument xliffDocument, File targetFile, Configuration config,
            XliffNotificationListener listener) throws XliffNotificationException, FilterServiceException
    {
        // The configuration is dropped and the call forwarded, so this overload also ends in the
        // four-argument form's FilterServiceException.
        align(sourceFile, xliffDocument, targetFile, listener);
    }

    @Override
    public void align(File sourceFile, XliffDocument xliffDocument, File targetFile, XliffNotificationListener listener)
            throws XliffNotificationException, FilterServiceException
    {
        // Aligning is not supported by this filter.
        throw new FilterServiceException(Messages.getString("XliffFilterServiceImpl.0"));
    }

    @Override
    public XliffDocument createXliffDocument(File inputXliffDoc, File targetXliffFile, Locale requestedSourceLocale,
            Locale requestedTargetLocale, Configuration configuration, Integer paragraphsPerPage,
            XliffNotificationListener listener) throws XliffNotificationException, FilterServiceException
    {
        XliffDocument xliffDocument = null;
        try
        {
            // Parsing the input first lets the checks below compare the locales the file itself
            // declares.
            xliffDocument = new XliffDocument(inputXliffDoc);
            Locale fileTargetLocale = xliffDocument.getTargetLocale();
            Locale fileSourceLocale = xliffDocument.getSourceLocale();

            // Without a target locale in the file only the source locale has to match.
            if (fileTargetLocale == null)
            {
                // The requested locale is the receiver here, so a file without a source locale
                // fails the equals check instead of causing a null dereference.
                if (!requestedSourceLocale.equals(fileSourceLocale))
                {
                    throw new FilterServiceException(Messages.getString("XliffFilterServiceImpl.1"));
                }
            }
            else if (!fileSourceLocale.equals(requestedSourceLocale) || !fileTargetLocale.equals(requestedTargetLocale))
            {
                // With a target locale present, both locales must match the requested pair; for
                // example, a file declaring en to de, requested as en to fr, is rejected here.
                throw new FilterServiceException(Messages.getString("XliffFilterServiceImpl.2"));
            }

            // The exists check comes first because Files.isSameFile may throw when the target path
            // does not exist.
            boolean isSameFiles = targetXliffFile.exists()
                    && Files.isSameFile(inputXliffDoc.toPath(), targetXliffFile.toPath());
            if (!isSameFiles)
            {
                // Saving, disposing the input-backed document and reopening from the target makes
                // the returned document backed by the target file; when both are the same file the
                // input document is returned unchanged.
                xliffDocument.save(targetXliffFile);
                xliffDocument.dispose();
                xliffDocument = new XliffDocument(targetXliffFile);
            }
            return xliffDocument;
        }
        catch (Exception e)
        {
            // The locale mismatch exceptions above are caught here too, so callers receive them
            // wrapped as the cause of a new FilterServiceException, and the document is disposed
            // on every failure path.
            if (xliffDocument != null)
            {
                xliffDocument.dispose();
            }
            throw new FilterServiceException(e);
        }
    }

    @Override
    public String getDatatype()
    {
        return WF_XLIFF_DATATYPE;
    }

    @Override
    public FileInfo getFileInfo(File sourceFile) throws FilterServiceException
    {
        if (sourceFile == null || !sourceFile.exists())
        {
            throw new FilterServiceException(Messages.getString("XliffFilterServiceImpl.3"));
        }

        // A null result means the file is not a TXLF-flavoured XLIFF 1.2 document; null is passed
        // because supports never reads the sub-rules.
        if (supports(sourceFile, null) == null)
        {
            // Not XLIFF file
            throw new FilterServiceException(Messages.getString("XliffFilterServiceImpl.4"));
        }

        // The file is parsed a second time here; the finally block disposes it once the locales
        // are read, even if building DefaultFileInfo throws.
        XliffDocument xliffDocument = new XliffDocument(sourceFile);
        try
        {
            return new DefaultFileInfo(xliffDocument.getSourceLocale(), xliffDocument.getTargetLocale());
        }
        finally
        {
            xliffDocument.dispose();
        }
    }

    @Override
    public ContentDetector<FilterService> getNewInstance()
    {
        // Each call yields a separate service with its own new reader, so instances never share a
        // loaded document.
        return new XliffFilterServiceImpl();
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations()
    {
        // Do not add anything here, Xliff filter service does not support any
        // extraction related properties
        return new HashMap<>();
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations()
    {
        // Do not add anything here, Xliff filter service does not support any
        // system configuration
        return new HashMap<>();
    }

    @Override
    public Map<String, String> getPrettyNameExtensionPairs()
    {
        return PRETTY_NAME_EXTENSION_PAIRS;
    }

    @Override
    public List<String> getPrettyNames()
    {
        // A new list on each call, so callers may change it without affecting later calls.
        List<String> prettyNames = new ArrayList<>();
        prettyNames.add(WF_XLIFF_PRETTY_NAME);
        return prettyNames;
    }

    @Override
    public List<String> getSupportedExtensions()
    {
        // Returned as a fresh list per call, holding the same extension registered in the static
        // map.
        List<String> extensions = new ArrayList<>();
        extensions.add("txlf");
        return extensions;
    }

    @Override
    public XliffDocument getXliffDocument()
    {
        // Delegates to the paragraph reader held by the superclass, so the result depends on which
        // file that reader was last initialized with.
        return getParagraphReader().getXliffDocument();
    }

    @Override
    public void initializeAligner(XliffAlignerInitializeInfo aligner,
            NotificationBlockingQueue<XliffParagraph> paragraphsQueue)
    {
        // Aligning is not supported by this filter.
        throw new RuntimeException(Messages.getString("XliffFilterServiceImpl.0"));
    }

    @Override
    public void initializeMultilingualAligner(List<XliffAlignerInitializeInfo> alignedQueue,
            List<NotificationBlockingQueue<XliffParagraph>> resQueueOfQueues)
    {
        // Aligning is not supported by this filter.
        throw new RuntimeException(Messages.getString("XliffFilterServiceImpl.0"));
    }

    @Override
    public boolean initializeWithSkeleton()
    {
        return false;
    }

    @Override
    public boolean isClonable()
    {
        return false;
    }

    /**
     * Accepts XLIFF 1.2 files whose root element declares the TXLF extension namespace.
     */
    @Override
    public ContentDetectorInfo<FilterService> supports(File file, List<File> subRules)
    {
        try
        {
            // A missing, null or malformed file throws here and lands in the catch block, so
            // supports reports such input as unsupported instead of throwing.
            Document xliff = XmlParser.parseXmlFile(file.getAbsolutePath());

            Element root = xliff.getRootElement();
            Namespace xliffNamespace = root.getNamespace();
            // A root element without a namespace gives a null URI, which never equals the XLIFF
            // 1.2 namespace and is rejected.
            String nsURI = xliffNamespace != null ? xliffNamespace.getText() : null;
            if (!XliffTag.ROOT.tag().equals(root.getName()) || !NS_XLIFF12.equals(nsURI))
            {
                return null;
            }

            // Looks the extension namespace up by URI, so any prefix bound to it on the root
            // element is accepted.
            Namespace txlfExt = root.getNamespaceForURI(NS_TXLF_EXT);
            if (txlfExt == null)
            {
                return null;
            }
        }
        catch (Exception e)
        {
            return null;
        }

        ContentDetectorInfo<FilterService> info = new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null, this);
        // The extension comes from the actual file name, so a matching document named a.xml
        // reports xml while still getting the TXLF pretty name.
        String extension = FilenameUtils.getExtension(file.getName());
        info.setExtension(extension);
        info.setPrettyName(WF_XLIFF_PRETTY_NAME);
        return info;
    }

    @Override
    public void writeAlignedDocument(File targetFile)
    {
        // Aligning is not supported by this filter.
        throw new RuntimeException(Messages.getString("XliffFilterServiceImpl.0"));
    }
}
