/*
 * Turns placeables in aligned segments into calls on the structured document tag handler for
 * versions under 11. Each handler looks up the word object at the placeable's position. A title
 * placeable opens the tag and marks it initialized, and a tag-start placeable opens the tag only
 * if no title has already done so. A tag-end placeable finalizes the tag and clears the mark. An
 * item placeable points the handler at the list item to overwrite, so the text that follows
 * replaces that item.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.StructuredDocumentTag;

import java.util.List;

import org.brarimex.filters3.msoffice.word.placeables.SdtItemPlaceable;
import org.brarimex.filters3.msoffice.word.placeables.SdtPlaceable;
import org.brarimex.filters3.msoffice.word.placeables.SdtTitlePlaceable;
import org.brarimex.foundation3.placeables.TypedPlaceable;

// This aligner is for versions under 11 
class VersionUnderElevenTranslatableObjectAligner extends
		WordTranslatableObjectAligner {

	/**
	 * True from the moment a title placeable opens a tag until that tag's end placeable; it stops
	 * the start placeable from opening the same tag a second time.
	 */
	private boolean _isSdtInitialized;

	@Override
	void handleSdtItemPlaceable(
			TypedPlaceable placeable,
			List<WordObject> translatableObjects) throws Exception {

		SdtItemPlaceable itemPlaceable = (SdtItemPlaceable) placeable;

		int position = itemPlaceable.getPosition();

		WordObject translatableObject = translatableObjects.get(position);

		WordObject.WordObjectType objectType = translatableObject.getObjectType();

		// Only objects of type SDT_ITEM select an item; any other object leaves the handler state
		// unchanged.
		if (objectType == WordObject.WordObjectType.SDT_ITEM) {
			int positionList = translatableObject.getSdtItemInfo()
					.getPositionInList();

			StructuredDocumentTagHandler sdtHandler = getStructuredDocumentTagHandler();

			sdtHandler.setSdtItemIndex(positionList);

			// Clearing the append flag makes the first text fragment replace the item instead of
			// extending it.
			sdtHandler.setAppendTextToItem(false);

			sdtHandler.setHandleSdtItem(true);
		}
	}

	@Override
	void handleSdtPlaceable(
			TypedPlaceable placeable,
			List<WordObject> translatableObjects) throws Exception {

		SdtPlaceable sdtPlaceable = (SdtPlaceable) placeable;

		int position = sdtPlaceable.getPosition();

		WordObject translatableObject = translatableObjects.get(position);

		StructuredDocumentTag sdt = translatableObject.getSdt();

		WordObject.WordObjectType objectType = translatableObject.getObjectType();

		if (objectType == WordObject.WordObjectType.STRUCTURED_DOCUMENT_TAG_START
				&& !isSdtInitialized()) {

			getStructuredDocumentTagHandler().initializeSdt(sdt);

		} else if (objectType == WordObject.WordObjectType.STRUCTURED_DOCUMENT_TAG_END) {

			getStructuredDocumentTagHandler().finalizeSdt();

			setIsSdtInitialized(false);
		}
	}

	@Override
	void handleSdtTitlePlaceable(
			TypedPlaceable placeable,
			List<WordObject> translatableObjects) throws Exception {

		SdtTitlePlaceable sdtTitlePlaceable = (SdtTitlePlaceable) placeable;

		int position = sdtTitlePlaceable.getPosition();

		WordObject translatableObject = translatableObjects.get(position);

		StructuredDocumentTagHandler structuredDocumentTagHandler = getStructuredDocumentTagHandler();

		structuredDocumentTagHandler.initializeSdt(translatableObject.getSdt());

		structuredDocumentTagHandler.setIsSdtTitleOnly(translatableObject
				.isSdtTitleOnly());

		// This flag is cleared when the end placeable finalizes the tag, so the next tag's start
		// placeable opens it again.
		setIsSdtInitialized(true);
	}

	private boolean isSdtInitialized() {
		return _isSdtInitialized;
	}

	private void setIsSdtInitialized(boolean isSdtInitialized) {
		_isSdtInitialized = isSdtInitialized;
	}
}
