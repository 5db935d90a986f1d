// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

/** Markup the model does not show (permissions, move ranges, unknown elements): written back as read. */
class XmlNode extends Node {
	XmlNode(Document document) {
		super(document);
	}

	@Override
	public int getNodeType() {
		return NodeType.SYSTEM;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) {
		return true;
	}
}
