/*
 * Tracks the structured document tags (content controls) being written and routes incoming text
 * into them. Holders sit in a deque used first-in, first-out: initializeSdt appends at the tail,
 * initializeSdtAtFirst pushes at the head, and every other call works on the head holder returned
 * by peek. appendText decides whether a piece of text becomes preselected-item content, the tag's
 * title or part of a combo box/drop-down list item. finalizeSdt writes the edited item list back
 * into the tag and drops the head holder. The package-private setters arm the head holder's flags
 * before the matching appendText calls, so a holder must be queued when they run.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.DocumentBuilder;
import com.aspose.words.Run;
import com.aspose.words.SdtListItem;
import com.aspose.words.SdtListItemCollection;
import com.aspose.words.StructuredDocumentTag;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StructuredDocumentTagHandler
{
    /**
     * Per-tag state: the tag itself, a working copy of its list items, and the flags that tell
     * appendText what the next text belongs to.
     */
    private class StructuredDocumentTagHolder
    {
        /**
         * Position in the item list that appendText replaces; set through setSdtItemIndex.
         */
        private int _sdtItemIndex;

        /**
         * True while the next text is the tag's title; appendText clears it after consuming one
         * title.
         */
        private boolean _sdtHasTitle;

        /**
         * When set, appendText writes text into the item at _sdtItemIndex of a combo box/drop-down
         * list.
         */
        private boolean _handleSdtItem;

        /**
         * When set, new text is concatenated onto that item's current value instead of replacing
         * it.
         */
        private boolean _appendTextToItem;

        /**
         * Editable copy of the tag's list items, filled by initializeSdt and written back into the
         * tag by finalizeSdt.
         */
        private List<SdtListItem> _itemsList;

        private StructuredDocumentTag _sdt;

        /**
         * When set, the holder leaves the queue as soon as its title has been applied.
         */
        private boolean _isSdtTitleOnly;

        private StructuredDocumentTagHolder(StructuredDocumentTag sdt)
        {
            _sdt = sdt;
        }

        /**
         * @return the _appendTextToItem
         */
        private boolean appendTextToItem()
        {
            return _appendTextToItem;
        }

        /**
         * @return the _itemsList
         */
        private List<SdtListItem> getItemsList()
        {
            // Created lazily, so holders for tags without list items do not allocate a list.
            if (_itemsList == null)
            {
                _itemsList = new ArrayList<>();
            }
            return _itemsList;
        }

        /**
         * @return the _sdt
         */
        private StructuredDocumentTag getSdt()
        {
            return _sdt;
        }

        /**
         * @return the _sdtItemIndex
         */
        private int getSdtItemIndex()
        {
            return _sdtItemIndex;
        }

        /**
         * @return the _handleSdtItem
         */
        private boolean isHandleSdtItem()
        {
            return _handleSdtItem;
        }

        /**
         * @return the _isSdtTitleOnly
         */
        private boolean isSdtTitleOnly()
        {
            return _isSdtTitleOnly;
        }

        /**
         * @return the _sdtHasTitle
         */
        private boolean sdtHasTitle()
        {
            return _sdtHasTitle;
        }

        /**
         * @param appendTextToItem the _appendTextToItem to set
         */
        private void setAppendTextToItem(boolean appendTextToItem)
        {
            _appendTextToItem = appendTextToItem;
        }

        /**
         * @param handleSdtItem the _handleSdtItem to set
         */
        private void setHandleSdtItem(boolean handleSdtItem)
        {
            _handleSdtItem = handleSdtItem;
        }

        /**
         * @param sdtHasTitle the _sdtHasTitle to set
         */
        private void setSdtHasTitle(boolean sdtHasTitle)
        {
            _sdtHasTitle = sdtHasTitle;
        }

        /**
         * @param sdtItemIndex the _sdtItemIndex to set
         */
        private void setSdtItemIndex(int sdtItemIndex)
        {
            _sdtItemIndex = sdtItemIndex;
        }

        /**
         * @param isSdtTitleOnly the _isSdtTitleOnly to set
         */
        private void setSdtTitleOnly(boolean isSdtTitleOnly)
        {
            _isSdtTitleOnly = isSdtTitleOnly;
        }
    }

    private static final Log _logger = LogFactory.getLog(StructuredDocumentTagHandler.class);

    /**
     * Holders for open tags; the head is the current tag.
     */
    private ArrayDeque<StructuredDocumentTagHolder> _sdtQueue = new ArrayDeque<>();

    /**
     * Shared by all queued tags rather than kept per holder; while set, every appendText call
     * inserts a run instead of editing the tag.
     */
    private boolean _insidePreselectedItem;

    /**
     * Returns true when the current tag consumed the text, and false when the caller must handle
     * it: with no queued holder, a null tag, no pending title, or a list whose item handling is
     * off. The checks run in a fixed order: preselected-item mode first, then a pending title,
     * then list-item editing.
     */
    public boolean appendText(DocumentBuilder documentBuilder, String text) throws Exception
    {
        StructuredDocumentTagHolder sdtHolder = getCurrentSdt();
        StructuredDocumentTag sdt = null;

        if (sdtHolder != null)
        {
            sdt = sdtHolder.getSdt();

            if (sdt != null)
            {
                // Default text
                if (isInsidePreselectedItem())
                {
                    // The run is built on the builder's document, gets the builder's current font
                    // attributes through FontAttributes, and is inserted at the builder's
                    // position.
                    Run run = new Run(documentBuilder.getDocument(), text);
                    FontAttributes fontAttributes = new FontAttributes(documentBuilder.getFont(), true);
                    fontAttributes.copyFontAttributesToFont(run.getFont(), true);
                    documentBuilder.insertNode(run);

                    return true;
                }

                int sdtType = sdt.getSdtType();

                // Title
                if (sdtHolder.sdtHasTitle())
                {
                    // Only the first text after setSdtHasTitle(true) becomes the title; clearing
                    // the flag sends the next text on to the content.
                    sdt.setTitle(text);
                    sdtHolder.setSdtHasTitle(false);

                    // In case of Title-only control
                    if (sdtHolder.isSdtTitleOnly())
                    {
                        // A title-only tag has no content to fill, so its holder leaves the queue
                        // here instead of waiting for finalizeSdt.
                        removeCurrentSdt();
                    }
                    return true;
                }

                // Combo Box/Drop-down list
                else if ((sdtType == 4) || (sdtType == 5))
                {
                    List<SdtListItem> itemsList = sdtHolder.getItemsList();
                    int index = sdtHolder.getSdtItemIndex();

                    if (sdtHolder.isHandleSdtItem())
                    {
                        if (sdtHolder.appendTextToItem())
                        {
                            // Continuation chunks extend the item: with value "Red" and text
                            // "dish", the item becomes "Reddish".
                            text = itemsList.get(index).getValue().concat(text);
                        }

                        // The item at the same index is swapped for a new one whose display text
                        // and value are both the text, so the other items keep their order.
                        SdtListItem item = new SdtListItem(text, text);
                        itemsList.remove(index);
                        itemsList.add(index, item);
                        // Later chunks for this item are appended until a caller calls
                        // setAppendTextToItem(false).
                        sdtHolder.setAppendTextToItem(true);
                        
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Completes the head tag. For a combo box/drop-down list, the tag's item collection is cleared
     * and refilled in order from the holder's edited copy, and the holder is then removed. With an
     * empty queue nothing happens; with a null tag only a message is logged.
     */
    public void finalizeSdt() throws Exception
    {
        StructuredDocumentTagHolder sdtHolder = getCurrentSdt();

        if (sdtHolder != null)
        {
            StructuredDocumentTag sdt = sdtHolder.getSdt();
            if (sdt == null)
            {
                _logger.info(Messages.getString("SDTHandler.0"));
            }
            else
            {
                // Combo Box/Drop-down-List.
                if ((sdt.getSdtType() == 4) || (sdt.getSdtType() == 5))
                {
                    List<SdtListItem> itemsList = sdtHolder.getItemsList();
                    SdtListItemCollection itemsCollection = sdt.getListItems();
                    itemsCollection.clear();

                    for (SdtListItem sdtListItem : itemsList)
                    {
                        itemsCollection.add(sdtListItem);
                    }
                }
                removeCurrentSdt();
            }
        }
    }

    /**
     * The holder goes to the tail, so this tag becomes current only after the holders ahead of it
     * are finalized.
     */
    public void initializeSdt(StructuredDocumentTag sdt) throws Exception
    {
        StructuredDocumentTagHolder sdtHolder = new StructuredDocumentTagHolder(sdt);
        addSdt(sdtHolder);
        int sdtType = sdt.getSdtType();

        // Combo Box/Drop-down-List.
        if ((sdtType == 4) || (sdtType == 5))
        {
            List<SdtListItem> itemsList = sdtHolder.getItemsList();
            SdtListItemCollection sdtListItemCollection = sdt.getListItems();
            // Copies the item references from the tag into the holder's list; appendText edits
            // that list, not the tag, until finalizeSdt runs.
            for (int i = 0; i < sdtListItemCollection.getCount(); i++)
            {
                itemsList.add(sdtListItemCollection.get(i));
            }
        }
        if (sdtType == 6)
        {
            // For tag type 6, the XML mapping is deleted as soon as the tag is registered.
            sdt.getXmlMapping().delete();
        }
    }

    /**
     * The holder goes to the head, so this tag becomes current at once; its list items are not
     * copied, so its item list starts empty.
     */
    public void initializeSdtAtFirst(StructuredDocumentTag sdt)
    {
        StructuredDocumentTagHolder sdtHolder = new StructuredDocumentTagHolder(sdt);
        getSdtQueue().addFirst(sdtHolder);
    }

    private void addSdt(StructuredDocumentTagHolder sdtHolder)
    {
        getSdtQueue().add(sdtHolder);
    }

    private StructuredDocumentTagHolder getCurrentSdt()
    {
        return getSdtQueue().peek();
    }

    private ArrayDeque<StructuredDocumentTagHolder> getSdtQueue()
    {
        return _sdtQueue;
    }

    private boolean isInsidePreselectedItem()
    {
        return _insidePreselectedItem;
    }

    /**
     * Removes the head holder; a holder must be queued.
     */
    private void removeCurrentSdt()
    {
        getSdtQueue().remove();
    }

    boolean anySdtInitialized()
    {
        return !getSdtQueue().isEmpty();
    }

    boolean isInitialized()
    {
        // The queue is created along with the handler, so this gives the same result as
        // anySdtInitialized.
        return (_sdtQueue != null) && (anySdtInitialized());
    }

    void resetInsidePreselectedItem()
    {
        _insidePreselectedItem = false;
    }

    /**
     * Compares by reference, so only the same tag object counts as registered.
     */
    boolean sdtInitialized(StructuredDocumentTag sdt)
    {
        ArrayDeque<StructuredDocumentTagHolder> initializedSdtQueue = getSdtQueue();
        for (StructuredDocumentTagHolder structuredDocumentTagHolder : initializedSdtQueue)
        {
            if (structuredDocumentTagHolder.getSdt() == sdt)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Like setIsSdtTitleOnly, setSdtHasTitle and setSdtItemIndex, this needs a queued holder; only
     * setHandleSdtItem checks the queue first.
     */
    void setAppendTextToItem(boolean appendTextToItem)
    {
        getCurrentSdt().setAppendTextToItem(appendTextToItem);
    }

    void setHandleSdtItem(boolean handleSdtItem)
    {
        if (anySdtInitialized())
        {
            getCurrentSdt().setHandleSdtItem(handleSdtItem);
        }
    }

    void setInsidePreselectedItem()
    {
        _insidePreselectedItem = true;
    }

    void setIsSdtTitleOnly(boolean sdtTitleOnly)
    {
        getCurrentSdt().setSdtTitleOnly(sdtTitleOnly);
    }

    void setSdtHasTitle(boolean sdtHasTitle)
    {
        getCurrentSdt().setSdtHasTitle(sdtHasTitle);
    }

    /**
     * Selects which list item of the current tag the following appendText calls replace.
     */
    void setSdtItemIndex(int indexForDelete)
    {
        getCurrentSdt().setSdtItemIndex(indexForDelete);
    }
}
