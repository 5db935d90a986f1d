/*
 * Immutable pair of a gradient stop's position and color, with value equality so gradient
 * snapshots can compare their stop lists element by element.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import java.awt.Color;
import java.util.Objects;

public class GradientStopInfo {

    private float _position;
    private Color _color;


    public GradientStopInfo(float position, Color color) {
        super();
        _position = position;
        _color = color;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof GradientStopInfo) {
            GradientStopInfo gradinetStop = (GradientStopInfo) obj;

            // Position is a float compared exactly, and this stop's color must be non-null for the
            // comparison.
            if (getPosition() == gradinetStop.getPosition() && getColor().equals(gradinetStop.getColor())) {
                return true;
            }
        } else {
            return false;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPosition(), getColor());
    }

    Color getColor() {
        return _color;
    }

    float getPosition() {
        return _position;
    }
}
