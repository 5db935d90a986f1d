package org.brarimex.foundation3.xliff.model;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.placeables.Placeable;
import org.brarimex.foundation3.placeables.TextHolder;

/** The whole content of a paragraph as it is written back, segment after segment. */
public class XliffTranslatedParagraphContent {
  private final List<TextHolder> _holders;

  XliffTranslatedParagraphContent(List<TextHolder> holders) {
    // Copied, so later changes to the caller's list do not change this content.
    _holders = new ArrayList<>(holders);
  }

  public AbstractXliffContent.TextHolderIterator getTextHolderIterator() {
    return new AbstractXliffContent.TextHolderIterator(_holders);
  }

  /** A copy of the holders. */
  public List<TextHolder> getTextHolders() {
    return new ArrayList<>(_holders);
  }

  /** The text with the whitespace kept around segments; placeables left out. */
  public String getTextWithWhite() {
    StringBuilder sb = new StringBuilder();
    for (TextHolder h : _holders) {
      // Placeables are skipped by their type, whatever text they hold.
      if (!(h instanceof Placeable)) {
        sb.append(h.getText());
      }
    }
    return sb.toString();
  }

  /** The text as written back to the file: text, whitespace and the placeables' own code. */
  public String getXliffTextContent() {
    StringBuilder sb = new StringBuilder();
    for (TextHolder h : _holders) {
      // Null text is skipped; StringBuilder would otherwise append the word "null".
      if (h.getText() != null) {
        sb.append(h.getText());
      }
    }
    return sb.toString();
  }

}
