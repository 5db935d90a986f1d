/*
 * Builds the document iterator for one pass over a Word document. createWordIterator matches the
 * kind of pass, content or properties, with the conversion direction. Extraction gets only a
 * writer callback and insertion gets only an aligner callback; the other callback stays null. The
 * iterator class is then picked from the filters version flags, so the class follows the version
 * being aligned.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Document;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.brarimex.foundation.locale.Locale;

class WordDocumentIteratorFactory {

	private static WordDocumentIterator createDocumentIterator(
			WordWriterCallback wordWriterCallback,
			WordAlignerCallback wordAlignerCallback,
			Locale sourceLocale,
			Configuration wordConfiguration) {

		// The first true check wins, so when several flags are true the order of these checks
		// decides which class is built.
		if (FiltersVersion.isVersionUnderElevenFileAligning()) {

			return new VersionBelowElevenContentIterator(wordWriterCallback,
					wordAlignerCallback, sourceLocale, wordConfiguration);

		} else if (FiltersVersion.isVersionUnderSixteenFileAligning()) {

			return new VersionBelowSixteenContentIterator(wordWriterCallback,
					wordAlignerCallback, sourceLocale, wordConfiguration);
		} else if (FiltersVersion.isVersionUnderEightennFileAligning()) {

			return new VersionBelowEighteenContentIterator(wordWriterCallback,
					wordAlignerCallback, sourceLocale, wordConfiguration);
		} else {

			return new WordDocumentContentIterator(wordWriterCallback,
					wordAlignerCallback, sourceLocale, wordConfiguration);
		}
	}

	protected static WordDocumentIterator createWordIterator(
			WordDocumentWriter documentWriter,
			WordDocumentAligner wordAligner,
			WordDocumentIteratorType wordIteratorType,
			Configuration wordConfiguration,
			Locale sourceLocale,
			ConversionType conversionType,
			Document document) throws Exception {

		WordDocumentIterator wordIterator = null;

		WordWriterCallback wordWriterCallback = null;

		WordAlignerCallback wordAlignerCallback = null;

		switch (wordIteratorType) {

		case DOCUMENT_CONTENT_ITERATOR: {

			// A conversion type other than these two leaves both callbacks null.
			switch (conversionType) {

			case EXTRACTION:

				wordWriterCallback = WordWriterCallbackFactory
						.createWordWriterCallback(documentWriter,
								WordCallbackType.DOCUMENT_CONTENT_CALLBACK,
								sourceLocale);
				break;

			case INSERTION:

				wordAlignerCallback = WordAlignerCallbackFactory
						.createWordAlignerCallback(wordAligner,
								WordCallbackType.DOCUMENT_CONTENT_CALLBACK,
								sourceLocale, document);
				break;
			}

			wordIterator = createDocumentIterator(wordWriterCallback,
					wordAlignerCallback, sourceLocale, wordConfiguration);

			break;
		}
		case DOCUMENT_PROPERTIES_ITERATOR: {

			switch (conversionType) {

			case EXTRACTION:

				wordWriterCallback = WordWriterCallbackFactory
						.createWordWriterCallback(documentWriter,
								WordCallbackType.DOCUMENT_PROPERTIES_CALLBACK,
								sourceLocale);

				break;
			case INSERTION:

				wordAlignerCallback = WordAlignerCallbackFactory
						.createWordAlignerCallback(wordAligner,
								WordCallbackType.DOCUMENT_PROPERTIES_CALLBACK,
								sourceLocale, document);

				break;
			}
			// Properties use just two iterator variants, split at version fourteen; the content
			// version flags do not apply here.
			if (FiltersVersion.isVersionUnderFourteenFileAligning()) {
				wordIterator = new VersionBelowFourteenPropertiesIterator(
						wordWriterCallback, wordAlignerCallback, sourceLocale,
						wordConfiguration);
			} else {
				wordIterator = new WordDocumentPropertiesIterator(
						wordWriterCallback, wordAlignerCallback, sourceLocale,
						wordConfiguration);
			}
			break;
		}
		}

		return wordIterator;
	}

}
