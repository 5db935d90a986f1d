/*
 * Registers ICML as a filter type and performs its two conversions. createXliffDocument runs
 * IDMLFilterHandler to write an XLIFF file from an ICML source. align runs IDMLMerger to write a
 * translated document from that XLIFF. Both register the listener only for the call, wrap the work
 * in start and end notices, and on any Throwable delete the partial target and rethrow it as
 * FilterServiceException. The constructor hands a fresh IcmlDocumentWriter and IcmlDocumentAligner
 * to AbstractFilterService for its paragraph-streaming path. The remaining methods describe the
 * type: extension, display name, datatype, settings and content detection.
 */
package org.brarimex.filters3.idml.osgi.services.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationTypesEnum;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.idml.ContentDetectionHelper;
import org.brarimex.filters3.idml.Messages;
import org.brarimex.filters3.idml.v3.IDMLFilter;
import org.brarimex.filters3.idml.v3.IDMLFilterHandler;
import org.brarimex.filters3.idml.v3.IDMLMerger;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;

public class IcmlFilterServiceImpl extends AbstractFilterService
{
    public static final String EXTENSION_ICML = "icml";
    public static final String PRETTY_NAME_ICML = "Adobe InCopy Markup Language (*.icml)";

    /**
     * A static map shared by every instance; getPrettyNameExtensionPairs returns this map itself,
     * not a copy.
     */
    private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS;
    private static Map<String, ConfigurationValueHolder> _systemConfiguration;
    
    static
    {
        PRETTY_NAME_EXTENSION_PAIRS = new HashMap<>();
        PRETTY_NAME_EXTENSION_PAIRS.put(PRETTY_NAME_ICML, EXTENSION_ICML);
        // System settings are an unmodifiable empty map, so none are offered and callers cannot
        // add entries.
        _systemConfiguration = Collections.unmodifiableMap(new LinkedHashMap<>());
    }

    public IcmlFilterServiceImpl()
    {
        // Each service instance gets its own reader and aligner, because both keep per-document
        // state in fields.
        super(new IcmlDocumentWriter(), new IcmlDocumentAligner());
    }

    @Override
    public void align(File source, XliffDocument xliff, File target, Configuration configuration, XliffNotificationListener listener) throws XliffNotificationException, FilterServiceException
    {
        XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
        xliffNotificationSupport.registerListener(listener);
        XliffNotificationUtils.notifyStartSave(xliffNotificationSupport);
        // Progress is reported as a single step of one, before any work starts.
        XliffNotificationUtils.notifyPercentage(xliffNotificationSupport, 1, 1);

        // This check runs before the try block. A document without hidden segments therefore
        // surfaces as IllegalArgumentException rather than FilterServiceException, and the target
        // is not deleted.
        if (!xliff.useHiddenSegments())
        {
            throw new IllegalArgumentException(Messages.getString("IDMLAligner.0"));
        }

        try
        {
            // Merging needs only the original source and the XLIFF document; unlike the streaming
            // aligner, no locales are set here.
            IDMLMerger idmlMerger = new IDMLMerger();
            idmlMerger.setConfiguration(configuration);
            idmlMerger.setIDMLFile(source.getAbsolutePath());
            idmlMerger.writeDocument(xliff, target);
        }
        catch (Throwable ex)
        {
            // Removes a partly written target so no incomplete output remains. Catching Throwable
            // covers errors as well as exceptions.
            FileUtils.deleteQuietly(target);
            throw new FilterServiceException(ex);
        }
        finally 
        {
            // On every path through the try, the end notice is sent before the listener is
            // removed.
            XliffNotificationUtils.notifyEndSave(xliffNotificationSupport);
            xliffNotificationSupport.unregisterListener(listener);
        }
    }

    @Override
    public XliffDocument createXliffDocument(File source, File target, Locale sourceLocale, Locale targetLocale, Configuration configuration, Integer paraPerPage, XliffNotificationListener listener) throws XliffNotificationException, FilterServiceException
    {
        XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
        xliffNotificationSupport.registerListener(listener);
        // Uses the same register, notify and unregister pattern as align, but with the plain start
        // and end notices rather than the save ones.
        XliffNotificationUtils.notifyStart(xliffNotificationSupport);
        XliffNotificationUtils.notifyPercentage(xliffNotificationSupport, 1, 1);

        try
        {
            IDMLFilterHandler filter = new IDMLFilterHandler();
            filter.setConfiguration(configuration);
            filter.setIDMLFile(source.getAbsolutePath());
            filter.setSourceLocale(sourceLocale);
            filter.setTargetLocale(targetLocale);
            filter.setTargetFile(target.getAbsolutePath());
            filter.setParaPerPage(paraPerPage);
            filter.processFile();
            // The XLIFF is saved to target and the in-memory document is then disposed. The
            // returned document is a new instance loaded from the saved file.
            filter.save(target.getAbsolutePath());
            XliffDocument document = filter.getXliffDocument();
            document.dispose();
            
            return new XliffDocument(target);
        }
        catch (Throwable ex)
        {
            FileUtils.deleteQuietly(target);
            throw new FilterServiceException(ex);
        }
        finally
        {
            XliffNotificationUtils.notifyEnd(xliffNotificationSupport);
            xliffNotificationSupport.unregisterListener(listener);
        }
    }

