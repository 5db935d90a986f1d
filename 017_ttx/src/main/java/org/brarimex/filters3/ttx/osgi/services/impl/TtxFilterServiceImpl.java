/*
 * Provides the TTX file-format service: detection, file info, extraction to XLIFF and writing
 * back. It gives the base class a reader and an aligner, builds XLIFF from a TTX file through
 * TtxFilter, and writes a target TTX from XLIFF through TtxMerger. A file is recognised by its
 * extension plus its parsed root element, and its locales are read from the front-matter user
 * settings. Both conversion methods register the listener, report start and full progress,
 * validate their input, run the conversion, delete partial output on failure, and in a finally
 * block report the end and unregister the listener.
 */
package org.brarimex.filters3.ttx.osgi.services.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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
import org.dom4j.Element;
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.DefaultFileInfo;
import org.brarimex.filters3.filterservice.FileInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.ttx.filter.TtxFilter;
import org.brarimex.filters3.ttx.merger.TtxMerger;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.brarimex.foundation3.xml.XmlParser;

public class TtxFilterServiceImpl extends AbstractFilterService
{
    public static final String EXTENSION_TTX     = "ttx";

    public final static String PRETTY_NAME_TTX = "Trados TTX (*.ttx)";

    /**
     * Maps the one display name to its extension. It is built once and returned directly by
     * getPrettyNameExtensionPairs.
     */
    private final static Map<String, String> PRETTY_NAME_EXTENSION_PAIRS;
    static {
        PRETTY_NAME_EXTENSION_PAIRS = new HashMap<String, String>();
        PRETTY_NAME_EXTENSION_PAIRS.put(PRETTY_NAME_TTX, EXTENSION_TTX);
    }

    /**
     * Both configuration maps are empty and unmodifiable, so the service exposes no user or system
     * settings.
     */
    private Map<String, ConfigurationValueHolder> _configuration = Collections
            .unmodifiableMap(new LinkedHashMap<String, ConfigurationValueHolder>());

    private Map<String, ConfigurationValueHolder> _systemConfiguration = Collections
            .unmodifiableMap(new LinkedHashMap<String, ConfigurationValueHolder>());

    public TtxFilterServiceImpl()
    {
        // Gives the base class a reader that runs TtxFilter and an aligner that fills in the
        // skeleton in memory.
        super(new TtxDocumentWriter(), new TtxDocumentAligner());
    }

    @Override
    public void align(File aSourceFile, XliffDocument aXliffDocument, File aTargetFile, Configuration aConfiguration,
            XliffNotificationListener a_listener) throws XliffNotificationException, FilterServiceException
    {
        XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
        xliffNotificationSupport.registerListener(a_listener);
        XliffNotificationUtils.notifyStartSave(xliffNotificationSupport);
        // Progress is reported as 1 of 1 at the start, and this method reports no further
        // percentages.
        XliffNotificationUtils.notifyPercentage(xliffNotificationSupport, 1, 1);
        if (aXliffDocument == null)
        {
            throw new FilterServiceException("null xliff file");
        }
        if (aTargetFile == null)
        {
            throw new FilterServiceException("null target file");
        }

        TtxMerger merger = new TtxMerger();
        merger.setConfiguration(aConfiguration);
        merger.setListener(a_listener);
        try
        {
            // The merger receives the configuration and listener but writes the file itself; the
            // only checked failure here is an IOException.
            merger.merge(aXliffDocument, aTargetFile);
        }
        catch (IOException ex)
        {
            // The partially written target is removed quietly, so a delete failure does not hide
            // the original error that is wrapped next.
            FileUtils.deleteQuietly(aTargetFile);
            throw new FilterServiceException(ex);
        }
        finally
        {
            // Runs whether the merge succeeds or throws, closing the save notification opened
            // above.
            XliffNotificationUtils.notifyEndSave(xliffNotificationSupport);
            xliffNotificationSupport.unregisterListener(a_listener);
        }
    }

