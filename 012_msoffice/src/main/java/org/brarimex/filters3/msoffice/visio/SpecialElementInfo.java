/*
 * Holds a special element's type and integer value; ShapeAligner switches on the type ("pp", "tp",
 * "fld") to rebuild the matching Visio element.
 */
package org.brarimex.filters3.msoffice.visio;

public class SpecialElementInfo {

    private int _value;
    private String _type;

    public SpecialElementInfo(int value, String type) {

        _value = value;
        _type = type;
    }

    protected String getType() {
        return _type;
    }

    protected int getValue() {
        return _value;
    }

    protected void setType(String type) {
        _type = type;

    }

    protected void setValue(int value) {
        _value = value;

    }

}
