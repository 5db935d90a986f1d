/*
 * Converts between PptxLinkInfo values and the tag text of link placeables of type x-pptxLink.
 * Building from info formats an opening or self-closing tag from the fields, while building from
 * text parses the tag back with one of two regexes. Both paths end in createPlaceableInternal,
 * which picks the text by closing type and attaches the info. Closing placeables always carry the
 * fixed close tag. The two createPlaceable overloads that take neither text nor info throw
 * UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.pptx;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum PptxLinkPlaceableType implements PlaceableType {
	CLOSE_PPTX_LINK, OPEN_PPTX_LINK, STANDALONE_PPTX_LINK;

	public static final String PPTX_LINK_TYPE = "x-pptxLink";

	public static final String CLOSE_PPTX_LINK_VALUE = "</pptxLink>";

	private static final String OPEN_PPTX_LINK_VALUE = "<pptxLink target=\"%s\" targetMode=\"%s\" action=\"%s\" tooltip=\"%s\">";

	private static final String STANDALONE_PPTX_LINK_VALUE = "<pptxLink target=\"%s\" displayText=\"%s\" targetMode=\"%s\" action=\"%s\" tooltip=\"%s\"/>";

	/**
	 * The open pattern requires the text to end in a quote followed by >, so a self-closing tag,
	 * which ends in "/>, never matches it and falls through to the standalone pattern.
	 */
	private static final Pattern OPEN_PPTX_LINK_REGEX = Pattern
			.compile("^<pptxLink target=\"(.*)\" targetMode=\"(.*)\" action=\"(.*)\" tooltip=\"(.*)\">$");

	/**
	 * The inline (?s) flag inside the display-text group turns on DOTALL from that point, so the
	 * display text may span line breaks while the target may not.
	 */
	private static final Pattern STANDALONE_PPTX_LINK_REGEX = Pattern
			.compile("^<pptxLink target=\"(.*)\" displayText=\"(.*(?s).*)\" targetMode=\"(.*)\" action=\"(.*)\" tooltip=\"(.*)\"/>$");

	public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
			PlaceableContentBuilder.PlaceableContent placeableContent, String index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
			String index) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Parses the tag text into link info before building; text matching neither pattern, including
	 * the fixed close tag, gives a placeable whose info is null. For a CLOSE type the given text
	 * is dropped in favour of the fixed close tag.
	 */
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
			String text, String index) {
		PptxLinkInfo linkInfo = getLinkInfo(text);

		PptxLinkPlaceable pptxLinkPlaceable = createPlaceableInternal(
				closingType, text, index);
		pptxLinkPlaceable.setLinkInfo(linkInfo);

		return pptxLinkPlaceable;
	}

	/**
	 * Builds the tag from the info according to this constant: for OPEN_PPTX_LINK with target
	 * slide2.xml, empty target mode, action jump and tooltip Next, the text is <pptxLink
	 * target="slide2.xml" targetMode="" action="jump" tooltip="Next">. The same info object is
	 * attached to the placeable.
	 */
	public TypedPlaceable createPlaceable(PptxLinkInfo linkInfo, String index) {
		PlaceableClosingType closingType = null;
		String placeableText = null;

		switch (this) {
		case OPEN_PPTX_LINK:
			closingType = PlaceableClosingType.OPEN;
			placeableText = getOpenPlaceableText(linkInfo);
			break;

		case CLOSE_PPTX_LINK:
			closingType = PlaceableClosingType.CLOSE;
			break;

		case STANDALONE_PPTX_LINK:
			closingType = PlaceableClosingType.STANDALONE;
			placeableText = getStandalonePlaceableText(linkInfo);
			break;

		default:
			return null;
		}

		PptxLinkPlaceable pptxLinkPlaceable = createPlaceableInternal(
				closingType, placeableText, index);
		pptxLinkPlaceable.setLinkInfo(linkInfo);

		return pptxLinkPlaceable;
	}

	public String type() {
		return PPTX_LINK_TYPE;
	}

	private PptxLinkPlaceable createPlaceableInternal(
			PlaceableClosingType closingType, String text, String index) {
		// OPEN and STANDALONE keep the given text, CLOSE substitutes the fixed close tag, and any
		// other closing type yields null.
		switch (closingType) {
		case OPEN:
			return new PptxLinkPlaceable(closingType,
					text, PlaceableTypeHolder.createInstance(type()), index);

		case CLOSE:
			return new PptxLinkPlaceable(closingType,
					CLOSE_PPTX_LINK_VALUE, PlaceableTypeHolder.createInstance(type()), index);

		case STANDALONE:
			return new PptxLinkPlaceable(closingType,
					text, PlaceableTypeHolder.createInstance(type()), index);

		default:
			return null;
		}
	}

	/**
	 * The open pattern is tried first. Fields that a matched tag lacks, such as display text for
	 * an open tag, keep their empty defaults, and text that matches neither pattern returns null.
	 */
	private PptxLinkInfo getLinkInfo(String placeableText) {
		PptxLinkInfo linkInfo = null;

		Matcher matcher = OPEN_PPTX_LINK_REGEX.matcher(placeableText);

		String target = "";
		String targetMode = "";
		String action = "";
		String tooltip = "";

		if (matcher.find()) {
			target = matcher.group(1);
			targetMode = matcher.group(2);
			action = matcher.group(3);
			tooltip = matcher.group(4);

			linkInfo = new PptxLinkInfo();
			linkInfo.setTarget(target);
			linkInfo.setTargetMode(targetMode);
			linkInfo.setAction(action);
			linkInfo.setToolTip(tooltip);
		} else {
			matcher = STANDALONE_PPTX_LINK_REGEX.matcher(placeableText);

			if (matcher.find()) {
				target = matcher.group(1);
				String displayText = matcher.group(2);
				targetMode = matcher.group(3);
				action = matcher.group(4);
				tooltip = matcher.group(5);

				linkInfo = new PptxLinkInfo();
				linkInfo.setTarget(target);
				linkInfo.setTargetMode(targetMode);
				linkInfo.setAction(action);
				linkInfo.setToolTip(tooltip);
				linkInfo.setDisplayText(displayText);
			}
		}

		return linkInfo;
	}

	private String getOpenPlaceableText(PptxLinkInfo linkInfo) {
		return String.format(OPEN_PPTX_LINK_VALUE, linkInfo.getTarget(),
				linkInfo.getTargetMode(), linkInfo.getAction(),
				linkInfo.getToolTip());
	}

	private String getStandalonePlaceableText(PptxLinkInfo linkInfo) {
		return String.format(STANDALONE_PPTX_LINK_VALUE, linkInfo.getTarget(),
				linkInfo.getDisplayText(), linkInfo.getTargetMode(),
				linkInfo.getAction(), linkInfo.getToolTip());
	}
}
