/*
 * Walks a Word document and processes the word objects found in it.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Document;

interface WordDocumentIterator {

	void iterate(Document document) throws Exception;

	void setFiltersVersion(String filtersVersion);
}
