/*
 * Exposes the SRT filter as a filter service for converting SRT files to XLIFF and writing
 * translated SRT files back. createXliffDocument checks its arguments, sends start and percentage
 * notifications, and delegates to SrtConverter. align checks that the document uses hidden
 * segments and delegates to SrtMerger, with save notifications around it. Both delete their output
 * file if anything fails and wrap the cause in a FilterServiceException. The SrtDocumentWriter and
 * SrtDocumentAligner given to the superclass serve the paragraph-queue route, and supports decides
 * whether a file is offered to this service.
 */
package org.brarimex.filters3.srt.osgi.services.impl;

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
import org.brarimex.filters3.srt.ContentDetectionHelper;
import org.brarimex.filters3.srt.Messages;
import org.brarimex.filters3.srt.filter.SrtConverter;
import org.brarimex.filters3.srt.merge.SrtMerger;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;

public class SrtFilterServiceImpl extends AbstractFilterService {

  public static final String EXTENSION_SRT = "srt";

  public static final String PRETTY_NAME_SRT = "SRT Subtitles (*.srt)";

  /**
   * Shared by all instances and filled once in the static block with the single SRT name and
   * extension pair.
   */
  private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS = 
      new HashMap<String,String>();
  
  /**
   * An empty, unmodifiable map: this service offers no system configurations.
   */
  private Map<String, ConfigurationValueHolder> _systemConfiguration 
      = Collections
          .unmodifiableMap(new LinkedHashMap<String, ConfigurationValueHolder>());

  static {
    PRETTY_NAME_EXTENSION_PAIRS.put(PRETTY_NAME_SRT, EXTENSION_SRT);
  }
  
  
  /** Constructor. */
  public SrtFilterServiceImpl() {
    super(new SrtDocumentWriter(), new SrtDocumentAligner());
  }
  
  @Override
  public void align(File sourceFile, XliffDocument xliffDocument,
      File targetFile, Configuration configuration,
      XliffNotificationListener listener) throws XliffNotificationException,
      FilterServiceException 
  {
    XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
    xliffNotificationSupport.registerListener(listener);
    // The start-save notification goes out before the argument checks, and those checks sit
    // outside the try, so a failure there sends no end-save notification.
    XliffNotificationUtils.notifyStartSave(xliffNotificationSupport);

    if (xliffDocument == null) {
      throw new FilterServiceException("null xliff file");
    }

    if (targetFile == null) {
      throw new FilterServiceException("null target file");
    }

    //
    //  The document must use hidden segments
    //
    if (! xliffDocument.useHiddenSegments()) {
      // This rejection is an unchecked IllegalArgumentException rather than a
      // FilterServiceException, and it happens before any file is written.
      throw new IllegalArgumentException(
          Messages.getString("POAligner.0"));
    }
    
    try {
      SrtMerger merger = new SrtMerger();
      // The configuration must be set before align, because SrtMerger reads its line length and
      // debug flag in setConfiguration.
      merger.setConfiguration(configuration);
      merger.setListener(listener);
      merger.align(xliffDocument, targetFile);
    }
    catch (Throwable ex) {
      // Any failure, including an invalid line length from setConfiguration, removes a partly
      // written target file before it is wrapped.
      FileUtils.deleteQuietly(targetFile);
      throw new FilterServiceException(ex);
    }
    finally {
      // Reached on success and failure alike once the try has begun, so every started save inside
      // it is matched by an end notification.
      XliffNotificationUtils.notifyEndSave(xliffNotificationSupport);
      xliffNotificationSupport.unregisterListener(listener);
    }
  }

