/*
 * Mutable holder for an inner shadow's colour channels, blur radius, distance and direction. The
 * inner shadow placeable type writes and reads it through package-private accessors.
 */
package org.brarimex.filters3.msoffice.powerpoint;

public class PowerPointInnerShadowInfo {

    /**
     * Written into tag text joined by "#" in red, green, blue, alpha order, and parsed back in
     * that same order.
     */
    private int _alpha, _blue, _green, _red;

    private double _blurRadius, _distance;

    private float _direction;

    int getAlpha() {
        return _alpha;
    }

    int getBlue() {
        return _blue;
    }

    double getBlurRadius() {
        return _blurRadius;
    }

    float getDirection() {
        return _direction;
    }

    double getDistance() {
        return _distance;
    }

    int getGreen() {
        return _green;
    }

    int getRed() {
        return _red;
    }

    void setAlpha(int alpha) {
        _alpha = alpha;
    }

    void setBlue(int blue) {
        _blue = blue;
    }

    void setBlurRadius(double blurRadius) {
        _blurRadius = blurRadius;
    }

    void setDirection(float direction) {
        _direction = direction;
    }

    void setDistance(double distance) {
        _distance = distance;
    }

    void setGreen(int green) {
        _green = green;
    }

    void setRed(int red) {
        _red = red;
    }
}
