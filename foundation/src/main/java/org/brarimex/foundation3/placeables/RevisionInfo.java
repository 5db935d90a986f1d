package org.brarimex.foundation3.placeables;

import java.util.Date;

/**
 * A tracked change: its author, kind and time.
 */
public class RevisionInfo {

    /** The revision kinds by their number (0 insertion, 1 deletion, ...). */
    private static final String[] REVISION_TYPES = { "INSERTION", "DELETION", "FORMAT_CHANGE",
            "STYLE_DEFINITION_CHANGE", "MOVING" };

    private final String _author;
    /**
     * The kind's number; only 0 to 4 have a name in REVISION_TYPES.
     */
    private final int _revisionType;
    private final Date _date;

    public RevisionInfo(String author, int revisionType, Date date) {
        _author = author;
        _revisionType = revisionType;
        _date = date;
    }

    public String getAuthor() {
        return _author;
    }

    public int getRevisionType() {
        return _revisionType;
    }

    /**
     * @return the name of the revision kind, e.g. "DELETION"
     */
    public String getRevisionTypeValue() {
        // A number outside the table, negative or 5 and up, gives the number as text, so 7 gives
        // "7" rather than an exception.
        return _revisionType >= 0 && _revisionType < REVISION_TYPES.length ? REVISION_TYPES[_revisionType]
                : String.valueOf(_revisionType);
    }

    public Date getDate() {
        return _date;
    }
}
