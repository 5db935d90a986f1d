package org.brarimex.foundation3.xliff.model;

/** Content of a segment (source, target) or the whitespace around it: text and placeables. */
public interface XliffContent {
  /**
   * Gives the content's text and placeables one after another.
   */
  AbstractXliffContent.TextHolderIterator getTextHolderIterator();
}
