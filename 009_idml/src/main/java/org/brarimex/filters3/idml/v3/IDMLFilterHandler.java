/*
 * Extraction pass: writes each extractable piece of an IDML document through the superclass write
 * methods and then saves the result to the target file. The pieces are paragraph runs, metadata,
 * bookmarks, index topics, text variables, custom bullets, cross-reference formats and alt text.
 */
package org.brarimex.filters3.idml.v3;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Basic filter class to go through and write all translatable content.
 */
public class IDMLFilterHandler extends IDMLFilter {

  @Override
  public void processFile() {
    super.write();
    super.save(super.getTargetFile());
  }

  @Override
  protected void processParagraph(Element para, List<List<IDMLTag>> brokenTranslatableList) {
    int max = brokenTranslatableList.size();
    // As in the alignment pass, only odd-indexed entries are considered; for a list of size 4,
    // that means entries 1 and 3, and only the extractable ones are written.
    for (int i = 1; i < max; i+=2) {
      List<IDMLTag> paraList = brokenTranslatableList.get(i);
      if (isExtractableTranslatable(paraList) == true)
        writeParagraph(paraList);
    }
  }

  @Override
  protected void processMetadata(Element item, String text) {
    super.writeMetadata(text);
  }

  @Override
  protected void processBookmark(Element bookmark, String name) {
    super.writeBookmark(name);
  }

  @Override
  protected void processIndexTopic(Element topic, String text) {
    super.writeIndexTopic(text);
  }

  @Override
  protected void processTextVariable(Element textVariable, String text) {
    super.writeTextVariableText(textVariable, text);
  }

  @Override
  protected void processCustomBullet(Attribute customBullet, String text) {
    super.writeCustomBullet(customBullet, text);
  }

  @Override
  protected void processCrossReferenceFormat(Element format) {
    super.writeCrossReferenceFormat(format);
  }

  @Override
  protected void processCustomAltText(Element exportOption, String text) {
    super.writeCustomAltText(text);
  }

}
