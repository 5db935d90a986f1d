package org.brarimex.foundation3.xliff.splitmerge;

import java.util.HashMap;
import java.util.Map;

import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

/**
 * Undoes segments moved between paragraphs by an editor. Every trans-unit id starts with the id of
 * the paragraph it was written for ("PID_n"); a unit found in another paragraph's group belongs back
 * to its own. The document is not changed: the paragraphs concerned are given back as updated
 * copies.
 */
public class Unmerge {
  private final Map<String, XliffParagraph> _updated = new HashMap<>();

  public void unmergeXliffDocument(XliffDocument document) {
    // Cleared first, so paragraphs from an earlier document are not reported for this one.
    _updated.clear();
    // Copied into this object's own map, so later calls on the document do not change what is
    // reported here.
    _updated.putAll(document.unmergedParagraphs());
  }

  /** Whether the paragraph with the id had segments moved in or out. */
  public boolean isUpdated(String paragraphId) {
    return _updated.containsKey(paragraphId);
  }

  /** The paragraph with its own segments, or null when it was not updated. */
  public XliffParagraph getUpdatedParagraph(String paragraphId) {
    return _updated.get(paragraphId);
  }
}
