/*
 * Pairs an attribute name with the column or row index that holds its values; ColumnConfig keeps
 * these per column and WorksheetConfig keeps one as an attribute row.
 */
package org.brarimex.filters3.msoffice.excel.config;

public class CustomAttribute {
    private String _attributeName;

    /**
     * Boxed, so the index may be null.
     */
    private Integer _attributeIndex;

    public CustomAttribute(String attributeName, Integer attributeIndex) {
        _attributeName = attributeName;
        _attributeIndex = attributeIndex;
    }

    public String getAttributeName() {
        return _attributeName;
    }

    public Integer getAttributeIndex() {
        return _attributeIndex;
    }

    public void setAttributeName(String attributeName) {
        _attributeName = attributeName;
    }

    public void setAttributeIndex(Integer attributeIndex) {
        _attributeIndex = attributeIndex;
    }

}
