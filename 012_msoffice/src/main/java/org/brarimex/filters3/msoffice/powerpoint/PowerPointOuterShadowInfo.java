/*
 * Holds the settings of one outer shadow effect as a plain mutable object. These are blur radius,
 * distance, direction, rectangle alignment, horizontal and vertical scale and skew, whether the
 * shadow rotates with its shape, and the colour as separate red, green, blue and alpha parts.
 * Accessors are package-private, so only code in this package fills or reads it, and setters store
 * values without any checks.
 */
package org.brarimex.filters3.msoffice.powerpoint;

public class PowerPointOuterShadowInfo {

    private double _blurRadius;

    private double _distance;

    /**
     * Unlike the other measures, direction is a float.
     */
    private float _direction;

    /**
     * Stored as a single byte; the meaning of each value is left to the code that sets and reads
     * it.
     */
    private byte _rectangleAlign;

    private double _scaleHorizontal;

    private double _scaleVertical;

    private double _skewHorizontal;

    private double _skewVertical;

    private boolean _rotateShadowWithShape;

    /**
     * Colour parts are separate ints with no clamping. An instance that was never filled reports 0
     * for all four, alpha included.
     */
    private int _red;

    private int _green;

    private int _blue;

    private int _alpha;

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

    byte getRectangleAlign() {
        return _rectangleAlign;
    }

    int getRed() {
        return _red;
    }

    double getScaleHorizontal() {
        return _scaleHorizontal;
    }

    double getScaleVertical() {
        return _scaleVertical;
    }

    double getSkewHorizontal() {
        return _skewHorizontal;
    }

    double getSkewVertical() {
        return _skewVertical;
    }

    boolean isRotateShadowWithShape() {
        return _rotateShadowWithShape;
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

    void setRectangleAlign(byte rectangleAlign) {
        _rectangleAlign = rectangleAlign;
    }

    void setRed(int red) {
        _red = red;
    }

    void setRotateShadowWithShape(boolean rotateShadowWithShape) {
        _rotateShadowWithShape = rotateShadowWithShape;
    }

    void setScaleHorizontal(double scaleHorizontal) {
        _scaleHorizontal = scaleHorizontal;
    }

    void setScaleVertical(double scaleVertical) {
        _scaleVertical = scaleVertical;
    }

    void setSkewHorizontal(double skewHorizontal) {
        _skewHorizontal = skewHorizontal;
    }

    void setSkewVertical(double skewVertical) {
        _skewVertical = skewVertical;
    }
}
