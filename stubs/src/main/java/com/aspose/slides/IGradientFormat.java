// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

public interface IGradientFormat {
    void setGradientDirection(int value);
    void setGradientShape(byte value);
    void setLinearGradientAngle(float value);
    IGradientStopCollection getGradientStops();
}
