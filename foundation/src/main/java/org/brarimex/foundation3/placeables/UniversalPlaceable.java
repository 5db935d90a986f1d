package org.brarimex.foundation3.placeables;

import java.util.Iterator;

/**
 * A placeable with its closing type, its index in the paragraph and its content.
 */
public class UniversalPlaceable extends TextHolder implements Placeable {

    private PlaceableClosingType _closingType;
    private PlaceableContentBuilder.PlaceableContent _content;
    private String _index;

    public UniversalPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent content,
            String index) {
        // The text field stays null; getText reads the content instead.
        super(null);
        _closingType = closingType;
        // Content is never null, so isEmpty and contentIterator can be called on it without
        // checks.
        _content = content != null ? content : new PlaceableContentBuilder.PlaceableContent();
        _index = index;
    }

    public PlaceableClosingType getClosingType() {
        return _closingType;
    }

    public String getIndex() {
        return _index;
    }

    public PlaceableContentBuilder.PlaceableContent getContent() {
        return _content;
    }

    public void setContent(PlaceableContentBuilder.PlaceableContent content) {
        _content = content != null ? content : new PlaceableContentBuilder.PlaceableContent();
    }

    /**
     * Replaces the content with the given text; subs in the old content are dropped.
     */
    public void editPlaceableContent(String text) {
        _content = new PlaceableContentBuilder.PlaceableContent(text);
    }

    /**
     * @return the code text of the placeable (subs left out), or null when it has no content
     */
    @Override
    public String getText() {
        return _content.isEmpty() ? null : _content.getText();
    }

    /**
     * The texts and subs of the content, in order.
     */
    public Iterable<TextHolder> getTextHolderIterator() {
        return new Iterable<TextHolder>() {
            @Override
            public Iterator<TextHolder> iterator() {
                // The iterator is made from the current content on each call, so it reflects a
                // setContent or editPlaceableContent made before iterating.
                return _content.contentIterator();
            }
        };
    }
}
