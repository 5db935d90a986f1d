/*
 * Collects the translatable document properties of a Word document and passes them to an
 * inline-objects handler in one pass. iterate first gathers the enabled built-in properties and
 * then the custom ones into a single collector. It then passes all collected objects to a
 * WordInlineObjectsHandler built with the given writer or aligner callback. Each property is gated
 * by a boolean configuration key under word.translateDocumentProperties that defaults to false, so
 * with no such keys nothing is collected.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.BuiltInDocumentProperties;
import com.aspose.words.CustomDocumentProperties;
import com.aspose.words.Document;
import com.aspose.words.DocumentProperty;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.foundation.locale.Locale;

public class WordDocumentPropertiesIterator implements WordDocumentIterator {

	/**
	 * Built-in property names looked up in the document's property collection; each one matches a
	 * configuration key suffix.
	 */
	private static final String AUTHOR_PROPERTY_NAME = "Author";//$NON-NLS-1$
	private static final String CATEGORY_PROPERTY_NAME = "Category";//$NON-NLS-1$
	private static final String COMMENTS_PROPERTY_NAME = "Comments";//$NON-NLS-1$
	private static final String COMPANY_PROPERTY_NAME = "Company";//$NON-NLS-1$
	private static final String KEYWORDS_PROPERTY_NAME = "Keywords";//$NON-NLS-1$
	private static final String MANAGER_PROPERTY_NAME = "Manager";//$NON-NLS-1$
	private static final String SUBJECT_PROPERTY_NAME = "Subject";//$NON-NLS-1$
	private static final String TITLE_PROPERTY_NAME = "Title";//$NON-NLS-1$
	private final Configuration _configuration;
	private String _filtersVersion;
	/**
	 * Collector shared by both property loops; everything it holds is handled in one call at the
	 * end of iterate.
	 */
	private final WordObjectsCollector _wordObjectsCollector;
	private final AbstractWordObjectsHandler _wordObjectsHandler;

	protected WordDocumentPropertiesIterator(
			final WordWriterCallback wordWriterCallback,
			final WordAlignerCallback wordAlignerCallback,
			final Locale sourceLocale,
			Configuration confguration) {
		// The collector gets the same configuration that later gates each property.
		_wordObjectsCollector = createWordObjectCollector(sourceLocale,
				confguration);
		_wordObjectsHandler = new WordInlineObjectsHandler(wordWriterCallback,
				wordAlignerCallback);
		_configuration = confguration;
	}

	public WordObjectsCollector getWordObjectsCollector() {
		return _wordObjectsCollector;
	}

	public AbstractWordObjectsHandler getWordObjectsHandler() {
		return _wordObjectsHandler;
	}

	@Override
	public void iterate(Document document) throws Exception {

		BuiltInDocumentProperties builtInDocumentProperties = document
				.getBuiltInDocumentProperties();

		// The call order collects built-in properties before custom ones.
		iterateBuiltInDocumentProperties(builtInDocumentProperties);

		CustomDocumentProperties customDocumentProperties = document
				.getCustomDocumentProperties();

		iterateCustomDocumentProperties(customDocumentProperties);

		// Handling comes last, after both loops have filled the collector.
		getWordObjectsHandler().handle(
				getWordObjectsCollector().getAllWordObjects());
	}

	@Override
	public void setFiltersVersion(final String filtersVersion) {

		// Stored only to be returned by getFiltersVersion; iteration does not read it.
		_filtersVersion = filtersVersion;
	}

	private WordObjectsCollector createWordObjectCollector(
			final Locale sourceLocale,
			Configuration configuration) {

		ExtractionSupportFactory extractionSupportFactory = new ExtractionSupportFactory();

		ExtractionSupport extractionSupport = extractionSupportFactory
				.getExtractionSupport(sourceLocale, null,
				configuration);

		return new WordObjectsCollector(extractionSupport, configuration);
	}

	private Configuration getConfiguration() {

		return _configuration;
	}

	String getFiltersVersion() {

		return _filtersVersion;
	}

	void iterateBuiltInDocumentProperties(
			BuiltInDocumentProperties builtInDocumentProperties) {

		Configuration configuration = getConfiguration();

		WordObjectsCollector wordObjectsCollector = getWordObjectsCollector();

		// Checks run in the order Title, Subject, Author, Manager, Company, Category, Keywords,
		// Comments, and each key reads false when it is absent. Example: with only
		// word.translateDocumentProperties.Title set to true, just the Title property is
		// collected.
		if (configuration.getBoolean("word.translateDocumentProperties.Title",//$NON-NLS-1$
				false)) {

			wordObjectsCollector.collectDocumentProperty(builtInDocumentProperties
					.get(TITLE_PROPERTY_NAME));
		}
		if (configuration.getBoolean("word.translateDocumentProperties.Subject",//$NON-NLS-1$
				false)) {

			wordObjectsCollector.collectDocumentProperty(builtInDocumentProperties
					.get(SUBJECT_PROPERTY_NAME));
		}
		if (configuration.getBoolean("word.translateDocumentProperties.Author",//$NON-NLS-1$
				false)) {

			wordObjectsCollector.collectDocumentProperty(builtInDocumentProperties
					.get(AUTHOR_PROPERTY_NAME));
		}
		if (configuration.getBoolean("word.translateDocumentProperties.Manager",//$NON-NLS-1$
				false)) {

			wordObjectsCollector.collectDocumentProperty(builtInDocumentProperties
					.get(MANAGER_PROPERTY_NAME));
		}
		if (configuration.getBoolean("word.translateDocumentProperties.Company",//$NON-NLS-1$
				false)) {

			wordObjectsCollector.collectDocumentProperty(builtInDocumentProperties
					.get(COMPANY_PROPERTY_NAME));
		}
		if (configuration.getBoolean("word.translateDocumentProperties.Category",//$NON-NLS-1$
				false)) {

			wordObjectsCollector.collectDocumentProperty(builtInDocumentProperties
					.get(CATEGORY_PROPERTY_NAME));
		}
		if (configuration.getBoolean("word.translateDocumentProperties.Keywords",//$NON-NLS-1$
				false)) {

			wordObjectsCollector.collectDocumentProperty(builtInDocumentProperties
					.get(KEYWORDS_PROPERTY_NAME));
		}
		if (configuration.getBoolean("word.translateDocumentProperties.Comments",//$NON-NLS-1$
				false)) {

			wordObjectsCollector.collectDocumentProperty(builtInDocumentProperties
					.get(COMMENTS_PROPERTY_NAME));
		}
	}

	void iterateCustomDocumentProperties(
			CustomDocumentProperties customDocumentProperties) {

		Configuration configuration = getConfiguration();

		// One key turns on every custom property at once; when it is true, each entry of the
		// custom collection is collected in iteration order.
		if (configuration.getBoolean("word.translateDocumentProperties.Custom",//$NON-NLS-1$
				false)) {

			for (DocumentProperty documentProperty : customDocumentProperties) {

				getWordObjectsCollector()
						.collectDocumentProperty(documentProperty);
			}
		}
	}
}
