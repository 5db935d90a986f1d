/*
 * Provides the XML filter service. It extracts a source file into an XLIFF document through
 * Converter, writes a translated XLIFF document back to a file through Merger, and answers
 * content-detection queries through a rule-file-based XML detector. Extraction and saving both
 * send start and end notifications to the caller's listener, and both delete the output file when
 * anything fails. initializeContentDetection adds a rule file to the detector and may replace the
 * extension list, the display-name list and the map that supports later uses. These three
 * collections belong to each instance, and the getters hand them out directly.
 */
package org.brarimex.filters3.extractor.osgi.services.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationConverter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.common.ContentDetectionInfo;
import org.brarimex.filters3.common.ContentDetectionXml;
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationTypesEnum;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.merger.Merger;
import org.brarimex.filters3.tools.Converter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;

/**
 * Xml services implementation
 * 
 */
public class XmlFilterServiceImpl extends AbstractFilterService {
    
    /**
     * Handed to the Converter as the extraction datatype; getDatatype reports its normalized form.
     */
    private static final String DATATYPE = "xml";
    
    private static final String EXTENSION_XML = "xml";
    
    private static final String EXTENSION_XSL = "xsl";
    
    private static final String PRETTY_NAME_XML = "Extensible Markup Language (*.xml)";
    
    private static final String PRETTY_NAME_XSL = "Extensible Stylesheet Language (*.xsl)";
    
    /**
     * Maps display name to extension and is filled and cleared together with the two lists below.
     */
    private final Map<String, String> prettyNamesExtensionMap = new HashMap<String, String>();
    
    /**
     * prettyNames and extensions are parallel lists: getPrettyName relies on entry i of one
     * matching entry i of the other, so they must always be added to and cleared together.
     */
    private final List<String> prettyNames = new ArrayList<String>();
    
    private final List<String> extensions = new ArrayList<String>();
    
    /**
     * Static, empty and unmodifiable, so every instance offers no system-level settings and
     * callers cannot add any.
     */
    private static Map<String, ConfigurationValueHolder> _systemConfiguration = 
        Collections.unmodifiableMap(new LinkedHashMap<String, ConfigurationValueHolder>());
    
    /**
     * Stays this empty BaseConfiguration unless initializeContentDetection finds a rule file name.
     */
    private Configuration _configuration = new BaseConfiguration();
    
    /**
     * Starts with no rule files; initializeContentDetection adds the configured one.
     */
    private ContentDetectionXml _detector = new ContentDetectionXml(
            new ArrayList<File>());
    
    /**
     * Default Constructor
     */
    public XmlFilterServiceImpl() {
        // The base class receives the XML writer and aligner; the defaults below give two
        // extensions, xml and xsl, each paired with its display name.
        super(new XmlDocumentWriter(), new XmlDocumentAligner());
        prettyNames.add(PRETTY_NAME_XML);
        prettyNames.add(PRETTY_NAME_XSL);
        extensions.add(EXTENSION_XML);
        extensions.add(EXTENSION_XSL);
        prettyNamesExtensionMap.put(PRETTY_NAME_XML, EXTENSION_XML);
        prettyNamesExtensionMap.put(PRETTY_NAME_XSL, EXTENSION_XSL);
    }
    
    // ------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------
    