    @Override
    public String getDatatype()
    {
        // Reports the ICML datatype from IDMLFilter in the form produced by
        // XliffDatatypeEnum.normalizeDatatype.
        return XliffDatatypeEnum.normalizeDatatype(IDMLFilter.getDatatypeIcml());
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations()
    {
        // Built fresh on each call. The LinkedHashMap keeps the insertion order below, which is
        // the order callers see when they iterate.
        Map<String, ConfigurationValueHolder> possibleConfigurations = new LinkedHashMap<>();

        // The two legal values, shared by every BOOLEAN setting below.
        ArrayList<Boolean> booleanValues = new ArrayList<>();
        booleanValues.add(Boolean.TRUE);
        booleanValues.add(Boolean.FALSE);

        // Tab and line-separator settings each accept none, tag or break. The tab setting is given
        // none and the U+2028 setting tag as their fourth argument.
        ArrayList<String> strategyTabValues = new ArrayList<>();
        strategyTabValues.add("none");
        strategyTabValues.add("tag");
        strategyTabValues.add("break");

        ArrayList<String> strategy2028Values = new ArrayList<>();
        strategy2028Values.add("none");
        strategy2028Values.add("tag");
        strategy2028Values.add("break");

        ConfigurationValueHolder configHolder;

        // Among the BOOLEAN entries only the fourth argument varies: it is true here and false for
        // hidden layers, for example.
        configHolder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Extract locked layers", booleanValues, true, false, false);
        possibleConfigurations.put("idml.extractLockedLayers", configHolder);

        configHolder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Extract hidden layers", booleanValues, false, false, false);
        possibleConfigurations.put("idml.extractHiddenLayers", configHolder);

        // A free-text STRING setting with no allowed-value list, an empty string as its fourth
        // argument, and the last flag set, unlike the BOOLEAN entries.
        configHolder = new ConfigurationValueHolder(ConfigurationTypesEnum.STRING, "Names of extractable hidden layers", null, "", false, true);
        possibleConfigurations.put("idml.extractableHiddenLayers", configHolder);

        configHolder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Extract hidden text", booleanValues, false, false, false);
        possibleConfigurations.put("idml.extractHiddenText", configHolder);

        configHolder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Extract bookmarks", booleanValues, false, false, false);
        possibleConfigurations.put("idml.extractBookmarks", configHolder);

        configHolder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Extract cross reference formats", booleanValues, false, false, false);
        possibleConfigurations.put("idml.extractCrossReferenceFormats", configHolder);

        configHolder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Extract index topics", booleanValues, true, false, false);
        possibleConfigurations.put("idml.extractIndexTopics", configHolder);

        configHolder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Extract index stories", booleanValues, false, false, false);
        possibleConfigurations.put("idml.extractIndexStories", configHolder);

        configHolder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Detect index stories", booleanValues, true, false, false);
        possibleConfigurations.put("idml.detectIndexStories", configHolder);

        configHolder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Delete leading", booleanValues, false, false, false);
        possibleConfigurations.put("idml.deleteLeading", configHolder);

        configHolder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Delete tracking", booleanValues, true, false, false);
        possibleConfigurations.put("idml.deleteTracking", configHolder);

        configHolder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Br breaks segment", booleanValues, true, false, false);
        possibleConfigurations.put("idml.br.set.external", configHolder);

        configHolder = new ConfigurationValueHolder(ConfigurationTypesEnum.STRING, "Tab character handling", strategyTabValues, "none", false, false);
        possibleConfigurations.put("idml.tab.strategy", configHolder);

        configHolder = new ConfigurationValueHolder(ConfigurationTypesEnum.STRING, "Line separator char handling", strategy2028Values, "tag", false, false);
        possibleConfigurations.put("idml.2028.strategy", configHolder);

        configHolder = new ConfigurationValueHolder(ConfigurationTypesEnum.FILE, "Fontmapping file", null, false, false, true);
        possibleConfigurations.put("idml.fontmapping.file", configHolder);

        configHolder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Extract custom bullet text", booleanValues, false, false, false);
        possibleConfigurations.put("idml.extractCustomBullets", configHolder);

        configHolder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Extract resultText from TextVariableInstance", booleanValues, false, false, false);
        possibleConfigurations.put("idml.extractTextVariables", configHolder);

        return possibleConfigurations;
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations()
    {
        // The same unmodifiable instance is returned on every call.
        return _systemConfiguration;
    }

    @Override
    public List<String> getPrettyNames()
    {
        // This method and getSupportedExtensions each return a new mutable list holding one entry.
        List<String> prettyNames = new ArrayList<>();
        prettyNames.add(PRETTY_NAME_ICML);

        return prettyNames;
    }

    @Override
    public List<String> getSupportedExtensions()
    {
        List<String> extensions = new ArrayList<>();
        extensions.add(EXTENSION_ICML);

        return extensions;
    }

    @Override
    public Map<String, String> getPrettyNameExtensionPairs()
    {
        return PRETTY_NAME_EXTENSION_PAIRS;
    }

    @Override
    public boolean isClonable()
    {
        // Returns false; separate services come from getNewInstance instead.
        return false;
    }

    @Override
    public ContentDetectorInfo<FilterService> supports(File sndFile, List<File> fileList)
    {
        // Stays null unless the ICML content check accepts sndFile. fileList is not consulted.
        ContentDetectorInfo<FilterService> contentDetectorInfo = null;
        if (ContentDetectionHelper.icmlFilterSupports(sndFile))
        {
            contentDetectorInfo = new ContentDetectorInfo<>(Integer.MAX_VALUE, null, this);
            contentDetectorInfo.setPrettyName(PRETTY_NAME_ICML);
            contentDetectorInfo.setExtension(EXTENSION_ICML);
        }
        return contentDetectorInfo;
    }
    
    public ContentDetector<FilterService> getNewInstance()
    {
        // A new service with its own reader and aligner; it shares only the static maps with this
        // one.
        IcmlFilterServiceImpl filter = new IcmlFilterServiceImpl();

        return filter;
    }
}
