// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

public interface IGradientStopCollectionEffectiveData {
    int size();
    IGradientStopEffectiveData get_Item(int index);
}
