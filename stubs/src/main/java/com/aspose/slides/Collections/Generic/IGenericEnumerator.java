// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides.Collections.Generic;

import java.util.Iterator;

public interface IGenericEnumerator<T> extends Iterator<T> {
}
