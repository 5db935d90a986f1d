/*
 * Defines the placeable for a text inset, which stores both the usual placeable content and an
 * optional TextInsetInfo set after construction.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class TextInsetPlaceable extends TypedPlaceable {

	/**
	 * Stays null until setTextInsetInfo is called, because the constructor does not set it.
	 */
	private TextInsetInfo _textInsetInfo;

	public TextInsetPlaceable(PlaceableClosingType closingType, String placeableContent, PlaceableTypeHolder type,
			String index) {
		super(closingType, placeableContent, type, index);
	}

	public TextInsetInfo getTextInsetInfo() {
		return _textInsetInfo;
	}

	public void setTextInsetInfo(TextInsetInfo textInsetInfo) {
		_textInsetInfo = textInsetInfo;
	}
}
