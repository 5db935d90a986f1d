// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

public interface ILineFormat {
    void setWidth(double value);
    void setDashStyle(byte value);
    void setStyle(byte value);
    void setCapStyle(byte value);
    void setJoinStyle(byte value);
    ILineFillFormat getFillFormat();
}
