/*
 * Merge pass: every process hook hands its element and text to the matching superclass merge
 * method, so translated content replaces the original in the IDML document. processFile then
 * produces the output through writeTranslatedDocument.
 */
package org.brarimex.filters3.idml.v3;

import java.io.IOException;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.brarimex.filters3.idml.SegmentUrlCallback;

/**
 * Filter responsible for replacing translatable content in document.
 */
public class IDMLMergeHandler extends IDMLFilter {

  public IDMLMergeHandler() {
  }

  /**
   * The callback goes to the superclass; the no-argument constructor does not pass one.
   */
  public IDMLMergeHandler(SegmentUrlCallback segmentUrlCallback) {
    super(segmentUrlCallback);
  }

  @Override
  public void processFile() throws IOException {
    super.writeTranslatedDocument();
  }

  @Override
  protected void processMetadata(Element item, String text) {
    super.mergeMetadata(item, text);
  }

  @Override
  protected void processParagraph(Element para, List<List<IDMLTag>> brokenTranslatableList) {
    super.mergeParagraph(para, brokenTranslatableList);
  }

  @Override
  protected void processBookmark(Element bookmark, String name) {
    super.mergeBookmark(bookmark, name);
  }

  @Override
  protected void processIndexTopic(Element topic, String text) {
    super.mergeIndexTopic(topic, text);
  }

  @Override
  protected void processCrossReferenceFormat(Element format) {
    super.mergeCrossReferenceFormat(format);
  }

  @Override
  protected void processCustomAltText(Element exportOption, String text) {
    super.mergeCustomAltText(exportOption, text);
  }

  @Override
  protected void processCustomBullet(Attribute customBullet, String text) {
    super.mergeCustomBullet(customBullet, text);
  }

  @Override
  protected void processTextVariable(Element textVariable, String text) {
    super.mergeTextVariable(textVariable, text);
  }
}
