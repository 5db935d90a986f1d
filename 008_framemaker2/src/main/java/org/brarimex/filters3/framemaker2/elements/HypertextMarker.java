/*
 * Splits a hypertext marker's text into a command prefix and the remaining text, and rebuilds the
 * full text on request. The constructor picks the command first, then stores the text with that
 * prefix removed.
 */
package org.brarimex.filters3.framemaker2.elements;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class HypertextMarker extends Marker {

    public static enum HypertextMarkerCommand {
        MESSAGE_URL("message URL "), ALERT("alert "), ALERT_TITLE("alerttitle "), OTHER("");

        private String _value;

        HypertextMarkerCommand(final String value) {
            this._value = value;
        }

        public String getValue() {
            return _value;
        }
    }

    private HypertextMarkerCommand _command;

    /**
     * Creates a new {@link HypertextMarker} instance, splitting the command prefix off the marker text.
     * 
     * @param markerText text of the marker including its command prefix
     */
    public HypertextMarker(final String markerText) {
        // Commands are tried in declaration order and the first prefix match wins; OTHER's empty
        // prefix matches every string, so a command is always set. For "alerttitle Hi", "alert "
        // fails at its sixth character and ALERT_TITLE is chosen.
        for (final HypertextMarkerCommand markerCommand : HypertextMarkerCommand.values()) {
            if (markerText.startsWith(markerCommand.getValue())) {
                setCommand(markerCommand);
                break;
            }
        }

        // Must follow the loop, because it reads the chosen command to decide how much to cut.
        setTextInternal(markerText);
    }

    public HypertextMarkerCommand getCommand() {
        return this._command;
    }

    public String getMtext() {
        // Puts the prefix back: "message URL x" is stored as MESSAGE_URL with text "x" and
        // returned whole.
        return getCommand().getValue().concat(getText());
    }

    @Override
    public MifObjectType getObjectType() {
        return MifObjectType.HYPERTEXT_MARKER;
    }

    public boolean isExtractable(final ExtractionSupport extractionSupport) {
        // OTHER markers are never extractable; the others pass only the text after their prefix to
        // the ExtractionSupport.
        return (getCommand() != HypertextMarkerCommand.OTHER && extractionSupport.isExtractable(getText()));
    }

    private void setCommand(final HypertextMarkerCommand _command) {
        this._command = _command;
    }

    private void setTextInternal(final String text) {
        if (getCommand() == HypertextMarkerCommand.OTHER) {
            setText(text);
        }
        else {
            setText(text.substring(getCommand().getValue().length()));
        }
    }
}
