// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

public interface IOuterShadowEffectiveData {
    java.awt.Color getShadowColor();
    double getBlurRadius();
    float getDirection();
    double getDistance();
    byte getRectangleAlign();
    boolean getRotateShadowWithShape();
    double getScaleHorizontal();
    double getScaleVertical();
    double getSkewHorizontal();
    double getSkewVertical();
}
