package org.brarimex.filters3.msoffice.word;

/**
 * The XLIFF field information.
 */
public class XliffFieldInfo
{
    public enum FieldPart
    {
        END, SEPARATOR, START
    };

    /**
     * Null until setFieldPart is called.
     */
    private FieldPart _fieldPart;

    /**
     * Zero until set, so zero cannot be told apart from an unset position.
     */
    private int _fieldPosition;

    private int _fieldType;

    /**
     * Null until setFieldValue is called.
     */
    private String _fieldValue;

    /**
     * False unless setMovable(true) is called.
     */
    private boolean _movable;

    /**
     * Initializes an instance of {@link XliffFieldInfo}.
     * 
     * @param fieldType
     *            - the field type.
     */
    public XliffFieldInfo(int fieldType)
    {
        _fieldType = fieldType;
    }

    /**
     * Gets the field part.
     * 
     * @return the field part.
     */
    public FieldPart getFieldPart()
    {
        return _fieldPart;
    }

    /**
     * Gets the field position.
     * 
     * @return the field position.
     */
    public int getFieldPosition()
    {
        return _fieldPosition;
    }

    /**
     * Gets the field type.
     * 
     * @return the field type.
     */
    public int getFieldType()
    {
        return _fieldType;
    }

    /**
     * Gets the field value.
     * 
     * @return the field value.
     */
    public String getFieldValue()
    {
        return _fieldValue;
    }

    /**
     * Gets the field is movable flag.
     * 
     * @return true if the field is movable,otherwise - false.
     */
    public boolean isMovable()
    {
        return _movable;
    }

    /**
     * Sets the field part.
     * 
     * @param fieldPart
     *            - the field part.
     */
    public void setFieldPart(FieldPart fieldPart)
    {
        _fieldPart = fieldPart;
    }

    /**
     * Sets the field position.
     * 
     * @param fieldPosition
     *            - the field position.
     */
    public void setFieldPosition(int fieldPosition)
    {
        _fieldPosition = fieldPosition;
    }

    /**
     * Sets the field value.
     * 
     * @param fieldValue
     *            - the field value.
     */
    public void setFieldValue(String fieldValue)
    {
        _fieldValue = fieldValue;
    }

    /**
     * Sets the movable flag.
     * 
     * @param movable
     *            - true if the field is movable, otherwise - false.
     */
    public void setMovable(boolean movable)
    {
        _movable = movable;
    }
}
