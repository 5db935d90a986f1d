/*
 * Builds the aligner callback for a callback type as an inner-class instance of the given
 * WordDocumentAligner, so the callback works on that aligner's state. Both enum constants have a
 * case, so a callback is always assigned, and only the content callback is given the document.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Document;

import org.brarimex.foundation.locale.Locale;

class WordAlignerCallbackFactory {

	protected static WordAlignerCallback createWordAlignerCallback(
			WordDocumentAligner wordAligner,
			WordCallbackType wordIteratorType,
			Locale sourceLocale,
			Document document) throws Exception {

		WordAlignerCallback wordAlignerCallback = null;

		switch (wordIteratorType) {

		case DOCUMENT_CONTENT_CALLBACK: {

			wordAlignerCallback = wordAligner.new DocumentContentAlignerCallback(
					document);

			break;
		}
		case DOCUMENT_PROPERTIES_CALLBACK: {

			wordAlignerCallback = wordAligner.new DocumentPropertiesAlignerCallback();

			break;
		}
		}
		return wordAlignerCallback;
	}
}
