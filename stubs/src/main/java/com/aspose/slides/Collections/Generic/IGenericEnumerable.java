// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides.Collections.Generic;

public interface IGenericEnumerable<T> extends Iterable<T> {
    IGenericEnumerator<T> iterator();
}
