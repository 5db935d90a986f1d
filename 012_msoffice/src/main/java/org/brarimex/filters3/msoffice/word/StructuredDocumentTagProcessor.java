/*
 * Drives the collection of one structured document tag into a WordObjectsCollector. init decides
 * whether the tag is supported. The process methods then either collect the tag's start, title,
 * list items, preselected item and end, or, for unsupported tags, push what has been collected to
 * the handler at inline level. init can be called again for each tag but does not clear
 * _anyItemCollected. That flag carries state from processListItems into processEnd and
 * processPreselectedItemEnd, and processPreselectedItemEnd clears it.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Node;
import com.aspose.words.NodeCollection;
import com.aspose.words.SdtListItemCollection;
import com.aspose.words.StructuredDocumentTag;

import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

class StructuredDocumentTagProcessor
{
    /**
     * True only when the tag has a first child and none of its descendants is a node of type 28.
     */
    private boolean _supported;

    private StructuredDocumentTag _sdt;

    /**
     * Latched to true once any list item is collected, and left untouched by init, so it survives
     * between the start and end visits of a tag.
     */
    private boolean _anyItemCollected;

    void init(StructuredDocumentTag sdt)
    {
        _sdt = sdt;
        Node firstChild = sdt.getFirstChild();
        NodeCollection<Node> childNodes = sdt.getChildNodes(0, true);
        // An empty tag is never supported, whatever its descendants.
        _supported = (firstChild != null) && isSdtValid(childNodes);
    }

    /**
     * Scans the whole deep collection and rejects the tag at the first node of type 28; an empty
     * collection counts as valid.
     */
    boolean isSdtValid(NodeCollection<Node> childNodes)
    {
        // Nested SDTs are not supported
        for (Node node : childNodes)
        {
            int nodeType = node.getNodeType();
            if (nodeType == 28)
            {
                return false;
            }
        }
        return true;
    }

    boolean isSupported()
    {
        return _supported;
    }

    void processEnd(WordObjectsCollector objectsCollector) throws XliffNotificationException, Exception
    {
        if (isSupported())
        {
            // A combo box/drop-down list with no collected item gets no end marker; only the
            // collector's tag flag is cleared.
            if (((getSdt().getSdtType() == 4) || (getSdt().getSdtType() == 5))
                && !isAnyItemCollected())
            {
                objectsCollector.setStructuredDocumentTag(false);
            }
            else
            {
                objectsCollector.collectStructuredDocumentTagEnd(getSdt(), false);
            }
        }
    }

    void processListItems(WordObjectsCollector collector)
    {
        if (isSupported())
        {
            // Iterate through combo box/drop-down-list items
            StructuredDocumentTag sdt = getSdt();
            SdtListItemCollection listItems = sdt.getListItems();
            int listItemsCount = listItems.getCount();
            // Every item is offered to the collector, and the flag only moves from false to true:
            // results false, true, false leave it true.
            for (int i = 0; i < listItemsCount; i++)
            {
                boolean itemCollected = collector.collectSDTItem(i, sdt);
                if (!isAnyItemCollected())
                {
                    setAnyItemCollected(itemCollected);
                }
            }
        }
    }

    void processPreselectedItemEnd(WordObjectsCollector objectsCollector)
            throws XliffNotificationException, Exception
    {
        if (isSupported())
        {
            objectsCollector.collectPeselectedItemEnd(getSdt());

            // When no list item was collected, the flag is set first so that processEnd takes its
            // collectStructuredDocumentTagEnd branch, even for a combo box/drop-down list.
            if (!isAnyItemCollected())
            {
                setAnyItemCollected(true);
                objectsCollector.setStructuredDocumentTag(false);

                /*
                 * Send all word objects collected within SDT to list allWordObjects.
                 */
                processEnd(objectsCollector);
            }
            // Cleared so the next tag starts with no collected items.
            setAnyItemCollected(false);
        }
    }

    void processPreselectedItemStart(WordObjectsCollector objectsCollector)
    {
        if (isSupported())
        {
            objectsCollector.collectPeselectedItemStart(getSdt());
        }
    }

    void processStart(WordObjectsCollector objectsCollector, WordObjectsHandler objectsHandler)
            throws XliffNotificationException, Exception
    {
        // Unsupported tags are not collected; everything gathered so far is flushed at inline
        // level instead.
        if (isSupported())
        {
            objectsCollector.collectStructuredDocumentTagStart(getSdt());
        }
        else
        {
            // Send all word objects collected within SDT to the handler.
            objectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL,
                    objectsCollector.getAllWordObjects());
        }
    }

    void processTitle(
            WordObjectsCollector objectsCollector,
            WordObjectsHandler wordObjectsHandler,
            boolean titleOnly
    ) throws XliffNotificationException, Exception
    {
        // The title is collected whether or not the tag is supported; only an unsupported tag is
        // flushed right after it.
        objectsCollector.collectStructuredDocumentTagTitle(getSdt(), titleOnly);

        if (!isSupported())
        {
            // Send all word objects collected within SDT to the handler.
            wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL,
                    objectsCollector.getAllWordObjects());
        }
    }

    /**
     * @return the _sdt
     */
    private StructuredDocumentTag getSdt()
    {
        return _sdt;
    }

    /**
     * @return the _anyItemCollected
     */
    private boolean isAnyItemCollected()
    {
        return _anyItemCollected;
    }

    /**
     * @param itemCollected the _anyItemCollected to set
     */
    private void setAnyItemCollected(boolean itemCollected)
    {
        _anyItemCollected = itemCollected;
    }
}
