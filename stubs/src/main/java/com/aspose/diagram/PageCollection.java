// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PageCollection implements Iterable<Page>
{
    final List<Page> pages = new ArrayList<>();

    @Override
    public Iterator<Page> iterator()
    {
        return pages.iterator();
    }
}
