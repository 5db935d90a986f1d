/*
 * Collects shapes as SHAPE entries under the same conditions as the version-below-sixteen
 * collector, except that locks on the parent tag can be bypassed by configuration. The position is
 * the current list size before the entry is appended.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Node;
import com.aspose.words.Shape;
import com.aspose.words.StructuredDocumentTag;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang3.StringUtils;
import org.brarimex.filters3.extraction.ExtractionSupport;

public class VersionBelowTwentyObjectsCollector extends WordObjectsCollector {

	public VersionBelowTwentyObjectsCollector(ExtractionSupport extractionSupport,
			Configuration officeConfiguration) {
		super(extractionSupport, officeConfiguration);
	}

	@Override
	public void collectShape(Shape shape, boolean isVersionOverNine) throws Exception {

		Node parent = shape.getParentNode();
		int parentNodeType = parent.getNodeType();
		boolean collectRuns = getGenericFieldsHandler().collectFieldContent();

		if (collectRuns && collectEquationShapes() && parentNodeType != 18) {
			// shapes inside locked SDTs are collected only when the matching lock extraction is enabled
			if (parentNodeType == 28 &&
				((((StructuredDocumentTag) parent).getLockContentControl() && !isExtractContentControlDeleteLock()) ||
				(((StructuredDocumentTag) parent).getLockContents() && ((StructuredDocumentTag) parent).getSdtType() != 9 && !isExtractContentControlEditLock()))) {
				return;
			}

			int position = getWordObjects().size();

			boolean isAltText = isExtractShapeAltText();

			WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.SHAPE);
			translatableObject.setShape(shape);
			translatableObject.setExtractShapeAltText(isAltText);
			translatableObject.setPositionInfo(new PositionInfo(position));

			// Alt text counts toward translatability only when the version-over-nine flag is
			// passed.
			if (isAltText && (StringUtils.isNotBlank(shape.getAlternativeText()) && isVersionOverNine)) {
				setWordObjectsTranslatable(true);
			}
			addToWordObjects(translatableObject);
		}

	}

}
