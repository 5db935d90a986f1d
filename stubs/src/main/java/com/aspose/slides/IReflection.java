// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

public interface IReflection {
    void setBlurRadius(double value);
    void setDirection(float value);
    void setDistance(double value);
    void setFadeDirection(float value);
    void setRectangleAlign(byte value);
    void setRotateShadowWithShape(boolean value);
    void setScaleHorizontal(double value);
    void setScaleVertical(double value);
    void setSkewHorizontal(double value);
    void setSkewVertical(double value);
    void setStartPosAlpha(float value);
    void setEndPosAlpha(float value);
    void setStartReflectionOpacity(float value);
    void setEndReflectionOpacity(float value);
}
