package org.brarimex.foundation3.placeables;

/**
 * The XLIFF 1.2 inline elements a placeable is written as.
 */
public enum PlaceableTagName {
    /**
     * In normalizeTypeForTagType, PH and X take standalone ctypes; the rest take paired ones.
     */
    BPT("bpt"), EPT("ept"), PH("ph"), IT("it"), X("x"), BX("bx"), EX("ex");

    private final String _tagName;

    PlaceableTagName(String tagName) {
        _tagName = tagName;
    }

    public String tagName() {
        return _tagName;
    }
}
