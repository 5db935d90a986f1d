/*
 * Buffers the formatting placeables met while reading a paragraph and flushes them into a
 * TranslatableContentBuilder so that opening and closing tags nest. Callers add placeables to one
 * of three pending lists (opening, closing, non-ordering), then call writePlaceables at each text
 * boundary. Openings are written highest rank first and recorded in a paragraph-wide list;
 * closings are later emitted in the reverse of that record, matched by reference id. Each pending
 * list is replaced by a fresh one once written, while the record of written openings keeps growing
 * for the handler's lifetime.
 */
package org.brarimex.filters3.msoffice.strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PlaceablesOrderHandler {

    /**
     * Every opening placeable this handler has written, in output order; pending closings are
     * ordered against it.
     */
    private List<TypedPlaceable> _paragraphOpeningPlaceables = new ArrayList<TypedPlaceable>();
    private List<TypedPlaceable> _openingPlaceables = new ArrayList<TypedPlaceable>();
    private List<TypedPlaceable> _closingPlaceables = new ArrayList<TypedPlaceable>();
    private List<TypedPlaceable> _nonOrderingPlaceables = new ArrayList<TypedPlaceable>();

    public PlaceablesOrderHandler() {
        super();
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
     * Appends the other handler's pending lists to this one's, sharing the same placeable objects;
     * its record of written openings is not copied.
     */
    public void copyPlaceableOrderHandler(PlaceablesOrderHandler placeableOrderHandler) {
        getOpeningPlaceables().addAll(placeableOrderHandler.getOpeningPlaceables());
        getClosingPlaceables().addAll(placeableOrderHandler.getClosingPlaceables());
        getNonOrderingPlaceables().addAll(placeableOrderHandler.getNonOrderingPlaceables());
    }

    /**
     * Write all unordered placeable nodes into translatable content, complying to nested order of XML structure
     * 
     * @param translatableContentBuilder : translatable content builder object
     * @param isBeforeFirstText : is tag appearing before text
     */
    public void writePlaceables(TranslatableContentBuilder translatableContentBuilder, boolean isBeforeFirstText) {
        // Before the first text, closings stay buffered and openings are written ahead of
        // non-ordering placeables.
        if (isBeforeFirstText) {
            writeOpeningPlaceables(translatableContentBuilder);
            writeNonOrderingPlaceables(translatableContentBuilder);
        } else {
            // Later boundaries close pending tags before writing new openings, so a new tag is
            // never opened inside one that is about to close.
            writeNonOrderingPlaceables(translatableContentBuilder);
            writeClosingPlaceables(translatableContentBuilder);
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

    /**
     * Walks the written openings from last to first and, for each, takes the first pending closing
     * with an equal reference id; e.g. openings A (id 1) then B (id 2) with closings [1, 2] yield
     * [2, 1]. Closings with no recorded opening are left out, and every pending closing's
     * reference id must be non-null for the equals call.
     */
    private List<TypedPlaceable> getSortedClosingPlacables() {
        List<TypedPlaceable> sortedClosingPlaceables = new ArrayList<TypedPlaceable>();

        for (int i = getParagraphOpeningPlaceables().size() - 1; i > -1; i--) {
            TypedPlaceable openingPlaceable = getParagraphOpeningPlaceables().get(i);

            for (TypedPlaceable closingPlaceable : getClosingPlaceables()) {
                if (closingPlaceable.getReferenceId()
                        .equals(openingPlaceable.getReferenceId())) {
                    sortedClosingPlaceables.add(closingPlaceable);
                    break;
                }
            }
        }
        return sortedClosingPlaceables;
    }

    private void resetClosingPlaceables() {
        _closingPlaceables = new ArrayList<TypedPlaceable>();
    }

    private void resetNonOrderingPlaceables() {
        _nonOrderingPlaceables = new ArrayList<TypedPlaceable>();
    }

    private void resetOpeningPlaceables() {
        _openingPlaceables = new ArrayList<TypedPlaceable>();
    }

    private void sortOpeningPlaceables() {
        // Orders by descending rank from PlaceableOrderValueUtils: italic (3) is written before
        // bold (2), and equal ranks keep the order in which they were added.
        Collections.sort(getOpeningPlaceables(), new Comparator<TypedPlaceable>() {
            @Override
            public int compare(TypedPlaceable placeable1, TypedPlaceable placeable2) {
                int v1 = PlaceableOrderValueUtils.getOrderValue(placeable1);
                int v2 = PlaceableOrderValueUtils.getOrderValue(placeable2);
                if (v1 < v2) {
                    return 1;
                } else if (v1 > v2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    private void writeClosingPlaceables(TranslatableContentBuilder translatableContentBuilder) {
        // The whole pending list is replaced after writing, including closings that matched no
        // opening and were therefore not written.
        if (!getClosingPlaceables().isEmpty()) {
            for (TypedPlaceable closingPlaceable : getSortedClosingPlacables()) {
                translatableContentBuilder.addPlaceable(closingPlaceable);
            }

            resetClosingPlaceables();
        }
    }

    private void writeNonOrderingPlaceables(TranslatableContentBuilder translatableContentBuilder) {
        if (!getNonOrderingPlaceables().isEmpty()) {
            // Non-ordering placeables are written unsorted, in the order they were added.
            for (TypedPlaceable nonOrderingPlaceable : getNonOrderingPlaceables()) {
                translatableContentBuilder.addPlaceable(nonOrderingPlaceable);
            }
            resetNonOrderingPlaceables();
        }
    }

    private void writeOpeningPlaceables(TranslatableContentBuilder translatableContentBuilder) {
        if (!getOpeningPlaceables().isEmpty()) {
            // Sorting happens only at write time, so the order in which openings were added
            // matters only for ties.
            sortOpeningPlaceables();

            for (TypedPlaceable openingPlaceable : getOpeningPlaceables()) {
                translatableContentBuilder.addPlaceable(openingPlaceable);
                // Recording each written opening is what lets later closings be emitted in reverse
                // order.
                getParagraphOpeningPlaceables().add(openingPlaceable);
            }

            resetOpeningPlaceables();
        }
    }
}
