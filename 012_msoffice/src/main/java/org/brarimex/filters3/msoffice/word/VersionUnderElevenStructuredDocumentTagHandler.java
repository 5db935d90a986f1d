/*
 * Rebuilds structured document tags while aligned text is written back. A caller opens a tag with
 * initializeSdt, streams text through appendText, and closes it with finalizeSdt. For the two
 * list-bearing tag types, initializeSdt copies the tag's existing list items into a working list.
 * appendText then sends each piece of text to the title, to the list item chosen through the
 * package-level setters, or into a new run. finalizeSdt writes the working list back into the tag
 * and clears the current tag, so the calls must come in that order.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.DocumentBuilder;
import com.aspose.words.Run;
import com.aspose.words.SdtListItem;
import com.aspose.words.SdtListItemCollection;
import com.aspose.words.StructuredDocumentTag;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.FiltersVersion;

class VersionUnderElevenStructuredDocumentTagHandler extends
		StructuredDocumentTagHandler {

	private static final Log _logger = LogFactory
			.getLog(VersionUnderElevenStructuredDocumentTagHandler.class);

	/**
	 * Position in the working list that appendText overwrites; it is set from outside and set to
	 * -1 when a list tag is finalized.
	 */
	private int _sdtItemIndex;

	/**
	 * True while the next appended text is the tag title rather than body text; it is cleared once
	 * the title has been written.
	 */
	private boolean _sdtHasTitle;

	private boolean _handleSdtItem;

	/**
	 * False before the first fragment of a list item, so the first fragment replaces the item's
	 * value and later fragments are joined onto it.
	 */
	private boolean _appendTextToItem;

	/**
	 * Working copy of the current tag's list items; finalize replaces it with a new list so the
	 * next tag starts empty.
	 */
	private List<SdtListItem> _itemsList = new ArrayList<SdtListItem>();

	private StructuredDocumentTag _currentSdt;

	private boolean _isSdtTitleOnly;

	public VersionUnderElevenStructuredDocumentTagHandler() {

	}

	@Override
	public boolean appendText(DocumentBuilder documentBuilder, String text)
			throws Exception {

		StructuredDocumentTag sdt = getCurrentSdt();

		// With no open tag the text is not consumed, and the method returns false.
		if (sdt == null) {

			return false;
		}
		if (getSdtHasTitle()) {

			sdt.setTitle(text);

			setSdtHasTitle(false);
			// A title-only tag has no body, so it is closed here instead of waiting for
			// finalizeSdt.
			if (isSdtTitleOnly()) {
				setCurrentSdt(null);
			}
			return true;
		}

		// tag types that carry list items
		if (sdt.getSdtType() == 4
				|| sdt.getSdtType() == 5) {

			List<SdtListItem> itemsList = getItemsList();

			int index = getSdtItemIndex();

			if (isHandleSdtItem()) {

				if (appendTextToItem()) {

					// Example: an item holding "Red" followed by the fragment " wine" becomes "Red
					// wine", and the new item uses the joined text as both its display text and
					// its value.
					text = itemsList.get(index).getValue().concat(text);
				}
				SdtListItem item = new SdtListItem(text, text);

				// The item is rebuilt rather than edited, so the old entry is removed and the new
				// one is inserted at the same index, which keeps the item order.
				itemsList.remove(index);
				itemsList.add(index, item);

				setAppendTextToItem(true);

				return true;
			}
		}
		// Text that is neither the title nor a list item becomes a run that carries the builder's
		// current font attributes.
		Run run = new Run(documentBuilder.getDocument(), text);
		FontAttributes fontAttributes = new FontAttributes(documentBuilder
				.getFont(), true);

		fontAttributes.copyFontAttributesToFont(run.getFont(), true);

		documentBuilder.insertNode(run);

		return true;
	}

	@Override
	public void finalizeSdt() throws Exception {

		StructuredDocumentTag sdt = getCurrentSdt();

		if (sdt == null) {

			_logger.info(Messages.getString("SDTHandler.0"));//$NON-NLS-1$
		} else if (sdt.getSdtType() == 4
				|| sdt.getSdtType() == 5) {

			List<SdtListItem> itemsList = getItemsList();

			SdtListItemCollection itemsCollection = sdt.getListItems();

			// Clearing first and then re-adding from the working list writes the edited items back
			// in their original order.
			itemsCollection.clear();

			for (SdtListItem sdtListItem : itemsList) {

				itemsCollection.add(sdtListItem);
			}

			_sdtItemIndex = -1;

			resetItemsList();
		}

		setCurrentSdt(null);
	}

	@Override
	public void initializeSdt(StructuredDocumentTag sdt) throws Exception {

		setCurrentSdt(sdt);

		// A title is routed through appendText only when it is non-blank and aligning is not for a
		// version under seven.
		if (!StringUtils.isBlank(sdt.getTitle())) {
			if (!FiltersVersion.isVersionUnderSevenFileAligning()) {
				setSdtHasTitle(true);
			}
		}

		if (sdt.getSdtType() == 4
				|| sdt.getSdtType() == 5) {

			List<SdtListItem> itemsList = getItemsList();

			SdtListItemCollection sdtListItemCollection = getCurrentSdt()
					.getListItems();

			for (int i = 0; i < sdtListItemCollection.getCount(); i++) {

				itemsList.add(sdtListItemCollection.get(i));
			}
		}
	}

	private boolean appendTextToItem() {
		return _appendTextToItem;
	}

	private StructuredDocumentTag getCurrentSdt() {
		return _currentSdt;
	}

	private List<SdtListItem> getItemsList() {
		return _itemsList;
	}

	private boolean getSdtHasTitle() {
		return _sdtHasTitle;
	}

	private int getSdtItemIndex() {
		return _sdtItemIndex;
	}

	private boolean isHandleSdtItem() {
		return _handleSdtItem;
	}

	private boolean isSdtTitleOnly() {
		return _isSdtTitleOnly;
	}

	private void resetItemsList() {

		_itemsList = new ArrayList<SdtListItem>();
	}

	private void setCurrentSdt(StructuredDocumentTag sdt) {

		_currentSdt = sdt;
	}

	@Override
	void setSdtHasTitle(boolean sdtHasTitle) {

		_sdtHasTitle = sdtHasTitle;
	}

	@Override
	void setAppendTextToItem(boolean appendTextToItem) {
		_appendTextToItem = appendTextToItem;
	}

	@Override
	void setHandleSdtItem(boolean handleSdtItem) {
		_handleSdtItem = handleSdtItem;
	}

	@Override
	void setIsSdtTitleOnly(boolean sdtTitleOnly) {
		_isSdtTitleOnly = sdtTitleOnly;
	}

	@Override
	void setSdtItemIndex(int indexForDelete) {
		_sdtItemIndex = indexForDelete;
	}

}
