/*
 * Feeds Word document properties to the collector. Built-in properties are left out when their
 * names are on an exclusion set, and which set applies depends on the filters version. Custom
 * properties are all passed through unfiltered.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.BuiltInDocumentProperties;
import com.aspose.words.CustomDocumentProperties;
import com.aspose.words.DocumentProperty;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.brarimex.foundation.locale.Locale;

class VersionBelowFourteenPropertiesIterator extends
		WordDocumentPropertiesIterator {
	/**
	 * Names excluded when the filters version is "x" or a number above 4.
	 */
	private static final Set<String> NON_TRANSLATABLE_PROPERTIES = new HashSet<String>();
	/**
	 * Names excluded when the filters version is exactly "4".
	 */
	private static final Set<String> OLD_NON_TRANSLATABLE_PROPERTIES = new HashSet<String>();
	static {
		// wont extract
		OLD_NON_TRANSLATABLE_PROPERTIES.add("Template");

		// wont extract
		NON_TRANSLATABLE_PROPERTIES.add("Template");
		NON_TRANSLATABLE_PROPERTIES.add("ContentStatus");
		NON_TRANSLATABLE_PROPERTIES.add("LastSavedBy");
		NON_TRANSLATABLE_PROPERTIES.add("NameOfApplication");
	}

	protected VersionBelowFourteenPropertiesIterator(
			WordWriterCallback writerCallback,
			WordAlignerCallback alignerCallback, Locale sourceLocale,
			Configuration officeConfiguration) {
		super(writerCallback, alignerCallback, sourceLocale, officeConfiguration);
	}

	@Override
	void iterateBuiltInDocumentProperties(
			BuiltInDocumentProperties builtInDocumentProperties) {
		Iterator<DocumentProperty> builtInDocumentPropertiesIterator = builtInDocumentProperties
				.iterator();

		while (builtInDocumentPropertiesIterator.hasNext()) {
			DocumentProperty property = builtInDocumentPropertiesIterator
					.next();

			final String version = FiltersVersion.getFiltersVersion();
			
			// Version "4" excludes only Template, while "x" or a number above 4 also excludes
			// ContentStatus, LastSavedBy and NameOfApplication. A numeric version below 4, such as
			// "3", collects no built-in property. Any other non-numeric string reaches
			// Integer.parseInt and throws NumberFormatException.
			if (version.equals(Integer.toString(4))) {
				if (!OLD_NON_TRANSLATABLE_PROPERTIES.contains(property
						.getName())) {
					getWordObjectsCollector().collectDocumentProperty(property);
				}
			} else if ((version.equals("x") || (Integer.parseInt(version) > 4)) 
					&& !NON_TRANSLATABLE_PROPERTIES.contains(property.getName())) {
				getWordObjectsCollector().collectDocumentProperty(property);
			}
		}
	}

	@Override
	void iterateCustomDocumentProperties(
			CustomDocumentProperties customDocumentProperties) {
		// Every custom property is collected, including one whose name matches an excluded
		// built-in name.
		Iterator<DocumentProperty> customDocumentPropertiesIterator = customDocumentProperties
				.iterator();

		while (customDocumentPropertiesIterator.hasNext()) {
			DocumentProperty property = customDocumentPropertiesIterator.next();
			getWordObjectsCollector().collectDocumentProperty(property);
		}
	}
}
