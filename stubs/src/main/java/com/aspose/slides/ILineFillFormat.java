// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

public interface ILineFillFormat {
    void setFillType(byte value);
    IColorFormat getSolidFillColor();
    IGradientFormat getGradientFormat();
    IPatternFormat getPatternFormat();
}
