// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import com.aspose.slides.Collections.Generic.IGenericEnumerable;
import com.aspose.slides.Collections.Generic.IGenericEnumerator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A list of nodes of the tree, shared by the collection types. */
class NodeList<T> implements IGenericEnumerable<T> {
    final List<T> items;

    NodeList(List<T> items) {
        this.items = items;
    }

    NodeList() {
        this(new ArrayList<T>());
    }

    public int size() {
        return items.size();
    }

    public T get_Item(int index) {
        return items.get(index);
    }

    @Override
    public IGenericEnumerator<T> iterator() {
        final Iterator<T> it = new ArrayList<T>(items).iterator();
        return new IGenericEnumerator<T>() {
            public boolean hasNext() { return it.hasNext(); }
            public T next() { return it.next(); }
        };
    }
}
