/*
 * Filter service for TXML files: it detects them, converts them to XLIFF with TxmlConverter, and
 * merges translated XLIFF back into TXML with TxmlMerger. Each conversion or merge registers the
 * caller's listener on a fresh XliffNotificationSupport and sends start and end notices around the
 * work. The listener is unregistered afterwards, even on failure. Failures become
 * FilterServiceException once the partly written output file has been deleted. Detection and file
 * info parse the whole file, accept it only when the root element is named txml, and answer null
 * instead of throwing.
 */
package org.brarimex.filters3.txml.osgi.services.impl;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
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
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.DefaultFileInfo;
import org.brarimex.filters3.filterservice.FileInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.txml.filter.TxmlConverter;
import org.brarimex.filters3.txml.merge.TxmlMerger;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.brarimex.foundation3.xml.XmlParser;

/**
 * Txml Filter OSGI Service
 */
public class TxmlFilterServiceImpl extends AbstractFilterService {

  public static final String EXTENSION_TXML = "txml";
  public static final String PRETTY_NAME_TXML = "TXML (*.txml)";

  /**
   * A single entry mapping the TXML pretty name to its extension. It is filled once in the static
   * block and returned as is by getPrettyNameExtensionPairs.
   */
  private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS = new HashMap<String, String>();

  static {
    PRETTY_NAME_EXTENSION_PAIRS.put(PRETTY_NAME_TXML, EXTENSION_TXML);

  }

  /**
   * Both option maps are empty and unmodifiable, so the service offers no configurable or system
   * settings and callers cannot add any.
   */
  private Map<String, ConfigurationValueHolder> _configuration = Collections
      .unmodifiableMap(new LinkedHashMap<String, ConfigurationValueHolder>());

  private Map<String, ConfigurationValueHolder> _systemConfiguration = Collections
      .unmodifiableMap(new LinkedHashMap<String, ConfigurationValueHolder>());

  public TxmlFilterServiceImpl() {
    // Each instance gets its own reader and aligner, which keep per-file state between their
    // initialize calls and their start or align calls.
    super(new TxmlDocumentWriter(), new TxmlDocumentAligner());

  }

  /**
   * @see org.brarimex.filters3.filterservice.FilterService#align(java.io.File,
   * org.brarimex.foundation3.xliff.model.XliffDocument, java.io.File, org.apache.commons.configuration.Configuration,
   * org.brarimex.foundation3.xliff.notification.XliffNotificationListener)
   */
  @Override
  public void align(File source, XliffDocument xliffDocument, File target, Configuration configuration,
      XliffNotificationListener listener) throws XliffNotificationException, FilterServiceException {

    final XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
    xliffNotificationSupport.registerListener(listener);

    // Progress jumps straight to 1 of 1 before the merge begins; no further percentage is sent.
    XliffNotificationUtils.notifyStart(xliffNotificationSupport);
    XliffNotificationUtils.notifyPercentage(xliffNotificationSupport, 1, 1);

    // Write the aligned TXML to the target file
    Writer out = null;
    try {
      final TxmlMerger txmlMerger = new TxmlMerger();
      txmlMerger.setConfiguration(configuration);
      // The merged TXML is built in memory before the target is opened for writing with UTF8
      // encoding.
      final Document txmlDocument = txmlMerger.align(xliffDocument);
      out = new FileWriterWithEncoding(target.getAbsolutePath(), "UTF8");
      txmlDocument.write(out);
    } catch (final IOException e) {
      // On failure the writer is closed before the partial target is deleted. The second close in
      // finally is harmless because closeQuietly ignores a null writer and any IOException.
      IOUtils.closeQuietly(out);
      FileUtils.deleteQuietly(target);
      throw new FilterServiceException(e);
    } catch (final Throwable txmle) {
      IOUtils.closeQuietly(out);
      FileUtils.deleteQuietly(target);
      throw new FilterServiceException(txmle);
    } finally {
      IOUtils.closeQuietly(out);
      // The end notice is sent and the listener unregistered whether the merge succeeded or not.
      XliffNotificationUtils.notifyEnd(xliffNotificationSupport);
      xliffNotificationSupport.unregisterListener(listener);
    }
  }

