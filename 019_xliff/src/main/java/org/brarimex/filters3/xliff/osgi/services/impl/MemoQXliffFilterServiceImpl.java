/*
 * Exposes MemoQ XLIFF (.mqxliff) files as a filter service: it recognises them by extension and
 * root element, builds an XliffDocument by running an XliffConverter with the datatype and
 * locales, and writes translations back by having an XliffMerger align the source file with that
 * XliffDocument. Conversion and alignment both register the caller's listener only for the length
 * of the call and send start and end notifications around the work. Both also wrap any failure in
 * FilterServiceException and delete the output file they were writing. The service offers one user
 * option, an HTML locking switch, and no system options.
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
 * XLIFF filter for mqxliff extension
 *
 */
public class MemoQXliffFilterServiceImpl extends AbstractFilterService {

  /**
   * The raw value passed to the converter; getDatatype returns the normalized form instead.
   */
  public static final String DATATYPE = "mqxliff";
  public static final String EXTENSION_MEMOQXLIFF = "mqxliff";
  public static final String PRETTY_NAME_MEMOQXLIFF = "MemoQ XLIFF (*.mqxliff)";

  /**
   * Filled once by the static block and shared by every instance.
   */
  private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS = new HashMap<>();

  static {
    PRETTY_NAME_EXTENSION_PAIRS.put(PRETTY_NAME_MEMOQXLIFF, EXTENSION_MEMOQXLIFF);
  }

  /**
   * Empty and unmodifiable, so the map that getPossibleSystemConfigurations returns cannot be
   * changed by callers.
   */
  private Map<String, ConfigurationValueHolder> _systemConfiguration = Collections.unmodifiableMap(new LinkedHashMap<String, ConfigurationValueHolder>());

  public MemoQXliffFilterServiceImpl() {
    super(new XliffDocumentWriter(), new XliffDocumentAligner());
  }

  @Override
  public void align(File sourceFile, XliffDocument xliffDocument, File targetFile, Configuration config,
                    XliffNotificationListener listener) throws XliffNotificationException, FilterServiceException {
    // These checks run before the listener is registered, so a rejected call sends no
    // notifications.
    if (xliffDocument == null) {
      throw new FilterServiceException("null xliff file");
    } else if (targetFile == null) {
      throw new FilterServiceException("null target file");
    } else if (!xliffDocument.useHiddenSegments()) {
      // Alignment needs a document built with hidden segments; this case throws
      // IllegalArgumentException, not FilterServiceException.
      throw new IllegalArgumentException(Messages.getString("XLIFFAligner.0")); //$NON-NLS-1$
    }
    XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
    xliffNotificationSupport.registerListener(listener);
    // Start-save is sent only once the inputs are valid; the finally block then always sends
    // end-save and unregisters the listener, on failure too.
    XliffNotificationUtils.notifyStartSave(xliffNotificationSupport);
    Writer writer = null;
    try {
      XliffMerger merger = new XliffMerger();
      merger.setConfiguration(config);
      // The merger reads the source by path and returns a dom4j Document, which is written to the
      // target as UTF-8.
      Document xliff = merger.align(sourceFile.getAbsolutePath(), xliffDocument);
      writer = new FileWriterWithEncoding(targetFile.getAbsolutePath(), "UTF8");
      xliff.write(writer);
    } catch (Throwable ex) {
      // The writer is closed before the partly written target is deleted, so the file is released
      // first; closeQuietly accepts a null writer if the failure came before it was opened.
      IOUtils.closeQuietly(writer);
      FileUtils.deleteQuietly(targetFile);
      throw new FilterServiceException(ex);
    } finally {
      IOUtils.closeQuietly(writer);
      XliffNotificationUtils.notifyEndSave(xliffNotificationSupport);
      xliffNotificationSupport.unregisterListener(listener);
    }
  }

  @Override
  public XliffDocument createXliffDocument(File sourceFile, File targetXliffFile, Locale sourceLocale,
                                           Locale targetLocale, Configuration config, Integer paragraphsPerPage,
                                           XliffNotificationListener listener)
      throws XliffNotificationException, FilterServiceException {
    XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
    xliffNotificationSupport.registerListener(listener);
    XliffNotificationUtils.notifyStart(xliffNotificationSupport);
    // Progress is reported as 1 of 1 at the start, before any conversion work.
    XliffNotificationUtils.notifyPercentage(xliffNotificationSupport, 1, 1);
    try {
      // A new converter is configured on each call; convertDocument writes targetXliffFile, and
      // the returned XliffDocument is built over that file.
      XliffConverter converter = new XliffConverter();
      converter.setConfiguration(config);
      converter.setParaPerPage(paragraphsPerPage);
      converter.setProjectSrcLocale(sourceLocale);
      converter.setProjectTrgLocale(targetLocale);
      converter.setDatatype(DATATYPE);
      converter.convertDocument(sourceFile, targetXliffFile);
      return new XliffDocument(targetXliffFile);
    } catch (Throwable ex) {
      // Removes any partly written output before the failure is rethrown.
      FileUtils.deleteQuietly(targetXliffFile);
      throw new FilterServiceException(ex);
    } finally {
      XliffNotificationUtils.notifyEnd(xliffNotificationSupport);
      xliffNotificationSupport.unregisterListener(listener);
    }
  }

