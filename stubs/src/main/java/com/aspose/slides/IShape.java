// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

public interface IShape {
    boolean getHidden();
    boolean isTextHolder();
    IPlaceholder getPlaceholder();
    String getAlternativeText();
    void setAlternativeText(String value);
}
