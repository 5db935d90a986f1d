// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

public interface IFillFormatEffectiveData {
    byte getFillType();
    java.awt.Color getSolidFillColor();
    IGradientFormatEffectiveData getGradientFormat();
    IPatternFormatEffectiveData getPatternFormat();
}
