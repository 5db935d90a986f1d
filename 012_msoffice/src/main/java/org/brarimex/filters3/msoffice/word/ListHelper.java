/*
 * Turns a sequence of paragraphs into nested list markers. handleList is called once per paragraph
 * in document order and sends list start/end and item start/end events to the collector set
 * through setTranslatableObjectsCollector, which must be set first. Three fields carry state
 * between calls: the list id being continued, the level of the innermost open list, and the level
 * the list started at. All three are -1 when no list is open, and a non-list paragraph or a call
 * to reset closes every open level.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.ListFormat;
import com.aspose.words.Paragraph;

public class ListHelper {
    /**
     * Sentinel for the level and id fields meaning no list is open.
     */
    private static final int NOT_IN_LIST = -1;
    private int _currentListLevel = ListHelper.NOT_IN_LIST;
    private WordObjectsCollector _wordObjectsCollector;

    private int _defaultListLevel = ListHelper.NOT_IN_LIST;
    private int _currentListId = ListHelper.NOT_IN_LIST;

    protected ListHelper() {
    }

    /**
     * Closes the open lists down to the default list level.
     */
    private void closeLists() {
        int currentListLevel = getCurrentListLevel();

        int defaultListLevel = getDefaultListLevel();

        WordObjectsCollector wordObjectsCollector = getWordObjectsCollector();
        // Each pass closes one level, from the current level down to and including the default
        // one; e.g. current 2 and default 1 send two end pairs and leave the level at 0, while a
        // current level of -1 sends nothing.
        while (currentListLevel > ListHelper.NOT_IN_LIST && currentListLevel >= defaultListLevel) {
            currentListLevel--;

            wordObjectsCollector.collectListItemEnd();
            wordObjectsCollector.collectListEnd();
        }

        setCurrentListLevel(currentListLevel);
    }

    private void decrementCurrentListLevel() {
        _currentListLevel--;
    }

    private int getCurrentListId() {
        return _currentListId;
    }

    private int getCurrentListLevel() {
        return _currentListLevel;
    }

    private int getDefaultListLevel() {
        return _defaultListLevel;
    }

    /**
     * Increments the currentListLevel.
     */
    private void incrementCurrentListLevel() {
        _currentListLevel++;
    }

    private void setCurrentListId(int previousListId) {
        _currentListId = previousListId;
    }

    private void setCurrentListLevel(int listLevel) {
        _currentListLevel = listLevel;
    }

    private void setDefaultListLevel(int defaultListLevel) {
        _defaultListLevel = defaultListLevel;
    }

    /**
     * Collects the list and list item start/end markers for the paragraph.
     * 
     * @param paragraph
     */
    protected void handleList(Paragraph paragraph) throws Exception {
        if (paragraph.isListItem()) {
            int currentListId = getCurrentListId();
            ListFormat incommingListFormat = paragraph.getListFormat();

            WordObjectsCollector wordObjectsCollector = getWordObjectsCollector();

            int incommingListLevel = incommingListFormat.getListLevelNumber();
            int incommingListId = incommingListFormat.getList().getListId();
            // Continues only within the same list and not above its starting level; a different id
            // or a shallower level closes everything and starts over.
            if (currentListId == incommingListId && incommingListLevel >= getDefaultListLevel()) {
                int currentListLevel = getCurrentListLevel();

                // We're in the current list and at the same level.
                if (currentListLevel == incommingListLevel) {
                    wordObjectsCollector.collectListItemEnd();
                }
                // We're in a new nested list.
                else if (currentListLevel < incommingListLevel) {
                    // Goes one level deeper per paragraph, and the open item is not ended, so the
                    // new list nests inside it.
                    wordObjectsCollector.collectListStart();
                    incrementCurrentListLevel();
                }
                // We're back at a lower level - close the nested lists.
                else {
                    wordObjectsCollector.collectListItemEnd();
                    // Example: current 2 and incoming 0 give two passes, each closing the nested
                    // list and then the item that held it; the item start below then opens the
                    // sibling item.
                    int levelDifference = currentListLevel - incommingListLevel;
                    for (int i = 0; i < levelDifference; i++) {
                        wordObjectsCollector.collectListEnd();
                        decrementCurrentListLevel();
                        wordObjectsCollector.collectListItemEnd();
                    }
                }
                wordObjectsCollector.collectListItemStart();
            } else {

                // Reset the list tag, a new list is beginning.
                reset();

                wordObjectsCollector.collectListStart();
                incrementCurrentListLevel();
                wordObjectsCollector.collectListItemStart();
            }

            // Tested on the id read before reset, so the id is recorded only when no list was
            // being tracked at the start of this call.
            if (currentListId == ListHelper.NOT_IN_LIST) {
                setCurrentListId(incommingListId);
            }

            // True after a reset, so the first item of a list overwrites the level just
            // incremented with its own level number; e.g. a list starting at level 2 gets current
            // and default level 2.
            if (getDefaultListLevel() == ListHelper.NOT_IN_LIST) {
                setDefaultListLevel(incommingListLevel);
                setCurrentListLevel(incommingListLevel);
            }
        } else {
            reset();
        }
    }

    /**
     * Reset counters and close any open lists.
     */
    protected void reset() {
        closeLists();

        // Clearing all three after closing sends the next list paragraph down the new-list branch.
        setCurrentListLevel(ListHelper.NOT_IN_LIST);
        setDefaultListLevel(ListHelper.NOT_IN_LIST);
        setCurrentListId(ListHelper.NOT_IN_LIST);
    }

    protected WordObjectsCollector getWordObjectsCollector() {
        return _wordObjectsCollector;
    }

    protected void setTranslatableObjectsCollector(WordObjectsCollector wordObjectsCollector) {
        _wordObjectsCollector = wordObjectsCollector;
    }
}
