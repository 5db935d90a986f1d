package org.brarimex.foundation3.xliff;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;

/**
 * Turns isolated placeables (XLIFF it, written where a pair was broken) back into pairs: an
 * isolated opening and a later isolated closing in the same content with the same reference id
 * become an ordinary bpt/ept pair. With enhanced pairing, an opening and closing without reference
 * ids pair up when their types match.
 */
public class PhantomTagConverter {
  private boolean _enhancedTagsPairing;

  public void setEnhancedTagsPairing(boolean enhancedTagsPairing) {
    _enhancedTagsPairing = enhancedTagsPairing;
  }

  public void unbreakIsolated(XliffParagraph paragraph) {
    for (XliffSegment segment : paragraph.getSegmentsIterator()) {
      unbreak(segment.getSource());
      // A segment without a target gets only its source unbroken.
      if (segment.getTarget() != null) {
        unbreak(segment.getTarget());
      }
      // Called for every segment, changed or not.
      segment.update();
    }
  }

  private void unbreak(AbstractXliffContent content) {
    List<TextHolder> holders = content.getTextHolders();
    List<TypedPlaceable> changed = new ArrayList<>();
    for (int i = 0; i < holders.size(); i++) {
      TypedPlaceable open = isolated(holders.get(i), PlaceableClosingType.OPEN);
      // An opening already paired is skipped.
      if (open == null || changed.contains(open)) {
        continue;
      }
      // Only closings after the opening are tried, and the first that pairs wins, so a closing
      // before its opening never pairs.
      for (int j = i + 1; j < holders.size(); j++) {
        TypedPlaceable close = isolated(holders.get(j), PlaceableClosingType.CLOSE);
        if (close != null && !changed.contains(close) && pairs(open, close)) {
          changed.add(open);
          changed.add(close);
          break;
        }
      }
    }
    if (!changed.isEmpty()) {
      // Flags are cleared only after the scan; the holders are then written back once.
      for (TypedPlaceable p : changed) {
        p.setIsolated(false);
      }
      content.updateHolders(holders);
    }
  }

  private boolean pairs(TypedPlaceable open, TypedPlaceable close) {
    // An opening with a reference id pairs only with that same id. A closing with an id never
    // pairs with an opening without one.
    if (open.getReferenceId() != null) {
      return open.getReferenceId().equals(close.getReferenceId());
    }
    // For example, two bold ends without ids pair only when enhanced pairing is on.
    return _enhancedTagsPairing && close.getReferenceId() == null && open.getType() != null
        && close.getType() != null && open.getType().getType().equals(close.getType().getType());
  }

  private static TypedPlaceable isolated(TextHolder holder, PlaceableClosingType closing) {
    if (holder instanceof TypedPlaceable) {
      TypedPlaceable p = (TypedPlaceable) holder;
      if (p.isIsolated() && p.getClosingType() == closing) {
        return p;
      }
    }
    return null;
  }
}
