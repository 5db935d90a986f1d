/*
 * Builds and parses comment range markers. Each constant pairs a format string, which writes a
 * position into a start or end tag, with an anchored regex that reads that position back.
 * createPlaceable(int, String) formats the text from an order and stores the order as position.
 * The overload that takes placeable text parses the position out through getPosition. Both create
 * a CommentPlaceable under the shared comment-range type.
 */
package org.brarimex.filters3.msoffice.word;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum CommentPlaceableType implements PlaceableType {
    COMMENT_RANGE_START("<CommentRangeStart position=\"%d\"/>",
            Pattern.compile("^<CommentRangeStart position=\"(\\d+)\"/>$")),
    COMMENT_RANGE_END("<CommentRangeEnd position=\"%d\"/>", Pattern.compile("^<CommentRangeEnd position=\"(\\d+)\"/>$"));

    /**
     * Handed to PlaceableTypeHolder by CommentPlaceable and returned by type() for both constants,
     * so start and end markers share one type.
     */
    public static final String COMMENT_PLACEABLE_TYPE = "x-commentRange";

    private Pattern _regex;

    private String _value;

    private CommentPlaceableType(final String value, Pattern regex) {
        _value = value;
        _regex = regex;
    }

    /**
     * On COMMENT_RANGE_START, order 3 yields content <CommentRangeStart position="3"/> and
     * position 3; the closing type is always standalone.
     */
    public TypedPlaceable createPlaceable(int order, String originalText) {
        CommentPlaceable commentPlaceable = new CommentPlaceable(PlaceableClosingType.STANDALONE,
                getPlaceableText(order), originalText);
        commentPlaceable.setPosition(order);

        return commentPlaceable;
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent placeableContent, String originalText) {
        return null;
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String originalText) {
        return null;
    }

    /**
     * The caller's closing type is kept as given. The position comes from the text, whichever
     * constant this is called on.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String placeableText, String originalText) {
        CommentPlaceable commentSirPlaceable = new CommentPlaceable(closingType,
                placeableText, originalText);
        commentSirPlaceable.setPosition(getPosition(placeableText));

        return commentSirPlaceable;
    }

    public String getValue() {
        return _value;
    }

    public String type() {
        return COMMENT_PLACEABLE_TYPE;
    }

    private String getPlaceableText(int order) {
        String placeableText = String.format(getValue(), order);

        return placeableText;
    }

    /**
     * Tries the start pattern first, then the end pattern. Both are anchored, so the whole text
     * must be exactly one tag. Text matching neither throws a RuntimeException with a localized
     * message, and a digit run beyond int range makes parseInt throw NumberFormatException.
     */
    private int getPosition(String placeableText) {
        Matcher matcher = COMMENT_RANGE_START.getRegex().matcher(placeableText);

        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }

        matcher = COMMENT_RANGE_END.getRegex().matcher(placeableText);

        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }

        throw new RuntimeException(Messages.getString("CommentPlaceable.1")); //$NON-NLS-1$
    }

    private Pattern getRegex() {
        return _regex;
    }
}
