/*
 * Names the two iteration passes: body content and document properties.
 */
package org.brarimex.filters3.msoffice.word;

enum WordDocumentIteratorType {

	DOCUMENT_CONTENT_ITERATOR,
	
	DOCUMENT_PROPERTIES_ITERATOR;
}
