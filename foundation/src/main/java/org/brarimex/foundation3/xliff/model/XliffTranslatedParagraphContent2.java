package org.brarimex.foundation3.xliff.model;

import java.util.List;

import org.brarimex.foundation3.placeables.TextHolder;

/**
 * The content of a paragraph whose placeables may hold subs: each sub is an XliffSub naming the
 * paragraph with the sub's text (see XliffDocument#getParagraphById).
 */
public class XliffTranslatedParagraphContent2 extends XliffTranslatedParagraphContent {
  /**
   * Adds nothing to the parent; the subclass only marks content whose placeables may hold subs.
   */
  XliffTranslatedParagraphContent2(List<TextHolder> holders) {
    super(holders);
  }
}
