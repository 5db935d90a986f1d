/*
 * Names the four preview formatting modes, each tied to a string key, and looks up a mode from its
 * key.
 */
package org.brarimex.filters3.msoffice.preview;

public enum WordDocumentPreviewerFormatting {

    WYSIWYG("wysiwyg"), HTML("html"), NO_TAG("noTag"), PLACEHOLDER("placeholder");

    public static WordDocumentPreviewerFormatting getType(String type) {
        // Case-insensitive scan over all constants; a null or unknown key matches nothing and
        // falls through to the exception.
        for (WordDocumentPreviewerFormatting value : values()) {
            if (value.value().equalsIgnoreCase(type)) {
                return value;
            }
        }
        throw new IllegalArgumentException(String.format(Messages.getString("WordDocumentPreviewer.6"), type));
    }

    private String _type;

    WordDocumentPreviewerFormatting(String type) {
        _type = type;
    }

    public String value() {
        return _type;
    }
}
