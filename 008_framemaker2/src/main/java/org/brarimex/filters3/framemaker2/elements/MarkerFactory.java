/*
 * Picks the marker class from the type name: exactly "`Hypertext'", with quotes and case as
 * written, yields a HypertextMarker, and any other name yields a plain Marker.
 */
package org.brarimex.filters3.framemaker2.elements;

public class MarkerFactory {
    public static Marker createMarkerInstance(String mTypeName, String markerText) {
        Marker marker;
        if (MarkerType.HYPERTEXT.getTypeName().equals(mTypeName)) {
            marker = new HypertextMarker(markerText);
        } else {
            marker = new Marker(markerText);
        }

        marker.setTypeName(mTypeName);
        return marker;
    }
}
