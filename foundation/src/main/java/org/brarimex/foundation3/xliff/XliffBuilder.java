package org.brarimex.foundation3.xliff;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContent;
import org.brarimex.foundation3.placeables.TranslatedContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

/** Builds a TXLF document paragraph by paragraph while a filter converts a file. */
public interface XliffBuilder {
  /**
   * Each overload adds one paragraph and returns it as a model paragraph.
   */
  XliffParagraph addParagraph(TranslatableContent content);

  XliffParagraph addParagraph(List<TranslatedContent> contents);

  XliffParagraph addParagraph(XliffParagraph paragraph);

  /** Appends text to the skeleton. */
  void addSkeleton(String skeleton);

  /** Starts a new page: the paragraphs added from now on belong to it. */
  void addPage();

  int getParagraphCount();

  void setParagraphsPerPage(Integer paragraphsPerPage);

  void setTargetLocale(Locale targetLocale);

  void setTargetEncoding(String encoding);

  void setTargetEol(String eol);

  void addFiltersVersion(String version);

  /**
   * The converter chooses the stored string. A merge must read it back with the same converter's
   * createConfigurationObject.
   */
  void addFiltersConfiguration(Configuration configuration, XliffConfigurationConverter converter);

  void addUserAttribute(String name, String value);

  /**
   * Adds every entry of the map as one user attribute.
   */
  void addUserAttributes(Map<String, String> attributes);

  void setCanMerge(boolean canMerge);

  /** Drops what the builder holds for a conversion that was cancelled. */
  void removeTemporaryData();

  /**
   * Writes the document built so far to the file.
   */
  void save(File targetFile);

  XliffDocument getXliffDocument();
}
