/*
 * Writes a RevisionInfo into the text of an x-revision placeable and reads it back. The info
 * overload formats the kind number, the author and a UTC timestamp. The text overloads match
 * TEXT_PATTERN and rebuild the info, leaving it null when the text does not match. No method
 * depends on which constant it is called on, so the closing type passed in is what tells a start
 * from an end.
 */
package org.brarimex.foundation3.placeables;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracked change placeable type "x-revision". The start's text holds its {@link RevisionInfo},
 * e.g. {@code <revision type="1" author="Ann" date="2024-01-31T10:00:00Z"/>}; the end has no text.
 */
public enum RevisionPlaceableType implements PlaceableType {
    REVISION_START, REVISION_END;

    public static final String REVISION_PLACEABLE_TYPE = "x-revision";

    /**
     * %d writes the kind number, and %s writes the author and the already formatted date.
     */
    private static final String TEXT_FORMAT = "<revision type=\"%d\" author=\"%s\" date=\"%s\"/>";

    /**
     * Group 1 is the kind number, group 2 the author, matched lazily up to the next '" date="',
     * and group 3 the date, which may be empty.
     */
    private static final Pattern TEXT_PATTERN = Pattern
            .compile("^<revision type=\"(-?\\d+)\" author=\"(.*?)\" date=\"([^\"]*)\"/>$");

    /**
     * 'Z' is a quoted literal here, so the zone comes only from the UTC setting in dateFormat.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableIndex,
            RevisionInfo revisionInfo) {
        // A null date is written as date="", which the text overload reads back as null.
        String text = String.format(TEXT_FORMAT, revisionInfo.getRevisionType(), revisionInfo.getAuthor(),
                revisionInfo.getDate() == null ? "" : dateFormat().format(revisionInfo.getDate()));
        return new RevisionPlaceable(closingType, new PlaceableContentBuilder.PlaceableContent(text),
                PlaceableTypeHolder.createInstance(REVISION_PLACEABLE_TYPE), placeableIndex, revisionInfo);
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent placeableContent, String placeableIndex) {
        // Subs are dropped, and only the joined text is parsed.
        return createPlaceable(closingType, placeableContent.getText(), placeableIndex);
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableIndex) {
        // Builds a placeable with null content and null info.
        return new RevisionPlaceable(closingType, null, PlaceableTypeHolder.createInstance(REVISION_PLACEABLE_TYPE),
                placeableIndex, null);
    }

    /**
     * The info is read from the text; text that is not a revision gives no info.
     */
    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableText,
            String placeableIndex) {
        RevisionInfo info = null;
        Matcher m = placeableText == null ? null : TEXT_PATTERN.matcher(placeableText);
        if (m != null && m.matches()) {
            Date date = null;
            try {
                // An empty date gives null. A date that does not parse also stays null, and the
                // info is still built.
                date = m.group(3).isEmpty() ? null : dateFormat().parse(m.group(3));
            } catch (ParseException e) {
                // the date is optional for the revision
            }
            // The pattern admits only an optional minus sign and digits in group 1, so this parse
            // gets a signed number.
            info = new RevisionInfo(m.group(2), Integer.parseInt(m.group(1)), date);
        }
        return new RevisionPlaceable(closingType, new PlaceableContentBuilder.PlaceableContent(placeableText),
                PlaceableTypeHolder.createInstance(REVISION_PLACEABLE_TYPE), placeableIndex, info);
    }

    @Override
    public String type() {
        return REVISION_PLACEABLE_TYPE;
    }

    /**
     * Each call creates a new SimpleDateFormat, so no instance of that non-thread-safe class is
     * shared. The UTC zone means the time written before 'Z' is UTC and is read back as UTC.
     */
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
