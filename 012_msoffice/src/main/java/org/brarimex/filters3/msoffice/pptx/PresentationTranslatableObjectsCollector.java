package org.brarimex.filters3.msoffice.pptx;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.msoffice.common.XliffUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.openxml3.presentation.Portion;

/**
 * Collects the portions of one paragraph in order and records whether any of them makes the
 * paragraph translatable.
 */
public class PresentationTranslatableObjectsCollector {

	/**
	 * Logger
	 */
	private static final Log _logger = LogFactory.getLog(PresentationTranslatableObjectsCollector.class);

	/**
	 * Programmatically defined translatable objects collection
	 */
	private List<TranslatableObject> _translatableObjects = new ArrayList<TranslatableObject>();

	/**
	 * Indicates if current paragraph doesn't contain any translatable content.
	 */
	private boolean _emptyParagraph;

	/**
	 * Translatability checker object
	 */
	private ExtractionSupport _extractionSupport;

	private boolean _isLegacy;

	/**
	 * Create new instance of the {@link PresentationTranslatableObjectsCollector}
	 * object
	 *
	 * @param sourceLocale
	 *            {@link Locale} object for the source language
	 * @param configuration
	 *            {@link Configuration} object used during extraction/merge process
	 */
	public PresentationTranslatableObjectsCollector(Locale sourceLocale, Configuration configuration) {
		// A paragraph counts as empty until some portion passed with translate true is found
		// translatable.
		setEmptyParagraph(true);

		ExtractionSupportFactory extractionSupportFactory = new ExtractionSupportFactory(configuration);
		_extractionSupport = extractionSupportFactory.getExtractionSupport(sourceLocale, null, configuration);
		// Legacy mode is on when powerpoint.numberRegexp is missing or empty.
		_isLegacy = StringUtils.isEmpty(configuration.getString("powerpoint.numberRegexp", StringUtils.EMPTY));
	}

	/**
	 * Extracts translatable objects from the portion
	 *
	 * @param portion
	 *            {@link Portion} object wrapping next portion of text with
	 *            formatting attributes
	 * @param translate
	 *            indicate if passed portion may mark the paragraph as
	 *            translatable
	 */
	public void collectPortion(Portion portion, boolean translate) {
		String portionType = portion.getType();
		// Slide number fields are skipped entirely, so they neither mark the paragraph
		// translatable nor reach the writer.
		if (portionType != null && portionType.equals(PresentationUtils.PORTION_SLIDE_NUMBER_TYPE)) {
			return;
		}
		String portionText = portion.getText();
		
		// Cleaning comes before the empty check, so a portion made only of invalid characters is
		// dropped as well.
		portionText = XliffUtils.cleanInvalidCharacters(portionText);
		
		if (StringUtils.isEmpty(portionText)) {
			return;
		}

		ExtractionSupport extractionSupport = getExtractionSupport();
		boolean isExtractable = extractionSupport.isExtractable(portionText);
		boolean isBlankOrPunctuationMark = extractionSupport.isBlankOrPunctuationMark(portionText);
		// without a configured number regexp the legacy translatability rule is
		// used
		boolean isTranslatable = _isLegacy ? !isBlankOrPunctuationMark : isExtractable;

		// A portion may be translatable and still added with translate false; it is written but
		// leaves the paragraph marked empty.
		if (isTranslatable && translate) {
			setEmptyParagraph(false);
		}

		if (_logger.isDebugEnabled()) {
			_logger.debug(String.format(Messages.getString("PresentationTranslatableObjectsCollector.0"), portionText)); //$NON-NLS-1$
		}

		TranslatableObject translatableObject = new TranslatableObject();
		translatableObject.setPortion(portion);
		addToTranslatableObjects(translatableObject);
	}

	/**
	 * Get programmatically defined translatable objects collection
	 *
	 * @return collection of {@link TranslatableObject} objects
	 */
	public List<TranslatableObject> getTranslatableObjects() {
		// The live list is returned, so callers' changes affect later collection.
		return _translatableObjects;
	}

	public boolean isEmptyParagraph() {
		return _emptyParagraph;
	}

	/**
	 * Adds current translatable object information to the collection of
	 * programmatically defined tags
	 */
	private void addToTranslatableObjects(TranslatableObject translatableObject) {
		getTranslatableObjects().add(translatableObject);
	}

	/**
	 * Get extraction support object used to identify is text translatable or not
	 *
	 * @return extraction support object
	 */
	private ExtractionSupport getExtractionSupport() {
		return _extractionSupport;
	}

	/**
	 * Set flag indicating if current paragraph doesn't contains any translatable
	 * content (used internally).
	 */
	protected void setEmptyParagraph(boolean emptyParagraph) {
		_emptyParagraph = emptyParagraph;
	}
}
