/*
 * Holds the fourteen values of a reflection effect as plain mutable fields whose accessors are
 * package-private, so only code in this package reads or writes them.
 * PowerPointReflectionPlaceableType fills an instance from parsed placeable text and reads it back
 * to format that text, in one fixed attribute order. No setter checks its input, and a new
 * instance starts with every number at zero and the flag false.
 */
package org.brarimex.filters3.msoffice.powerpoint;

public class PowerPointReflectionInfo {

	private double _blurRadius;
	/**
	 * Formatting with %s prints the float form, so a value such as 0.1f is written as 0.1 and
	 * parses back to the same float.
	 */
	private float _direction;
	private double _distance;
	private float _fadeDirection;
	/**
	 * Read back with Byte.parseByte, so a formatted value survives a round trip only within -128
	 * to 127.
	 */
	private byte _rectangleAlign;
	/**
	 * Parsed with Boolean.parseBoolean, so any attribute text other than true, in any letter case,
	 * comes back as false.
	 */
	private boolean _rotateShadowWithShape;
	private double _scaleHorizontal;
	private double _scaleVertical;
	private double _skewHorizontal;
	private double _skewVertical;
	private float _startPosAlpha;
	private float _endPosAlpha;
	private float _startReflectionOpacity;
	private float _endReflectionOpacity;

	double getBlurRadius() {
		return _blurRadius;
	}

	float getDirection() {
		return _direction;
	}

	double getDistance() {
		return _distance;
	}

	float getEndPosAlpha() {
		return _endPosAlpha;
	}

	float getEndReflectionOpacity() {
		return _endReflectionOpacity;
	}

	float getFadeDirection() {
		return _fadeDirection;
	}

	byte getRectangleAlign() {
		return _rectangleAlign;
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

	float getStartPosAlpha() {
		return _startPosAlpha;
	}

	float getStartReflectionOpacity() {
		return _startReflectionOpacity;
	}

	boolean isRotateShadowWithShape() {
		return _rotateShadowWithShape;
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

	void setEndPosAlpha(float endPosAlpha) {
		_endPosAlpha = endPosAlpha;
	}

	void setEndReflectionOpacity(float endReflectionOpacity) {
		_endReflectionOpacity = endReflectionOpacity;
	}

	void setFadeDirection(float fadeDirection) {
		_fadeDirection = fadeDirection;
	}

	void setRectangleAlign(byte rectangleAlign) {
		_rectangleAlign = rectangleAlign;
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

	void setStartPosAlpha(float startPosAlpha) {
		_startPosAlpha = startPosAlpha;
	}

	void setStartReflectionOpacity(float startReflectionOpacity) {
		_startReflectionOpacity = startReflectionOpacity;
	}

}
