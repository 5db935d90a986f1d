/*
 * Collects shapes and the openings of structured document tags as WordObject entries. Each entry's
 * position is the size of the current list before it is appended. Shapes inside locked tags are
 * dropped, and a locked tag's start is stored as a plain STRUCTURED_DOCUMENT_TAG entry.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Node;
import com.aspose.words.Shape;
import com.aspose.words.StructuredDocumentTag;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang3.StringUtils;
import org.brarimex.filters3.extraction.ExtractionSupport;

public class VersionBelowSixteenObjectsCollector extends WordObjectsCollector {

	public VersionBelowSixteenObjectsCollector(ExtractionSupport extractionSupport,
			Configuration officeConfiguration) {
		super(extractionSupport, officeConfiguration);
	}

	@Override
	public void collectShape(Shape shape, boolean isVersionOverNine) throws Exception {

		Node parent = shape.getParentNode();
		int parentNodeType = parent.getNodeType();
		boolean collectRuns = getGenericFieldsHandler().collectFieldContent();

		// Shapes are collected only while field content and equation shapes are enabled and the
		// parent node type is not 18.
		if (collectRuns && collectEquationShapes() && parentNodeType != 18) {
			// shapes inside locked SDTs are not collected
			if (parentNodeType == 28 &&
				(((StructuredDocumentTag) parent).getLockContentControl() ||
				(((StructuredDocumentTag) parent).getLockContents() && ((StructuredDocumentTag) parent).getSdtType() != 9))) {
				return;
			}

			int position = getWordObjects().size();

			boolean isAltText = isExtractShapeAltText();

			WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.SHAPE);
			translatableObject.setShape(shape);
			translatableObject.setExtractShapeAltText(isAltText);
			translatableObject.setPositionInfo(new PositionInfo(position));

			// The shape is stored in either case. It makes the collection translatable only when
			// alt-text extraction is on, its alt text is non-blank and the version-over-nine flag
			// is set.
			if (isAltText && (StringUtils.isNotBlank(shape.getAlternativeText()) && isVersionOverNine)) {
				setWordObjectsTranslatable(true);
			}
			addToWordObjects(translatableObject);
		}

	}

	@Override
	public void collectStructuredDocumentTagStart(StructuredDocumentTag sdt) {
		WordObject translatableObject;
		int sdtType = sdt.getSdtType();
		final ExtractionSupport extractionSupport = getExtractionSupport();
	
		// Types 4 and 5 qualify outright, any type qualifies with an extractable title, and types
		// 11 and 12 also qualify with extractable text. Only a qualifying tag with neither lock
		// becomes STRUCTURED_DOCUMENT_TAG_START, and no branch marks the collection translatable.
		if ((sdtType == 4)
				|| (sdtType == 5)
				||	(extractionSupport.isExtractable(sdt.getTitle()))
				||	(((sdtType == 11) || (sdtType == 12))
						&& (extractionSupport.isExtractable(sdt
								.getText())))) {
			if (!sdt.getLockContentControl() && !sdt.getLockContents()) {
				translatableObject = WordObject
						.createWordObjectInstance(WordObject.WordObjectType.STRUCTURED_DOCUMENT_TAG_START);
			} else {
				translatableObject = WordObject
						.createWordObjectInstance(WordObject.WordObjectType.STRUCTURED_DOCUMENT_TAG);
			}
		} else {
			// SDTs without extractable content are still collected
			translatableObject = WordObject
					.createWordObjectInstance(WordObject.WordObjectType.STRUCTURED_DOCUMENT_TAG);
		}

		int position = getWordObjects().size();
		translatableObject.setSdt(sdt);
		translatableObject.setPositionInfo(new PositionInfo(position));
		addToWordObjects(translatableObject);

		// The in-tag flag is set for every tag and is cleared by the content iterator when the tag
		// ends.
		setStructuredDocumentTag(true);

	}
}
