// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

public interface IOuterShadow {
    IColorFormat getShadowColor();
    void setBlurRadius(double value);
    void setDirection(float value);
    void setDistance(double value);
    void setRectangleAlign(byte value);
    void setRotateShadowWithShape(boolean value);
    void setScaleHorizontal(double value);
    void setScaleVertical(double value);
    void setSkewHorizontal(double value);
    void setSkewVertical(double value);
}
