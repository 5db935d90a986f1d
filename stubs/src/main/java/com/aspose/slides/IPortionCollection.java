// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import com.aspose.slides.Collections.Generic.IGenericEnumerable;

public interface IPortionCollection extends IGenericEnumerable<IPortion> {
    int getCount();
    IPortion get_Item(int index);
    void add(IPortion value);
    void insert(int index, IPortion value);
    void removeAt(int index);
    void clear();
}
