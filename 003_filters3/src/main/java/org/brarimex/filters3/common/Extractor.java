package org.brarimex.filters3.common;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;

/**
 * General interface implemented by filter extractors.
 */
public interface Extractor {
  /**
   * The factory lets an extractor create nested extractors and codecs for embedded formats;
   * createExtractor sets it before returning.
   */
  public void setFactory(ExtractorFactory factory);

  /**
   * Optional configuration.
   */
  public void setConfiguration(Configuration configuration);

  /**
   * Initialize the extractor.
   * 
   * @param input
   *          input data
   * @param output
   *          output data
   */
  public void init(ExtractorInput input, ExtractorOutput output);

  /**
   * Perform extraction, based on already initialized input and output data.
   * 
   * @throws ExtractorException
   */
  public void extract() throws ExtractorException;

  /**
   * Receives progress reports during extract.
   */
  public void setListener(ProcessStatusListener listener);

  public void setWarningListener(ProcessStatusListener warningListener);
  
  public void setXliffNotificationListener(XliffNotificationListener xliffNotificationListener);
}
