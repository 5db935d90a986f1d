/*
 * Value snapshot of a glow effect's effective color and radius, copied from Aspose.Slides data,
 * with equality and hashing over both fields so equal glows can be matched or used as map keys.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IGlowEffectiveData;

import java.awt.Color;
import java.util.Objects;

public class GlowEffectInfo {

    private Color _color;
    private double _radius;

    public GlowEffectInfo() {

    }

    public GlowEffectInfo(IGlowEffectiveData glowEffect) {
        _color = glowEffect.getColor();
        _radius = glowEffect.getRadius();
    }

    /**
     * Equal only when the colors are equal and the radii match exactly; this instance's color must
     * be non-null for the comparison.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GlowEffectInfo) {
            GlowEffectInfo incomingGlowEffectInfo = (GlowEffectInfo) obj;

            if (getColor().equals(incomingGlowEffectInfo.getColor())
                    && getRadius() == incomingGlowEffectInfo.getRadius()) {
                return true;
            }
        } else {
            return false;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getColor(), getRadius());
    }

    Color getColor() {
        return _color;
    }

    double getRadius() {
        return _radius;
    }

    void setColor(Color color) {
        this._color = color;
    }

    void setRadius(double radius) {
        this._radius = radius;
    }

}
