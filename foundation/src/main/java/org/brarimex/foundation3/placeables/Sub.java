package org.brarimex.foundation3.placeables;

/**
 * Translatable text nested in a placeable, kept as a reference to the paragraph that holds it,
 * with that text's datatype and type.
 */
public class Sub extends TextHolder {

    private final String _subId;
    private final String _datatype;
    private final String _type;

    public Sub(String subId, String datatype, String type) {
        // A sub's own text is always empty; the nested text is in the paragraph named by the sub
        // id.
        super("");
        _subId = subId;
        _datatype = datatype;
        _type = type;
    }

    public String getSubId() {
        return _subId;
    }

    public String getDatatype() {
        return _datatype;
    }

    public String getType() {
        return _type;
    }

    /**
     * @return the id of the paragraph that holds the nested text
     */
    protected String getParagraphReference() {
        // The writer puts this value in the sub's xid attribute.
        return _subId;
    }
}
