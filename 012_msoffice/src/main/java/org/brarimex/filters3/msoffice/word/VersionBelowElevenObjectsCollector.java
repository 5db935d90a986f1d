/*
 * Turns the runs, list items and tag boundaries met during a Word walk into WordObject entries,
 * and marks the collection translatable when something worth extracting appears. Each entry goes
 * to the list chosen by getWordObjects: the inline list normally, or the out-of-bounds list of the
 * comment, footnote or endnote being visited. initializeOutBoundsObjectList creates those
 * out-of-bounds lists. Stored positions are the size of that list just before the entry is
 * appended. Every call here passes true to the translatable flag, so the flag is never cleared in
 * this class.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Run;
import com.aspose.words.SdtListItem;
import com.aspose.words.StructuredDocumentTag;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.msoffice.common.XliffUtils;

public class VersionBelowElevenObjectsCollector extends WordObjectsCollector {

	private static final Log _logger = LogFactory
			.getLog(VersionBelowElevenObjectsCollector.class);

	public VersionBelowElevenObjectsCollector(
			ExtractionSupport extractionSupport,
			Configuration officeConfiguration) {
		super(extractionSupport, officeConfiguration);
	}

	@Override
	public void collectRun(Run run, WordTranslatableObjectsHandler translatableObjectsHandler)
			throws Exception {
		final boolean collectRuns = getGenericFieldsHandler()
				.collectFieldContent();

		// equation text is only buffered, not collected as runs
		if(!collectEquationRuns() && isWritingXliff()) {
			getEquationTextBuffer().append(run.getText());
		}
		
		// Nothing is collected while field content collection is off or equation runs are
		// excluded.
		if (!collectRuns || !collectEquationRuns()) {
			return;
		}

		String runText = run.getText();

		boolean isHidden = run.getFont().getHidden();
		boolean extractHiddenText = !getExtractHiddenText();
		
		// With hidden-text extraction switched off, a hidden run is stored as HIDDEN_TEXT and
		// never counts toward translatability.
		if (isHidden && extractHiddenText) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(Messages
						.getString("WordTranslatableObjectsCollector.4"));
			}

			WordObject translatableObject = WordObject
					.createWordObjectInstance(WordObject.WordObjectType.HIDDEN_TEXT);

			translatableObject.setRun(run);

			addToWordObjects(translatableObject);

			return;
		}

		if (isSymbol(run)) {
			return;
		}

		// The cleaned text is used only for the extractability check and the log; the stored
		// object still holds the original run.
		runText = XliffUtils.cleanInvalidCharacters(runText);

		boolean isTranslatable = getExtractionSupport().isExtractable(runText);

		if (isTranslatable) {
			setWordObjectsTranslatable(isTranslatable);
		}

		if (_logger.isDebugEnabled()) {
			_logger.debug(String.format(
					Messages.getString("WordTranslatableObjectsCollector.5"),
					runText));
		}

		if (isStructuredDocumentTag()) {
			// runs inside SDTs get their own WordObject type
			// and are kept only when translatable
			if (isTranslatable) {
				WordObject translatableObject = WordObject
						.createWordObjectInstance(WordObject.WordObjectType.RUN_ITEM);
				translatableObject.setRun(run);
				addToWordObjects(translatableObject);
			}
			return;
		}

		// runs outside SDTs are stored even when they
		// contain no translatable text
		WordObject translatableObject = WordObject
				.createWordObjectInstance(WordObject.WordObjectType.RUN);
		translatableObject.setRun(run);

		addToWordObjects(translatableObject);
	}

	/**
	 * Stores an extractable drop-down item as SDT_ITEM, recording the list size before insertion
	 * and the caller's item index. For example, with three entries already present and index 1,
	 * the info is (3, 1). Non-extractable items are ignored, and the result is false on every
	 * path.
	 */
	public boolean collectSDTItem(SdtListItem item, int index) {
		final String itemText = item.getValue();
		final ExtractionSupport extractionSupport = getExtractionSupport();
		
		if (extractionSupport.isExtractable(itemText)) {
			WordObject translatableObject = WordObject
					.createWordObjectInstance(WordObject.WordObjectType.SDT_ITEM);

			int position = getWordObjects().size();
			translatableObject.setSdtItemInfo(new StructuredDocumentTagItemInfo(
					position, index));
			translatableObject.setSdtItem(item);
			
			addToWordObjects(translatableObject);
			setWordObjectsTranslatable(true);
		}
		
		return false;
	}

	@Override
	public void collectStructuredDocumentTagEnd(StructuredDocumentTag sdt,
			boolean isVersionUnderTenFileAligning) {
		WordObject translatableObject = WordObject
				.createWordObjectInstance(WordObject.WordObjectType.STRUCTURED_DOCUMENT_TAG_END);

		int position = getWordObjects().size();
		translatableObject.setSdt(sdt);
		translatableObject.setPositionInfo(new PositionInfo(position));

		addToWordObjects(translatableObject);
		// Types 4 and 5, or any tag when the aligning flag is passed, make the collection
		// translatable.
		if ((sdt.getSdtType() == 4 || sdt
				.getSdtType() == 5)
				|| isVersionUnderTenFileAligning) {
			setWordObjectsTranslatable(true);
		}
	}

	@Override
	public void collectStructuredDocumentTagStart(StructuredDocumentTag sdt) {
		WordObject translatableObject = WordObject
				.createWordObjectInstance(WordObject.WordObjectType.STRUCTURED_DOCUMENT_TAG_START);

		int position = getWordObjects().size();
		translatableObject.setSdt(sdt);
		translatableObject.setPositionInfo(new PositionInfo(position));

		addToWordObjects(translatableObject);
		// when aligning version 7 files, a non-blank title makes the objects translatable
		if (isVersionSevenFileAligning() && !StringUtils.isBlank(sdt.getTitle())) {
			setWordObjectsTranslatable(true);
		}
	}

	@Override
	public void collectStructuredDocumentTagTitle(StructuredDocumentTag sdt,
			boolean isSdtTitleOnly) {
		WordObject translatableObject = WordObject
				.createWordObjectInstance(WordObject.WordObjectType.STRUCTURED_DOCUMENT_TAG_TITLE);

		int position = getWordObjects().size();
		translatableObject.setPositionInfo(new PositionInfo(position));
		translatableObject.setSdt(sdt);
		translatableObject.setSdtTitleOnly(isSdtTitleOnly);
		// A title entry marks the collection translatable whatever the title text is.
		setWordObjectsTranslatable(true);

		addToWordObjects(translatableObject);
	}

	@Override
	public WordObjects getWordObjects() {
		// When more than one flag is set, comment wins over footnote and footnote over endnote;
		// the inline list is used only when none is set.
		if (!isInComment() && !isInFootnote() && !isInEndnote()) {
			return getInlineWordObjects();
		}

		if (isInComment()) {
			return getCommentLists().getOutBoundsList();
		}

		if (isInFootnote()) {
			return getFootnoteLists().getOutBoundsList();
		}

		return getEndnoteLists().getOutBoundsList();
	}

	@Override
	void initializeOutBoundsObjectList() {
		// The checks are independent, so one call can create lists for several active contexts.
		if (isInComment()) {
			getCommentLists().createOutBoundsList();
		}

		if (isInFootnote()) {
			getFootnoteLists().createOutBoundsList();
		}

		if (isInEndnote()) {
			getEndnoteLists().createOutBoundsList();
		}
	}
}