  @Override
  public XliffDocument createXliffDocument(File sourceFile,
      File targetXliffFile, Locale sourceLocale, Locale targetLocale,
      Configuration configuration, Integer paragraphsPerPage,
      XliffNotificationListener listener) throws XliffNotificationException,
      FilterServiceException 
  {
    // These checks run before any notification is sent, so invalid arguments produce no start or
    // end events.
    if (sourceFile == null) {
      throw new FilterServiceException("null source file");
    }

    if (targetXliffFile == null) {
      throw new FilterServiceException("null output file");
    }

    if (sourceLocale == null) {
      throw new FilterServiceException("null source locale");
    }
    
    XliffNotificationSupport xliffNotificationSupport = 
        new XliffNotificationSupport();
    
    xliffNotificationSupport.registerListener(listener);
    XliffNotificationUtils.notifyStart(xliffNotificationSupport);
    // Reports the conversion as one step out of one before it starts.
    XliffNotificationUtils.notifyPercentage(xliffNotificationSupport, 1, 1);

    try {
      SrtConverter filter = new SrtConverter();
      filter.setConfiguration(configuration);
      filter.setParaPerPage(paragraphsPerPage);
      // paragraphsPerPage is passed to the converter twice: through setParaPerPage and as the last
      // argument to write.
      return filter.write(sourceFile.getAbsolutePath(), targetXliffFile,
          sourceLocale, targetLocale, paragraphsPerPage);
    }
    catch (Throwable ex) {
      // A partly written XLIFF file is deleted on any failure before the cause is wrapped.
      FileUtils.deleteQuietly(targetXliffFile);
      throw new FilterServiceException(ex);
    }
    finally {
      XliffNotificationUtils.notifyEnd(xliffNotificationSupport);
      xliffNotificationSupport.unregisterListener(listener);
    }
  }

  @Override
  public String getDatatype() {
    return XliffDatatypeEnum.normalizeDatatype(SrtConverter.getDatatype());
  }

  @Override
  public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
    Map<String, ConfigurationValueHolder> result 
        = new LinkedHashMap<String, ConfigurationValueHolder>();
    
    // The single offered setting is an integer whose default is SrtMerger.MAXLINELENGTH, 40.
    ConfigurationValueHolder holder = new ConfigurationValueHolder(
        ConfigurationTypesEnum.INT,
        "Maximum target line length", (List<Integer>)null, 
        SrtMerger.MAXLINELENGTH, false, true);
    
    result.put(SrtConverter.CONFIG_MAXLEN, holder);
    return result;
  }

  @Override
  public Map<String, ConfigurationValueHolder> 
      getPossibleSystemConfigurations() 
  {
    return _systemConfiguration;
  }

  @Override
  public List<String> getPrettyNames() {
    List<String> prettyNames = new ArrayList<String>();
    prettyNames.add(PRETTY_NAME_SRT);
    return prettyNames;
  }

  @Override
  public List<String> getSupportedExtensions() {
    List<String> extensions = new ArrayList<String>();
    extensions.add(EXTENSION_SRT);
    return extensions;
  }

  @Override
  public Map<String, String> getPrettyNameExtensionPairs() {
    return PRETTY_NAME_EXTENSION_PAIRS;
  }

  @Override
  public XliffDocument getXliffDocument() {
    // No document is held by this service; documents are returned by createXliffDocument instead.
    return null;
  }

  @Override
  public boolean isClonable() {
    return false;
  }

  @Override
  public ContentDetectorInfo<FilterService> supports(File file,
      List<File> subRules) 
  {
    ContentDetectorInfo<FilterService> result = null;
    
    // Returns null when the content helper rejects the file; otherwise the result carries this
    // service with the SRT name and extension.
    if (ContentDetectionHelper.srtFilterSupports(file)) {
      result = new ContentDetectorInfo<FilterService>(
          Integer.MAX_VALUE, 
          null, 
          this);
      
      result.setPrettyName(PRETTY_NAME_SRT);
      result.setExtension(EXTENSION_SRT);
    }

    return result;
  }

  @Override
  public ContentDetector<FilterService> getNewInstance() {
    // Builds a fresh service, with its own writer and aligner, instead of copying this one, which
    // matches isClonable returning false.
    SrtFilterServiceImpl filter = new SrtFilterServiceImpl();

    return filter;
  }

}
