// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

public interface IPortion {
    String getText();
    void setText(String value);
    IPortionFormat getPortionFormat();
    IField getField();
    void addField(IFieldType fieldType);
}
