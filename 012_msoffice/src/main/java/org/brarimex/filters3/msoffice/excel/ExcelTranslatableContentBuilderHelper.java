package org.brarimex.filters3.msoffice.excel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.msoffice.common.Constants;
import org.brarimex.filters3.msoffice.common.StyleFontInfo;
import org.brarimex.filters3.msoffice.common.TranslatableContentBuilderHelper;
import org.brarimex.filters3.msoffice.excel.placeables.SoftReturnPlaceableType;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class ExcelTranslatableContentBuilderHelper extends TranslatableContentBuilderHelper {

	private SoftReturnStrategyType _softReturnStrategyType;

	/**
	 * Stays null unless the strategy is NONE, in which case the base pattern is used.
	 */
	private Pattern SPECIAL_CHARS_REGEX = null;

	protected ExcelTranslatableContentBuilderHelper(SoftReturnStrategyType softReturnStrategyType) {
		_softReturnStrategyType = softReturnStrategyType;
		initSpecialCharsRegex();
	}

	@Override
	public Pattern getSpecialCharRegex() {
		if (SPECIAL_CHARS_REGEX == null) {
			return super.getSpecialCharRegex();
		}

		return SPECIAL_CHARS_REGEX;
	}

	// Overridden from TranslatableContentBuilderHelper to handle line breaks
	@Override
	public void writeText(String text, boolean writePlaceable) {
		// Only the TAG strategy splits text on special characters here; every other strategy
		// defers to the base class.
		if (getSoftReturnStrategyType() == SoftReturnStrategyType.TAG) {
			Matcher matcher = getSpecialCharRegex().matcher(text);
			// Handling multiline fields in excel cells.
			if (matcher.find()) {
				// The first find only tests for a match, so the matcher is rewound to process from
				// the start.
				matcher.reset();
				// Will be used to save a chars that can be subject for a possible break placeable
				// processing (\r\n).
				char prevoisMatchedCharacter = '\0';
				while (matcher.find()) {
					// Get a regular content.
					StringBuffer buffer = new StringBuffer();
					// Appending with an empty replacement yields just the text between the
					// previous match and this one.
					matcher.appendReplacement(buffer, "");
					String bufferText = buffer.toString();
					// Get an actually matched character.
					char matchedChar = matcher.group().charAt(0);
					// Will be used to check if a previously matched character is a part of a break
					// placeable (\r\n).
					if (matchedChar == '\r') {
						// A carriage return still pending is written before this content.
						if (prevoisMatchedCharacter != '\0') {
							super.addBreakPlaceable(prevoisMatchedCharacter, true);
						}
						prevoisMatchedCharacter = matchedChar;
						// Write regular content here.
						addText(bufferText, writePlaceable);
					} else if (prevoisMatchedCharacter == '\r' && matchedChar == '\n' && bufferText.isEmpty()) {
						// Write the regular content, then a "soft-return"-kind placeable.
						addText(bufferText, writePlaceable);
						addSoftReturnBreakPlaceable();
						// Reset the previously matched character.
						prevoisMatchedCharacter = '\0';
					} else {
						// A "break"-kind placeable will be added in case when a previously matched
						// character was "\r".
						if (prevoisMatchedCharacter != '\0') {
							super.addBreakPlaceable(prevoisMatchedCharacter, true);
							prevoisMatchedCharacter = '\0';
						}
						// Add a regular content in this case.
						addText(bufferText, writePlaceable);
						// Add a "break" placeable.
						addBreakPlaceable(matchedChar, true);
					}
				}
				// Get the remaining content and add it.
				StringBuffer buffer = new StringBuffer();
				// Writes whatever follows the last match, for example "a" after the break in
				// "x\na".
				matcher.appendTail(buffer);
				if (prevoisMatchedCharacter != '\0') {
					super.addBreakPlaceable(prevoisMatchedCharacter, true);
				}
				addText(buffer.toString(), writePlaceable);
			} else {
				addText(text, writePlaceable);
			}
		} else {
			super.writeText(text, writePlaceable);
		}
	}

	private void addSoftReturnBreakPlaceable() {
		TypedPlaceable breakPlaceable = createPlaceable(SoftReturnPlaceableType.createInstance(),
				PlaceableClosingType.STANDALONE, " ");
		// Pending placeables are written before the soft return so their order in the content is
		// kept.
		getPlaceablesOrderHandler().writePlaceables(getContentBuilder(), isWritingFirstContent());
		getContentBuilder().addPlaceable(breakPlaceable);
		setWritingFirstContent(false);
	}

	private SoftReturnStrategyType getSoftReturnStrategyType() {
		return _softReturnStrategyType;
	}

	private void initSpecialCharsRegex() {
		if (getSoftReturnStrategyType() == SoftReturnStrategyType.NONE) {
			// With the NONE strategy the soft-return character is taken out of the
			// special-character pattern, so it stays in the text.
			SPECIAL_CHARS_REGEX = Pattern.compile(Constants.SPECIAL_CHARS_REGEX_STRING
					.replaceAll(ExcelConstants.SOFT_RETURN, ""));
		}
	}

	@Override
	protected void closeOpenedPlaceables() {
		// Resetting to a default Excel style closes any style placeables still open at the end of
		// the content.
		StyleFontInfo defaultStyleFontInfo = new StyleFontInfo();
		defaultStyleFontInfo.setExcel(true);
		handleStylePlaceables(defaultStyleFontInfo);
		// FontFormatPlaceables must only be closed and not opened here.
		closeFontFormatPlaceable();
	}
}