  public String getDatatype() {
    return XliffDatatypeEnum.normalizeDatatype(DATATYPE);
  }

  @Override
  public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
    // A new map is built on each call, holding a single boolean option with the choices true and
    // false under the key "filter.xliff.source.extractas.html".
    Map<String, ConfigurationValueHolder> result = new LinkedHashMap<String, ConfigurationValueHolder>();
    ConfigurationValueHolder holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                                                                   "Lock html tags and entities",
                                                                   Arrays.asList(new Boolean[] { true, false }), false,
                                                                   true, false);
    result.put("filter.xliff.source.extractas.html", holder);
    return result;
  }

  @Override
  public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {
    return _systemConfiguration;
  }

  @Override
  public List<String> getPrettyNames() {
    // A new list is returned on each call, so callers may change it freely.
    List<String> prettyNames = new ArrayList<String>();
    prettyNames.add(PRETTY_NAME_MEMOQXLIFF);
    return prettyNames;
  }

  @Override
  public List<String> getSupportedExtensions() {
    List<String> extensions = new ArrayList<String>();
    extensions.add(EXTENSION_MEMOQXLIFF);
    return extensions;
  }

  public Map<String, String> getPrettyNameExtensionPairs() {
    // Returns the static map itself, which every instance shares.
    return PRETTY_NAME_EXTENSION_PAIRS;
  }

  @Override
  public boolean isClonable() {
    return false;
  }

  /*
   * accepts .mqxliff files whose root is an XLIFF 1.x element declaring the MQXliff namespace
   */
  @Override
  public ContentDetectorInfo<FilterService> supports(File file, List<File> subRules) {
    // Built before the checks but returned only if every check below passes; each failed check
    // returns null.
    ContentDetectorInfo<FilterService> info = new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null, this);
    String extension = FilenameUtils.getExtension(file.getName());
    // The comparison ignores case, so "Sample.MQXLIFF" passes; any other extension returns null
    // without the file being parsed.
    if (!extension.equalsIgnoreCase(EXTENSION_MEMOQXLIFF)) {
      return null;
    }
    try {
      // A parse error, like any other throwable in this block, is caught below and turns into
      // null.
      Document xliff = XmlParser.parseXmlFile(file.getAbsolutePath());
      Element root = xliff.getRootElement();
      // the root must be an xliff element with no namespace or an XLIFF 1.0/1.1/1.2 namespace
      Namespace xliffNamespace = root.getNamespace();
      // nsURI stays null when the root has no namespace, which the check below accepts.
      String nsURI = xliffNamespace != null ? xliffNamespace.getText() : null;

      // For example, a root "xliff" with no namespace or with the 1.2 URN passes, whereas a root
      // "xliff" with any other non-blank namespace URI, or a root of any other name, is rejected.
      if (!XliffTag.ROOT.tag().equals(root.getName())
          || (StringUtils.isNotBlank(nsURI) && !"urn:oasis:names:tc:xliff:document:1.0".equals(nsURI) &&
              !"urn:oasis:names:tc:xliff:document:1.1".equals(nsURI) &&
              !"urn:oasis:names:tc:xliff:document:1.2".equals(nsURI))) {
        return null;
      } else {
        // The root must also declare a namespace whose URI is exactly "MQXliff"; its prefix does
        // not matter.
        Namespace custNamespace = root.getNamespaceForURI("MQXliff");
        if (custNamespace == null) {
          return null;
        }
      }
    } catch (Throwable ex) {
      return null;
    }
    // The lowercase constant is recorded whatever the case of the actual file extension.
    info.setExtension(EXTENSION_MEMOQXLIFF);
    info.setPrettyName(PRETTY_NAME_MEMOQXLIFF);
    return info;
  }

  @Override
  public FileInfo getFileInfo(File sourceFile) throws FilterServiceException {
    try {
      Document document = XmlParser.parseXmlFile(sourceFile.getAbsolutePath());
      Element root = document.getRootElement();
      // Only the root name is checked here, not the namespace or the MQXliff declaration that
      // supports requires.
      if (!XliffTag.ROOT.tag().equals(root.getName())) {
        return null;
      }
      // Only the first file element is read; locales of any further file elements are ignored.
      Element file = root.element(XliffTag.FILE.tag());
      String sourceLocale = file.attributeValue(XliffAttribute.SOURCE_LOCALE.attribute());
      String targetLocale = file.attributeValue(XliffAttribute.TARGET_LOCALE.attribute());

      Locale srcLocale = Locale.makeLocale(sourceLocale);
      // The target locale is optional: a missing or blank attribute gives a null target locale.
      Locale trgLocale = StringUtils.isNotBlank(targetLocale) ? Locale.makeLocale(targetLocale) : null;

      return new DefaultFileInfo(srcLocale, trgLocale);
    } catch (Throwable ex) {
      return null;
    }
  }

  @Override
  public ContentDetector<FilterService> getNewInstance() {
    // Each call gives a separate new instance with its own writer and aligner.
    return new MemoQXliffFilterServiceImpl();
  }
}
