/*
 * Holder whose fields are set once in the constructor, with no setters, so every group of
 * collected Word objects travels through the handler chain as one argument. It holds the inline
 * objects plus seven out-of-bounds groups, each named by its field. The constructor stores the
 * references it is given, so changes made later through those same objects show through the
 * getters.
 */
package org.brarimex.filters3.msoffice.word;

class AllWordObjects {
	
	/**
	 * Only the inline group is a plain WordObjects; each of the other groups keeps its own list of
	 * WordObjects lists.
	 */
	private WordObjects _inlineWordObjects;
	private DefaultOutBoundsWordObjects _hyperlinkValueObjects;
	private DefaultOutBoundsWordObjects _formFieldStatusBarObjects;
	private DefaultOutBoundsWordObjects _formFieldHelpKeyObjects;
	private DefaultOutBoundsWordObjects _structuredDocumentTagWordObjects;
	private DefaultOutBoundsWordObjects _footnoteWordObjects;
	private DefaultOutBoundsWordObjects _commentWordObjects;
	private DefaultOutBoundsWordObjects _endnoteWordObjects;

	/**
	 * Argument order matters here: all seven out-of-bounds parameters share one type, so swapping
	 * two of them still compiles but hands those objects back from the wrong getters.
	 */
	AllWordObjects(WordObjects inlineWordObjects, DefaultOutBoundsWordObjects hyperlinkValueObjects,
			DefaultOutBoundsWordObjects formFieldStatusBarObjects, DefaultOutBoundsWordObjects formFieldHelpKeyObjects,
			DefaultOutBoundsWordObjects structuredDocumentTagWordObjects,
			DefaultOutBoundsWordObjects footnoteWordObjects, DefaultOutBoundsWordObjects commentWordObjects,
			DefaultOutBoundsWordObjects endnoteWordObjects) {
		_inlineWordObjects = inlineWordObjects;
		_hyperlinkValueObjects = hyperlinkValueObjects;
		_formFieldStatusBarObjects = formFieldStatusBarObjects;
		_formFieldHelpKeyObjects = formFieldHelpKeyObjects;
		_structuredDocumentTagWordObjects = structuredDocumentTagWordObjects;
		_footnoteWordObjects = footnoteWordObjects;
		_commentWordObjects = commentWordObjects;
		_endnoteWordObjects = endnoteWordObjects;
	}

	protected WordObjects getInlineWordObjects() {
		return _inlineWordObjects;
	}

	DefaultOutBoundsWordObjects getHyperlinkValueObjects() {
		return _hyperlinkValueObjects;
	}

	DefaultOutBoundsWordObjects getFormFieldStatusBarObjects() {
		return _formFieldStatusBarObjects;
	}

	DefaultOutBoundsWordObjects getFormFieldHelpKeyObjects() {
		return _formFieldHelpKeyObjects;
	}

	DefaultOutBoundsWordObjects getStructuredDocumentTagWordObjects() {
		return _structuredDocumentTagWordObjects;
	}

	protected DefaultOutBoundsWordObjects getFootnoteWordObjects() {
		return _footnoteWordObjects;
	}

	protected DefaultOutBoundsWordObjects getCommentWordObjects() {
		return _commentWordObjects;
	}

	protected DefaultOutBoundsWordObjects getEndnoteWordObjects() {
		return _endnoteWordObjects;
	}
}
