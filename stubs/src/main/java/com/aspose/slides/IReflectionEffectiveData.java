// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

public interface IReflectionEffectiveData {
    double getBlurRadius();
    float getDirection();
    double getDistance();
    float getFadeDirection();
    byte getRectangleAlign();
    boolean getRotateShadowWithShape();
    double getScaleHorizontal();
    double getScaleVertical();
    double getSkewHorizontal();
    double getSkewVertical();
    float getStartPosAlpha();
    float getEndPosAlpha();
    float getStartReflectionOpacity();
    float getEndReflectionOpacity();
}