    @Override
    public void align(File sourceFile, XliffDocument xliffDocument,
            File targetFile, Configuration config,
            XliffNotificationListener listener)
            throws XliffNotificationException, FilterServiceException {
        
        // sourceFile is not used; only the document and target file are checked.
        if (xliffDocument == null) {
            throw new FilterServiceException("null xliff file");
        }
        if (targetFile == null) {
            throw new FilterServiceException("null target file");
        }
        // Only documents that use hidden segments can be written back; any other is rejected
        // before any notification is sent.
        if (xliffDocument.useHiddenSegments() == false) {
            throw new IllegalArgumentException(
                    Messages.getString("FilterService.3"));
        }
        
        // listener
        XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
        xliffNotificationSupport.registerListener(listener);
        // Start is sent only after validation passes, so a rejected call produces neither start
        // nor end events.
        XliffNotificationUtils.notifyStartSave(xliffNotificationSupport);
        
        // Falls back to UTF-8 when no target encoding is configured.
        String targetEncoding = config.getString(
                "converter.extractor.targetencoding", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
        
        try {
            
            Merger merger = new Merger();
            merger.setXliffNotificationListener(listener);
            merger.setConfiguration(config);
            merger.writeDocument(xliffDocument, targetFile.getAbsolutePath(),
                    targetEncoding);
            
        } catch (Throwable ex) {
            
            // Throwable is caught, so even Errors remove the partly written target file; the cause
            // is kept in the thrown exception.
            FileUtils.deleteQuietly(targetFile);
            throw new FilterServiceException(
                    Messages.getString("FilterService.0"), ex); //$NON-NLS-1$
            
        } finally {
            // Runs on success and failure alike, so the listener always gets the end event and is
            // never left registered.
            XliffNotificationUtils.notifyEndSave(xliffNotificationSupport);
            xliffNotificationSupport.unregisterListener(listener);
        }
    }
    
    @Override
    public XliffDocument createXliffDocument(File sourceFile,
            File targetXliffFile, Locale sourceLocale, Locale targetLocale,
            Configuration configuration, Integer paragraphsPerPage,
            XliffNotificationListener listener)
            throws XliffNotificationException, FilterServiceException {
        
        XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
        xliffNotificationSupport.registerListener(listener);
        XliffNotificationUtils.notifyStart(xliffNotificationSupport);
        
        try {
            
            Converter converter = new Converter();
            converter.setXliffNotificationListener(listener);
            converter.setConfiguration(configuration);
            converter.setInputFile(sourceFile.getPath());
            converter.setLocale(sourceLocale);
            converter.setTargetLocale(targetLocale);
            // Encodings default to null when unset, leaving the choice to the Converter.
            converter.setIanaEncoding(configuration.getString(
                    "converter.extractor.encoding", null)); //$NON-NLS-1$
            converter.setTargetEncoding(configuration.getString(
                    "converter.extractor.targetencoding", null)); //$NON-NLS-1$
            // The whole configuration is flattened into Properties and handed over as the
            // extraction rules.
            Properties props = ConfigurationConverter.getProperties(
                    configuration);
            converter.setRules(props);
            converter.setDatatype(DATATYPE);
            converter.setParagraphsPerPage(paragraphsPerPage);
            converter.setTargetXliffFile(targetXliffFile);
            
            // The finally block still sends the end notification before the document reaches the
            // caller.
            return converter.extract();
            
        } catch (Throwable ex) {
            // On any failure the XLIFF output file is removed; the thrown exception carries only
            // the message, not the original error.
            FileUtils.deleteQuietly(targetXliffFile);
            throw new FilterServiceException(
                    Messages.getString("FilterService.0")); //$NON-NLS-1$
            
        } finally {
            XliffNotificationUtils.notifyEnd(xliffNotificationSupport);
            xliffNotificationSupport.unregisterListener(listener);
        }
    }
    
    @Override
    public Configuration getContentDetectionConfiguration() {
        return _configuration;
    }
    
    @Override
    public String getDatatype() {
        return XliffDatatypeEnum.normalizeDatatype(DATATYPE);
    }
    
    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
        
        // Starts from the shared regex options and adds a file-typed option for the XML extraction
        // rules under extractor.xml.xmlrules.
        Map<String, ConfigurationValueHolder> result = RegexpConfigurationHelper.getBaseRegexpConfiguration();
        ConfigurationValueHolder rulesFile = new ConfigurationValueHolder(
                ConfigurationTypesEnum.FILE, "XML Extraction Rules", null, "", true, true); //$NON-NLS-1$ //$NON-NLS-2$
        result.put("extractor.xml.xmlrules", rulesFile); //$NON-NLS-1$
        
        return result;
    }
    
    @Override
    public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {
        return _systemConfiguration;
    }
    
    @Override
    public List<String> getPrettyNames() {
        // Returns the live list, so changes made later by initializeContentDetection are visible
        // to callers holding it.
        return prettyNames;
    }
    
