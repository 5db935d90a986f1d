// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

public interface IInnerShadow {
    IColorFormat getShadowColor();
    void setBlurRadius(double value);
    void setDirection(float value);
    void setDistance(double value);
}