  /**
   * @see org.brarimex.filters3.filterservice.FilterService#createXliffDocument(java.io.File, java.io.File,
   * org.brarimex.foundation.locale.Locale, org.brarimex.foundation.locale.Locale, org.apache.commons.configuration.Configuration,
   * java.lang.Integer, org.brarimex.foundation3.xliff.notification.XliffNotificationListener)
   */
  @Override
  public XliffDocument createXliffDocument(File sourceFile, File targetXliffFile, Locale sourceLocale,
      Locale targetLocale, Configuration configuration, Integer paragraphsPerPage, XliffNotificationListener listener)
      throws XliffNotificationException, FilterServiceException {
    final XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
    xliffNotificationSupport.registerListener(listener);

    XliffNotificationUtils.notifyStart(xliffNotificationSupport);

    final TxmlConverter txmlConverter = new TxmlConverter();
    // The listener also goes straight to the converter, besides the support object that carries
    // the start and end notices.
    txmlConverter.setXliffNotificationListener(listener);
    txmlConverter.setConfiguration(configuration);
    txmlConverter.setParaPerPage(paragraphsPerPage);
    txmlConverter.setProjectSrcLocale(sourceLocale);
    txmlConverter.setProjectTrgLocale(targetLocale);
    try {
      // The converter writes the XLIFF to targetXliffFile and returns the document; on any failure
      // that file is deleted and the cause is wrapped in FilterServiceException.
      return txmlConverter.convertDocument(sourceFile, targetXliffFile);
    } catch (final Throwable ioe) {
      FileUtils.deleteQuietly(targetXliffFile);
      throw new FilterServiceException(ioe);
    } finally {
      XliffNotificationUtils.notifyEnd(xliffNotificationSupport);
      xliffNotificationSupport.unregisterListener(listener);
    }

  }

  /**
   * @see org.brarimex.filters3.filterservice.FilterService#getDatatype()
   */
  @Override
  public String getDatatype() {
    // The datatype name comes from TxmlConverter, passed through
    // XliffDatatypeEnum.normalizeDatatype.
    return XliffDatatypeEnum.normalizeDatatype(TxmlConverter.getDatatype());
  }

  @Override
  public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
    return _configuration;
  }

  @Override
  public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {
    return _systemConfiguration;
  }

  @Override
  public List<String> getPrettyNames() {
    // A new list on each call, so callers may change it without affecting the service.
    final List<String> prettyNames = new ArrayList<String>();
    prettyNames.add(PRETTY_NAME_TXML);

    return prettyNames;
  }

  /**
   * @see org.brarimex.filters3.filterservice.FilterService#getSupportedExtensions()
   */
  @Override
  public List<String> getSupportedExtensions() {
    final List<String> extensions = new ArrayList<String>();
    extensions.add(EXTENSION_TXML);

    return extensions;
  }

  /**
   * @see org.brarimex.filters3.filterservice.AbstractFilterService#getPrettyNameExtensionPairs()
   */
  @Override
  public Map<String, String> getPrettyNameExtensionPairs() {
    return PRETTY_NAME_EXTENSION_PAIRS;
  }

  @Override
  public boolean isClonable() {
    return false;
  }

  @Override
  public ContentDetectorInfo<FilterService> supports(File file, List<File> rules) {
    // Built before the checks but returned only when both the extension and the root element
    // match; the extension and pretty name are filled in at the end.
    final ContentDetectorInfo<FilterService> result = new ContentDetectorInfo<FilterService>(
        (Integer.MAX_VALUE), null, this);

    // Only the file name is tested first, so a.TXML passes this step without being read; the
    // root-element check below is case-sensitive, so a root named TXML is rejected.
    final String ext = FilenameUtils.getExtension(file.getName());

    // do case insensitive comparison
    if (!(ext.equalsIgnoreCase(EXTENSION_TXML))) {
      return null;
    }
    try {
      final Document document = XmlParser.parseXmlFile(file.getAbsolutePath());
      final Element root = document.getRootElement();

      if (!"txml".equals(root.getName())) {
        return null;
      }
    } catch (final Throwable exception) {
      // Any parse failure, such as malformed XML, means the file is not claimed, and null is
      // returned instead of an error.
      return null;
    }
    result.setExtension(EXTENSION_TXML);
    result.setPrettyName(PRETTY_NAME_TXML);

    return result;
  }

  @Override
  public FileInfo getFileInfo(File sourceFile) throws FilterServiceException {

    try {
      final Document document = XmlParser.parseXmlFile(sourceFile.getAbsolutePath());
      final Element root = document.getRootElement();

      if (!"txml".equals(root.getName())) {
        return null;
      }

      // src and trg locale
      final String sourceLocale = root.attributeValue("locale");
      final String targetLocale = root.attributeValue("targetlocale");

      // The source locale comes from the locale attribute. The target is null when targetlocale is
      // missing or blank, e.g. targetlocale="  " gives DefaultFileInfo(src, null).
      final Locale srcLocale = Locale.makeLocale(sourceLocale);
      final Locale trgLocale = StringUtils.isNotBlank(targetLocale) ? Locale.makeLocale(targetLocale)
          : null;

      return new DefaultFileInfo(srcLocale, trgLocale);
    } catch (final Throwable exception) {
      // Any failure, from parsing or from Locale.makeLocale, yields null, as a root not named txml
      // does.
      return null;
    }
  }

  @Override
  public ContentDetector<FilterService> getNewInstance() {
    // Returns a fresh service with its own reader and aligner rather than sharing this one's
    // state.
    return new TxmlFilterServiceImpl();
  }
}
