/*
 * Collects paragraphs from text frames that the location map marks as hidden pages, grouped under
 * the text of the latest conditional-text marker. Callers pass paragraphs in order to
 * handleHiddenConditionalTextParagraph. The current marker id persists between calls, so later
 * hidden paragraphs without a marker join the group of the last marker seen. A marker whose text
 * starts with '=' groups only its own paragraph and then ends the run. updateTextFrameLocation can
 * swap the location map between calls.
 */
package org.brarimex.filters3.framemaker2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker2.elements.Marker;
import org.brarimex.filters3.framemaker2.elements.MarkerType;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.MifObjectType;
import org.brarimex.filters3.framemaker2.elements.Paragraph;

/**
 * Helper class for retrieving all hidden conditional text marker paragraphs.
 */
public class ConditionalTextMarkerHelper {

    /**
     * Keys are the marker text minus its first character; each list keeps insertion order and
     * holds a given paragraph at most once.
     */
    private Map<String, List<Paragraph>> _hiddenMarkerParagraphs;
    private Map<String, PageType> _textFramesLocations;
    /**
     * Empty means no marker is open.
     */
    private String _currentMarkerId;

    public ConditionalTextMarkerHelper(Map<String, PageType> textFramesLocations) {
	this._textFramesLocations = textFramesLocations;
	this._hiddenMarkerParagraphs = new HashMap<>();
	this._currentMarkerId = StringUtils.EMPTY;
    }

    public Map<String, List<Paragraph>> getHiddenMarkerParagraphs() {
	return this._hiddenMarkerParagraphs;
    }

    public void handleHiddenConditionalTextParagraph(final Paragraph paragraph) {
	Map<String, PageType> textFramesLocations = getTextFramesLocations();
	if (textFramesLocations != null) {
	    PageType pageType = textFramesLocations.get(paragraph.getTextRectId());
	    // A frame id missing from the map or mapped to another page type skips the paragraph and
	    // leaves the current marker unchanged.
	    if (pageType != null && pageType == PageType.HIDDEN_PAGE) {
		updateMarkerID(paragraph);

		String currentMarkerId = getCurrentMarkerId();
		if (StringUtils.isNotEmpty(currentMarkerId)) {
		    Map<String, List<Paragraph>> hiddenMarkerParagraphs = getHiddenMarkerParagraphs();
		    // Example: "=ABC" and "xABC" both give key "ABC"; only the first clears the current id
		    // afterwards.
		    String markerIdKey = currentMarkerId.substring(1);

		    if (hiddenMarkerParagraphs.containsKey(markerIdKey)) {
			List<Paragraph> paragraphs = hiddenMarkerParagraphs.get(markerIdKey);
			if (!paragraphs.contains(paragraph)) {
			    paragraphs.add(paragraph);
			}
		    } else {
			List<Paragraph> paragraphs = new ArrayList<>();
			paragraphs.add(paragraph);
			hiddenMarkerParagraphs.put(markerIdKey, paragraphs);
		    }

		    setCurrentMarkerId(currentMarkerId.charAt(0) == Constants.EQUALS_CHAR
			    ? StringUtils.EMPTY : currentMarkerId);
		}
	    }
	}
    }

    public void updateTextFrameLocation(final Map<String, PageType> textFramesLocations) {
	this._textFramesLocations = textFramesLocations;
    }

    private String getCurrentMarkerId() {
	return this._currentMarkerId;
    }

    private Map<String, PageType> getTextFramesLocations() {
	return this._textFramesLocations;
    }

    private void setCurrentMarkerId(final String newMarkerId) {
	this._currentMarkerId = newMarkerId;
    }

    private void updateMarkerID(final Paragraph paragraph) {
	List<MifObject> markers = paragraph.getObjects(MifObjectType.MARKER);
	for (MifObject mifObject : markers) {
	    Marker marker = (Marker) mifObject;
	    // Only the first conditional-text marker counts; if there is none, the id from an earlier
	    // paragraph stays in force.
	    if (MarkerType.getType(marker.getType()) == MarkerType.CONDITIONAL_TEXT) {
		setCurrentMarkerId(marker.getText());
		break;
	    }
	}
    }
}