    @Override
    public List<String> getSupportedExtensions() {
        return extensions;
    }
    
    @Override
    public Map<String, String> getPrettyNameExtensionPairs() {
        return prettyNamesExtensionMap;
    }
    
    @Override
    public void initializeContentDetection(Configuration configuration) {
        
        String rulesFileName = configuration.getString("rules.file.xml"); //$NON-NLS-1$
        
        // Without a rule file name nothing changes: no clone flag, no rule file for the detector,
        // and the default xml/xsl extensions remain.
        if (StringUtils.isBlank(rulesFileName)) {
            return;
        }
        
        setClone(true);
        // From here on getContentDetectionConfiguration returns the caller's configuration.
        _configuration = configuration;
        _detector.addRuleFile(new File(rulesFileName));
        
        // Commons Configuration returns an empty array for a missing key, so an unset key leaves
        // the current extensions untouched.
        List<String> configuredExtensions = Arrays.stream(configuration.getStringArray("converter.extractor.extension")).collect(Collectors.toList()); //$NON-NLS-1$
        
        if (CollectionUtils.isNotEmpty(configuredExtensions)) {
            // All three collections are cleared together to keep the parallel lists aligned.
            extensions.clear();
            prettyNames.clear();
            prettyNamesExtensionMap.clear();
            
            String prettyName;
            
            for (String extension : configuredExtensions) {
                // A null entry aborts the loop; the collections then hold only the entries added
                // before it.
                if (extension == null) {
                    throw new RuntimeException(
                            Messages.getString("FilterService.1")); //$NON-NLS-1$
                }
                
                // A repeated extension aborts with its name in the message, e.g. "xml, xml" fails
                // on the second entry.
                if (extensions.contains(extension)) {
                    throw new RuntimeException(String.format(
                            Messages.getString("FilterService.2"), extension)); //$NON-NLS-1$
                }
                
                // Derives the display name by text substitution: "html" gives "Extensible Markup
                // Language (*.html)".
                prettyName = PRETTY_NAME_XML.replace(EXTENSION_XML, extension);
                
                extensions.add(extension);
                prettyNames.add(prettyName);
                prettyNamesExtensionMap.put(prettyName, extension);
            }
        }
    }
    
    @Override
    public boolean hasDefaultConfiguration() {
        return false;
    }
    
    @Override
    public boolean isClonable() {
        // getNewInstance below supplies the fresh copies.
        return true;
    }
    
    @Override
    public ContentDetectorInfo<FilterService> supports(File file,
            List<File> subRules) {
        
        // Lower-cased with the root locale, so "DATA.XML" yields "xml" whatever the platform
        // locale.
        String extension = FilenameUtils.getExtension(file.getName())
                .toLowerCase(java.util.Locale.ROOT);
        // The detector alone decides support; the extension only affects the reported display
        // name.
        ContentDetectionInfo info = _detector.supports(file, subRules);
        
        // null means the detector does not accept the file.
        if (info == null) {
            return null;
        }
        
        // Score and matching rule file come from detection, with this service as the owner.
        ContentDetectorInfo<FilterService> result = new ContentDetectorInfo<FilterService>(
                info.getScore(), info.getRuleFile(), this);
        result.setExtension(extension);
        result.setPrettyName(getPrettyName(extension));
        
        return result;
    }
    
    // ------------------------------------------------------------------------
    // Private Methods
    // ------------------------------------------------------------------------
    
    private String getPrettyName(String extension) {
        // Configured extensions are compared exactly, so after configuring only "html" a file
        // "a.xml" gets index -1 and the default XML display name.
        int index = extensions.indexOf(extension);
        
        // The bounds check prevents an index error if the lists ever differ in length.
        if (index >= 0 && index < prettyNames.size()) {
            return prettyNames.get(index);
        }
        
        return PRETTY_NAME_XML;
    }
    
    @Override
    public ContentDetector<FilterService> getNewInstance() {
        // The new instance has the default extensions, an empty configuration and a detector with
        // no rule files; nothing from this instance is copied.
        return new XmlFilterServiceImpl();
    }
    
}
