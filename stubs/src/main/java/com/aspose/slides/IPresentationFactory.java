// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

public interface IPresentationFactory {
    IPresentationInfo getPresentationInfo(String file);
}
