/*
 * Builds CommentPlaceable objects for the two comment-range markers, start and end. Each constant
 * pairs a format template with an anchored pattern for the same tag. Given a position, a constant
 * formats its own template into the placeable text; given existing text, the position is parsed
 * back out. Both markers share the x-commentRange type, so start and end differ only in their
 * text. The overloads that take no text or position return null instead of a placeable.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.msoffice.word.Messages;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum CommentPlaceableType implements PlaceableType {
    /**
     * The template and pattern describe the same tag, so text formatted from the template always
     * matches the pattern; change both together.
     */
    COMMENT_RANGE_START("<CommentRangeStart position=\"%d\"/>",
            Pattern.compile("^<CommentRangeStart position=\"(\\d+)\"/>$")),
    COMMENT_RANGE_END("<CommentRangeEnd position=\"%d\"/>",
            Pattern.compile("^<CommentRangeEnd position=\"(\\d+)\"/>$"));

    public static final String COMMENT_PLACEABLE_TYPE = "x-commentRange";

    private String _value;
    private Pattern _regex;

    private CommentPlaceableType(String value, Pattern regex) {
        _value = value;
        _regex = regex;
    }

    /**
     * The result is always standalone. Example: COMMENT_RANGE_START.createPlaceable(4, id) gives
     * the text <CommentRangeStart position="4"/> and position 4.
     */
    public TypedPlaceable createPlaceable(int position, String uniqueId) {
        CommentPlaceable commentPlaceable = new CommentPlaceable(PlaceableClosingType.STANDALONE,
                getPlaceableText(position), uniqueId);
        commentPlaceable.setPosition(position);
        return commentPlaceable;
    }

    /**
     * The closing type and text are kept exactly as given; only the position is derived from the
     * text, through getPosition.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String value, String uniqueId) {
        CommentPlaceable commentPlaceable = new CommentPlaceable(closingType, value, uniqueId);
        commentPlaceable.setPosition(getPosition(value));
        return commentPlaceable;
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent content, String uniqueId) {
        return null;
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String uniqueId) {
        return null;
    }

    public String getValue() {
        return _value;
    }

    public String type() {
        return COMMENT_PLACEABLE_TYPE;
    }

    private String getPlaceableText(int position) {
        return String.format(getValue(), position);
    }

    /**
     * Tries the start pattern first, then the end pattern, whichever constant it is called on, so
     * either form of tag is accepted. Text matching neither pattern throws a RuntimeException
     * whose message comes from Messages. A digit run beyond the int range makes parseInt throw
     * NumberFormatException.
     */
    private int getPosition(String value) {
        Matcher matcher = COMMENT_RANGE_START.getRegex().matcher(value);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        matcher = COMMENT_RANGE_END.getRegex().matcher(value);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        throw new RuntimeException(Messages.getString("CommentPlaceable.1")); //$NON-NLS-1$
    }

    private Pattern getRegex() {
        return _regex;
    }
}
