// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import org.apache.xmlbeans.XmlCursor;

/** An equation: its xml is the whole m:oMath or m:oMathPara, written back as read. */
public class OfficeMath extends CompositeNode<Node> {
	static final String M = "http://schemas.openxmlformats.org/officeDocument/2006/math";

	OfficeMath(Document doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.OFFICE_MATH;
	}

	@Override
	public String getText() {
		StringBuilder sb = new StringBuilder();
		if (xml != null) {
			XmlCursor c = xml.newCursor();
			XmlCursor end = xml.newCursor();
			end.toEndToken();
			while (c.toNextToken() != XmlCursor.TokenType.ENDDOC && !c.isAtSamePositionAs(end))
				if (c.isStart() && M.equals(c.getName().getNamespaceURI()) && "t".equals(c.getName().getLocalPart()))
					sb.append(c.getTextValue());
			c.close();
			end.close();
		}
		return sb.toString();
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visit(visitor, visitor.visitOfficeMathStart(this), () -> visitor.visitOfficeMathEnd(this));
	}
}
