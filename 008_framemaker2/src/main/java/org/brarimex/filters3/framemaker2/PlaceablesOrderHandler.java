/*
 * Buffers formatting placeables that fall between text runs and writes them to a
 * TranslatableContentBuilder in a fixed order. Callers add opening, closing and non-ordering
 * placeables as they meet them, then call writePlaceables. Closings are written in the reverse of
 * the order in which their openings were written, openings are sorted by format rank, and each
 * pending list is cleared once written. Written openings are also kept in
 * _paragraphOpeningPlaceables, which this class never clears, so closing lookups span every write
 * made by the instance.
 */
package org.brarimex.filters3.framemaker2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.filters3.framemaker2.placeables.UnderlinePlaceableType;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PlaceablesOrderHandler {

    /**
     * A static rank table keyed by placeable type string, shared by all instances and filled once
     * in the static block.
     */
    private static Map<String, Integer> _orderValueMap = new HashMap<String, Integer>();

    private static int getOrderValue(TypedPlaceable placeable) {
        Integer orderValue = getOrderValueMap().get(placeable.getType().getType());
        // Types missing from the table rank 7, which places them after every listed type.
        return orderValue != null ? orderValue : 7;
    }

    private static Map<String, Integer> getOrderValueMap() {
        return _orderValueMap;
    }

    /**
     * Every opening placeable written so far, in write order; it is used to match closings by
     * reference id.
     */
    private List<TypedPlaceable> _paragraphOpeningPlaceables = new ArrayList<TypedPlaceable>();
    private List<TypedPlaceable> _openingPlaceables = new ArrayList<TypedPlaceable>();
    private List<TypedPlaceable> _closingPlaceables = new ArrayList<TypedPlaceable>();
    private List<TypedPlaceable> _nonOrderingPlaceables = new ArrayList<TypedPlaceable>();

    static {
        getOrderValueMap().put("bold", 1);
        getOrderValueMap().put("italic", 2);
        getOrderValueMap().put(UnderlinePlaceableType.getInstance().type(), 3); // underline
        getOrderValueMap().put("x-strike-through", 4); // strike-through
        getOrderValueMap().put("x-sub", 5); // subscript
        getOrderValueMap().put("x-sup", 6); // superscript
    }

    public void addClosingPlaceable(TypedPlaceable placeable) {
        getClosingPlaceables().add(placeable);
    }

    public void addNonOrderingPlaceables(TypedPlaceable placeable) {
        getNonOrderingPlaceables().add(placeable);
    }

    public void addOpeningPlaceable(TypedPlaceable placeable) {
        getOpeningPlaceables().add(placeable);
    }

    /**
     * Before the first text, only openings and non-ordering placeables are written; later,
     * closings come first, so formatting that ends at a position is closed before formatting that
     * starts there is opened.
     */
    public void writePlaceables(TranslatableContentBuilder translatableContentBuilder, boolean isBeforeFirstText) {
        if (isBeforeFirstText) {
            writeOpeningPlaceables(translatableContentBuilder);
            writeNonOrderingPlaceables(translatableContentBuilder);
        } else {
            writeClosingPlaceables(translatableContentBuilder);
            writeNonOrderingPlaceables(translatableContentBuilder);
            writeOpeningPlaceables(translatableContentBuilder);
        }
    }

    private List<TypedPlaceable> getClosingPlaceables() {
        return _closingPlaceables;
    }

    private List<TypedPlaceable> getNonOrderingPlaceables() {
        return _nonOrderingPlaceables;
    }

    private List<TypedPlaceable> getOpeningPlaceables() {
        return _openingPlaceables;
    }

    private List<TypedPlaceable> getParagraphOpeningPlaceables() {
        return _paragraphOpeningPlaceables;
    }

    private List<TypedPlaceable> getSortedClosingPlacables() {
        List<TypedPlaceable> sortedClosingPlaceables = new ArrayList<TypedPlaceable>();
        // The openings are walked newest first, which closes them in nesting order; for example,
        // after bold then italic are opened, italic closes before bold. Each opening takes the
        // first closing with its reference id, and a closing that matches no recorded opening is
        // not written.
        for (int i = getParagraphOpeningPlaceables().size() - 1; i > -1; i--) {
            TypedPlaceable openingPlaceable = getParagraphOpeningPlaceables().get(i);
            for (TypedPlaceable closingPlaceable : getClosingPlaceables()) {
                if (closingPlaceable.getReferenceId().equals(openingPlaceable.getReferenceId())) {
                    sortedClosingPlaceables.add(closingPlaceable);
                    break;
                }
            }
        }
        return sortedClosingPlaceables;
    }

    private void resetClosingPlaceables() {
        _closingPlaceables.clear();
    }

    private void resetNonOrderingPlaceables() {
        _nonOrderingPlaceables.clear();
    }

    private void resetOpeningPlaceables() {
        _openingPlaceables.clear();
    }

    private void sortOpeningPlaceables() {
        // Sorts by descending rank, so bold (1), underline (3) and an unlisted type (7) come out
        // as unlisted, underline, bold; Collections.sort is stable, so equal ranks keep the order
        // they were added in.
        Collections.sort(getOpeningPlaceables(), new Comparator<TypedPlaceable>() {
            @Override
            public int compare(TypedPlaceable placeable1, TypedPlaceable placeable2) {
                int value1 = getOrderValue(placeable1);
                int value2 = getOrderValue(placeable2);
                if (value1 < value2) {
                    return 1;
                } else if (value1 > value2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    private void writeClosingPlaceables(TranslatableContentBuilder translatableContentBuilder) {
        if (!getClosingPlaceables().isEmpty()) {
            for (TypedPlaceable closingPlaceable : getSortedClosingPlacables()) {
                translatableContentBuilder.addPlaceable(closingPlaceable);
            }
            // Clears every pending closing after writing, including any closing that found no
            // matching opening.
            resetClosingPlaceables();
        }
    }

    private void writeNonOrderingPlaceables(TranslatableContentBuilder translatableContentBuilder) {
        if (!getNonOrderingPlaceables().isEmpty()) {
            for (TypedPlaceable nonOrderingPlaceable : getNonOrderingPlaceables()) {
                translatableContentBuilder.addPlaceable(nonOrderingPlaceable);
            }
            resetNonOrderingPlaceables();
        }
    }

    private void writeOpeningPlaceables(TranslatableContentBuilder translatableContentBuilder) {
        if (!getOpeningPlaceables().isEmpty()) {
            // Each opening is recorded as it is written, so a later closing with the same
            // reference id can be matched and ordered.
            sortOpeningPlaceables();
            for (TypedPlaceable openingPlaceable : getOpeningPlaceables()) {
                translatableContentBuilder.addPlaceable(openingPlaceable);
                getParagraphOpeningPlaceables().add(openingPlaceable);
            }
            resetOpeningPlaceables();
        }
    }
}
