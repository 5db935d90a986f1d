/*
 * Wraps one XliffDocument and forwards content and settings to it, while tracking pages and editor
 * options itself. Every paragraph passes through addParagraph(XliffParagraph), which starts a new
 * page if the current one is full, adds the paragraph to the document and counts it on the page.
 * The editor-option setters read the document's options (or a new EditorOptions), change one flag
 * and store the options back. removeTemporaryData clears the document's content and resets the
 * page counters but keeps the paragraphs-per-page setting.
 */
package org.brarimex.foundation3.xliff;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContent;
import org.brarimex.foundation3.placeables.TranslatedContent;
import org.brarimex.foundation3.qamodel.QAModel;
import org.brarimex.foundation3.xliff.model.EditorOptions;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

/**
 * Builds a TXLF document in memory and saves it. Paragraphs get ids 1, 2, ... in the order added;
 * filters put "\uFFFC{id}\uFFFC" into the skeleton where a paragraph goes.
 *
 * <p>With paragraphs per page above 0 the paragraphs are counted in pages: a page is full after
 * that many paragraphs, {@link #addPage()} starts one early, {@link #getParagraphCount()} counts
 * the current page and {@link #getPageCount()} is the current page number.
 */
public class DefaultXliffBuilder implements XliffBuilder {
  private final XliffDocument _document;
  private int _paragraphsPerPage;
  /**
   * Pages are numbered from 1, so a builder that never fills a page reports one page.
   */
  private int _pageCount = 1;
  /**
   * Reset to 0 by addPage and removeTemporaryData.
   */
  private int _paragraphsOnPage;

  public DefaultXliffBuilder(Locale sourceLocale, String originalFileName, String datatype) {
    _document = new XliffDocument(sourceLocale, originalFileName, datatype);
    _document.setUseHiddenSegments(true);
  }

  @Override
  public XliffParagraph addParagraph(TranslatableContent content) {
    // Both list and content overloads go through the XliffParagraph overload so that paging is
    // counted the same way.
    return addParagraph(new XliffParagraph(content, _document));
  }

  @Override
  public XliffParagraph addParagraph(List<TranslatedContent> contents) {
    return addParagraph(new XliffParagraph(contents, _document));
  }

  @Override
  public XliffParagraph addParagraph(XliffParagraph paragraph) {
    // A page rolls over only when the next paragraph arrives. With 2 per page, the third paragraph
    // finds 2 >= 2, moves to page 2, resets the count and becomes that page's first paragraph.
    if (_paragraphsPerPage > 0 && _paragraphsOnPage >= _paragraphsPerPage) {
      addPage();
    }
    _document.addParagraph(paragraph);
    _paragraphsOnPage++;
    return paragraph;
  }

  @Override
  public void addPage() {
    // Called directly, this counts a new page even when the current one holds no paragraphs.
    _pageCount++;
    _paragraphsOnPage = 0;
  }

  /** Paragraphs on the current page when paging is on, else all paragraphs. */
  @Override
  public int getParagraphCount() {
    return _paragraphsPerPage > 0 ? _paragraphsOnPage : _document.getParagraphCount();
  }

  public int getPageCount() {
    return _pageCount;
  }

  public int getParagraphsPerPage() {
    return _paragraphsPerPage;
  }

  /** 0 or null turns paging off. */
  @Override
  public void setParagraphsPerPage(Integer paragraphsPerPage) {
    // Negative values clamp to 0, so -5 also turns paging off. Because the check uses >=, lowering
    // the limit below the current count rolls over on the next add.
    _paragraphsPerPage = paragraphsPerPage == null ? 0 : Math.max(0, paragraphsPerPage);
  }

  @Override
  public void addSkeleton(String skeleton) {
    // A null skeleton is ignored, so the document's skeleton stays as it was.
    if (skeleton != null) {
      _document.appendSkeleton(skeleton);
    }
  }

  @Override
  public void setTargetLocale(Locale targetLocale) {
    _document.setTargetLocale(targetLocale);
  }

  @Override
  public void setTargetEncoding(String encoding) {
    _document.setTargetEncoding(encoding);
  }

  @Override
  public void setTargetEol(String eol) {
    _document.setTargetEol(eol);
  }

  @Override
  public void addFiltersVersion(String version) {
    _document.setFiltersVersion(version);
  }

  /**
   * Stores the filter configuration. Without a converter the configuration must hold the ready
   * string under {@link XliffAttribute#FILTER_CONFIGURATION}.
   */
  @Override
  public void addFiltersConfiguration(Configuration configuration,
      XliffConfigurationConverter converter) {
    // A converter, when given, builds the string; otherwise the ready string is read from the
    // configuration.
    String value = converter != null
        ? converter.createConfigurationString(configuration)
        : configuration.getString(XliffAttribute.FILTER_CONFIGURATION.attribute());
    _document.setConfigurationString(value);
  }

  @Override
  public void addUserAttribute(String name, String value) {
    _document.addUserAttribute(name, value);
  }

  @Override
  public void addUserAttributes(Map<String, String> attributes) {
    // Entries are added one by one through addUserAttribute, in the map's iteration order.
    for (Map.Entry<String, String> e : attributes.entrySet()) {
      addUserAttribute(e.getKey(), e.getValue());
    }
  }

  public void setCanAddFormatting(boolean canAddFormatting) {
    EditorOptions options = editorOptions();
    options.setCanAddFormatting(canAddFormatting);
    // Storing the options back is needed when editorOptions created new ones because the document
    // had none.
    _document.setEditorOptions(options);
  }

  @Override
  public void setCanMerge(boolean canMerge) {
    EditorOptions options = editorOptions();
    options.setCanMerge(canMerge);
    _document.setEditorOptions(options);
  }

  public void setCanEditSource(boolean canEditSource) {
    EditorOptions options = editorOptions();
    options.setCanEditSource(canEditSource);
    _document.setEditorOptions(options);
  }

  private EditorOptions editorOptions() {
    EditorOptions options = _document.getEditorOptions();
    // The document's own options object is returned when present, so changes made to it apply to
    // the document at once.
    return options == null ? new EditorOptions() : options;
  }

  public void setEditorOptions(EditorOptions editorOptions) {
    // Replaces the whole options object, including any flags set earlier through the single-flag
    // setters.
    _document.setEditorOptions(editorOptions);
  }

  public void setOutForReview(boolean outForReview) {
    _document.setOutForReview(outForReview);
  }

  public void setQaModel(QAModel qaModel) {
    _document.setQaModel(qaModel);
  }

  @Override
  public void removeTemporaryData() {
    // Paging stays on with the same paragraphs per page; only the content and the counters are
    // reset.
    _document.clearContent();
    _pageCount = 1;
    _paragraphsOnPage = 0;
  }

  @Override
  public void save(File targetFile) {
    _document.save(targetFile);
  }

  @Override
  public XliffDocument getXliffDocument() {
    return _document;
  }
}
