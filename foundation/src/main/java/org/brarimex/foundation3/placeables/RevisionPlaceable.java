package org.brarimex.foundation3.placeables;

/**
 * Opens or closes a tracked change; an opening one carries the {@link RevisionInfo}.
 */
public class RevisionPlaceable extends TypedPlaceable {

    /**
     * Null when the placeable was made without text, or with text not in the revision format.
     */
    private final RevisionInfo _revisionInfo;

    public RevisionPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent content,
            PlaceableTypeHolder type, String index, RevisionInfo revisionInfo) {
        super(closingType, content, type, index);
        _revisionInfo = revisionInfo;
    }

    public RevisionInfo getRevisionInfo() {
        return _revisionInfo;
    }
}
