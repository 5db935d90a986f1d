/*
 * Holds an underline's type code and red, green, blue and alpha values, which are carried between
 * the underline placeable and its text form; every field starts at 0.
 */
package org.brarimex.filters3.msoffice.powerpoint;

public class PowerPointUnderlineInfo {

	private byte _type = 0;
	private int _blue;
	private int _green;
	private int _red;
	private int _alpha;

	int getAlpha() {
		return _alpha;
	}

	int getBlue() {
		return _blue;
	}

	int getGreen() {
		return _green;
	}

	int getRed() {
		return _red;
	}

	byte getType() {
		return _type;
	}

	void setAlpha(int alpha) {
		this._alpha = alpha;
	}

	void setBlue(int blue) {
		this._blue = blue;
	}

	void setGreen(int green) {
		this._green = green;
	}

	void setRed(int red) {
		this._red = red;
	}

	void setType(byte type) {
		this._type = type;
	}
}
