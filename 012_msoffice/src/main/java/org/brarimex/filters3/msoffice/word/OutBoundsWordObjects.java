package org.brarimex.filters3.msoffice.word;

import java.util.List;

/**
 * Supplies the collected word object lists to the caller.
 */
public interface OutBoundsWordObjects {
    List<WordObjects> getWordObjectsLists();

    /**
     * Reset structure, clean the collection.
     */
    void reset();
}
