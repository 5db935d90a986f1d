package org.brarimex.foundation3.xliff.filters;

import java.io.File;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/** What an aligner needs besides the paragraphs: the original file, locales, skeleton, settings. */
public class XliffAlignerInitializeInfo {
  private final File originalDocument;
  private final Locale sourceLocale;
  private final Locale targetLocale;
  private final String skeleton;
  private final Configuration configuration;
  private final String filtersVersion;

  /**
   * No argument is checked, so any of them may be null.
   */
  public XliffAlignerInitializeInfo(File originalDocument, Locale sourceLocale, Locale targetLocale,
      String skeleton, Configuration configuration, String filtersVersion) {
    this.originalDocument = originalDocument;
    this.sourceLocale = sourceLocale;
    this.targetLocale = targetLocale;
    this.skeleton = skeleton;
    this.configuration = configuration;
    this.filtersVersion = filtersVersion;
  }

  /**
   * Takes locales, skeleton and filters version from a TXLF document.
   *
   * @param withSkeleton false leaves the skeleton null, for aligners that do not need it.
   */
  public XliffAlignerInitializeInfo(XliffDocument document, File originalDocument,
      Configuration configuration, boolean withSkeleton) {
    // The skeleton is loaded only when withSkeleton is true. The configuration is the caller's and
    // is not read from the document.
    this(originalDocument, document.getSourceLocale(), document.getTargetLocale(),
        withSkeleton ? document.getSkeletonText() : null, configuration,
        document.getFiltersVersion());
  }

  public File getOriginalDocument() {
    return originalDocument;
  }

  public Locale getSourceLocale() {
    return sourceLocale;
  }

  public Locale getTargetLocale() {
    return targetLocale;
  }

  /**
   * Null when the info was built with withSkeleton false.
   */
  public String getSkeleton() {
    return skeleton;
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public String getFiltersVersion() {
    return filtersVersion;
  }
}