    @Override
    public XliffDocument createXliffDocument(File sourceFile, File targetXliffFile, Locale sourceLocale,
            Locale targetLocale, Configuration aConfiguration, Integer paragraphsPerPage,
            XliffNotificationListener a_listener) throws XliffNotificationException, FilterServiceException
    {
        XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
        xliffNotificationSupport.registerListener(a_listener);
        XliffNotificationUtils.notifyStart(xliffNotificationSupport);
        XliffNotificationUtils.notifyPercentage(xliffNotificationSupport, 1, 1);

        if (sourceFile == null)
        {
            throw new FilterServiceException("null source file");
        }
        if (targetXliffFile == null)
        {
            throw new FilterServiceException("null output file");
        }

        // The target locale and paragraphs-per-page are not checked and are passed to the filter
        // as given, possibly null.
        if (sourceLocale == null)
        {
            throw new FilterServiceException("null source locale");
        }
        TtxFilter filter = new TtxFilter();
        filter.setConfiguration(aConfiguration);
        filter.setSourceLocale(sourceLocale);
        filter.setTargetLocale(targetLocale);
        filter.setParagraphsPerPage(paragraphsPerPage);
        filter.setListener(a_listener);
        try
        {

            return filter.filter(sourceFile.getAbsolutePath(), targetXliffFile);
        }
        catch (Throwable ex)
        {
            FileUtils.deleteQuietly(targetXliffFile);
            throw new FilterServiceException(ex);
        }
        finally
        {
            XliffNotificationUtils.notifyEnd(xliffNotificationSupport);
            xliffNotificationSupport.unregisterListener(a_listener);
        }
    }

    @Override
    public String getDatatype()
    {
        return XliffDatatypeEnum.normalizeDatatype(EXTENSION_TTX);
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations()
    {
        return _configuration;
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations()
    {
        return _systemConfiguration;
    }

    @Override
    public List<String> getPrettyNames()
    {
        List<String> prettyNames = new ArrayList<String>();
        prettyNames.add(PRETTY_NAME_TTX);

        return prettyNames;
    }

    @Override
    public List<String> getSupportedExtensions()
    {
        List<String> extensions = new ArrayList<String>();
        extensions.add(EXTENSION_TTX);
        return extensions;
    }

    @Override
    public Map<String, String> getPrettyNameExtensionPairs()
    {
        return PRETTY_NAME_EXTENSION_PAIRS;
    }

    @Override
    public XliffDocument getXliffDocument()
    {
        return null;
    }

    @Override
    public boolean isClonable()
    {
        return false;
    }

    @Override
    public ContentDetectorInfo<FilterService> supports(File sourceFile, List<File> aRulesFiles)
    {
        // Built with Integer.MAX_VALUE and no second value before any check. It is returned only
        // when both the extension and the root element checks pass, and null otherwise.
        ContentDetectorInfo<FilterService> result = new ContentDetectorInfo<FilterService>(
                Integer.MAX_VALUE, null, this);

        String extension = FilenameUtils.getExtension(sourceFile.getName());
        // The comparison ignores case, so "TTX" passes. A name without an extension gives an empty
        // string and is rejected.
        if (!extension.equalsIgnoreCase(EXTENSION_TTX))
        {
            return null;
        }
        try
        {
            // The whole file is parsed; any exception during parsing or root access leads to null
            // rather than an error.
            Document document = XmlParser.parseXmlFile(sourceFile.getAbsolutePath());
            Element root = document.getRootElement();
            // Only a root element named exactly TRADOStag is accepted.
            if (!"TRADOStag".equals(root.getName()))
            {
                return null;
            }
        }
        catch (Throwable ex)
        {
            return null;
        }
        result.setExtension(EXTENSION_TTX);
        result.setPrettyName(PRETTY_NAME_TTX);
        return result;
    }

    @Override
    public FileInfo getFileInfo(File sourceFile) throws FilterServiceException
    {
        try
        {
            Document document = XmlParser.parseXmlFile(sourceFile.getAbsolutePath());
            Element root = document.getRootElement();
            if (!"TRADOStag".equals(root.getName()))
            {
                return null;
            }
            // Locales come from FrontMatter, then UserSettings. If either element is missing, no
            // file info is returned instead of an error.
            Element frontMatter = root.element("FrontMatter");
            if (frontMatter == null)
            {
                return null;
            }
            Element userSettings = frontMatter.element("UserSettings");
            if (userSettings == null)
            {
                return null;
            }
            String sourceLocale = userSettings.attributeValue("SourceLanguage");
            String targetLocale = userSettings.attributeValue("TargetLanguage");
            Locale srcLocale = Locale.makeLocale(sourceLocale);
            // A blank or missing TargetLanguage gives a null target locale without calling
            // makeLocale, e.g. TargetLanguage="" yields (source, null). The source language is not
            // checked here.
            Locale trgLocale = StringUtils.isNotBlank(targetLocale) ? Locale.makeLocale(targetLocale) : null;
            return new DefaultFileInfo(srcLocale, trgLocale);
        }
        catch (Throwable ex)
        {
            // unreadable or malformed files yield no file info
        }
        return null;
    }

    @Override
    public ContentDetector<FilterService> getNewInstance()
    {
        // Each call builds a separate service with its own reader and aligner, whose fields hold
        // state for a single run.
        return new TtxFilterServiceImpl();
    }
}
