/*
 * Selects which writer or aligner callback the factories build: document properties or body
 * content.
 */
package org.brarimex.filters3.msoffice.word;

enum WordCallbackType {

	DOCUMENT_PROPERTIES_CALLBACK,
	
	DOCUMENT_CONTENT_CALLBACK;
}
