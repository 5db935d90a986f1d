// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/** Writes the node tree back into the XML parts of the .docx and saves it with POI. */
final class DocxWriter {
	private final Document doc;
	/** Open fields: true while in the field code (before the separator). */
	private final Deque<Boolean> fields = new ArrayDeque<>();

	DocxWriter(Document doc) {
		this.doc = doc;
	}

	void write(OutputStream out) throws Exception {
		XWPFDocument x = doc.xwpf;
		if (x == null)
			x = new XWPFDocument();
		XmlObject body = x.getDocument().getBody();
		PoiXml.removeChildren(body);
		XmlObject sectPr = null;
		for (Node s : doc.children) {
			for (Node child : ((Section) s).children) {
				if (child instanceof Body)
					writeBlocks((Body) child, body);
				else if (child instanceof HeaderFooter && ((HeaderFooter) child).target != null) {
					XmlObject target = ((HeaderFooter) child).target;
					PoiXml.removeChildren(target);
					writeBlocks((HeaderFooter) child, target);
				}
			}
			if (s.xml != null)
				sectPr = s.xml;
		}
		if (sectPr != null)
			PoiXml.append(body, sectPr);
		x.write(out);
	}

	/** Flat OPC: every part of the package in one XML file. */
	void writeFlatOpc(OutputStream out) throws Exception {
		ByteArrayOutputStream docx = new ByteArrayOutputStream();
		write(docx);
		Map<String, String> types = new HashMap<>();
		try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(docx.toByteArray()))) {
			for (PackagePart part : pkg.getParts())
				types.put(part.getPartName().getName(), part.getContentType());
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
				+ "<?mso-application progid=\"Word.Document\"?>\n"
				+ "<pkg:package xmlns:pkg=\"http://schemas.microsoft.com/office/2006/xmlPackage\">");
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(docx.toByteArray()))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				String name = "/" + e.getName();
				byte[] data = IOUtils.toByteArray(zip);
				if (name.equals("/[Content_Types].xml"))
					continue;
				String type = name.endsWith(".rels") ? "application/vnd.openxmlformats-package.relationships+xml"
						: types.getOrDefault(name, "application/octet-stream");
				sb.append("<pkg:part pkg:name=\"").append(name).append("\" pkg:contentType=\"").append(type)
						.append("\">");
				if (type.endsWith("xml"))
					sb.append("<pkg:xmlData>")
							.append(XmlObject.Factory.parse(new ByteArrayInputStream(data)).xmlText(new XmlOptions()))
							.append("</pkg:xmlData>");
				else
					sb.append("<pkg:binaryData>").append(Base64.getMimeEncoder().encodeToString(data))
							.append("</pkg:binaryData>");
				sb.append("</pkg:part>");
			}
		}
		sb.append("</pkg:package>");
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private XmlObject element(Node n, String name) {
		return n.xml != null ? n.xml : PoiXml.element(name);
	}

	private void writeBlocks(CompositeNode<?> parent, XmlObject target) {
		for (Node n : parent.children) {
			if (n instanceof Paragraph) {
				XmlObject p = PoiXml.append(target, element(n, "p"));
				writeInlines((Paragraph) n, p);
			} else if (n instanceof Table) {
				XmlObject t = PoiXml.append(target, element(n, "tbl"));
				writeRows((Table) n, t);
			} else if (n instanceof StructuredDocumentTag)
				writeSdt((StructuredDocumentTag) n, target);
			else if (n.xml != null)
				PoiXml.append(target, n.xml);
		}
	}

	private void writeRows(CompositeNode<?> parent, XmlObject target) {
		for (Node n : parent.children) {
			if (n instanceof Row) {
				XmlObject tr = PoiXml.append(target, element(n, "tr"));
				writeCells((Row) n, tr);
			} else if (n instanceof StructuredDocumentTag)
				writeSdt((StructuredDocumentTag) n, target);
			else if (n.xml != null)
				PoiXml.append(target, n.xml);
		}
	}

	private void writeCells(CompositeNode<?> parent, XmlObject target) {
		for (Node n : parent.children) {
			if (n instanceof Cell) {
				XmlObject tc = PoiXml.append(target, element(n, "tc"));
				writeBlocks((Cell) n, tc);
				if (PoiXml.child(tc, "p") == null)
					PoiXml.appendNew(tc, PoiXml.W, "p");
			} else if (n instanceof StructuredDocumentTag)
				writeSdt((StructuredDocumentTag) n, target);
			else if (n.xml != null)
				PoiXml.append(target, n.xml);
		}
	}

	private void writeSdt(StructuredDocumentTag sdt, XmlObject target) {
		XmlObject s = PoiXml.append(target, element(sdt, "sdt"));
		XmlObject content = PoiXml.child(s, "sdtContent");
		if (content == null)
			content = PoiXml.appendNew(s, PoiXml.W, "sdtContent");
		if (sdt.level == 1)
			writeInlines(sdt, content);
		else if (sdt.level == 2)
			writeBlocks(sdt, content);
		else if (sdt.level == 3)
			writeRows(sdt, content);
		else
			writeCells(sdt, content);
	}

	private void writeInlines(CompositeNode<?> parent, XmlObject target) {
		RevisionMark openMark = null;
		XmlObject wrapper = null;
		for (Node n : parent.children) {
			XmlObject dest = target;
			if (n.revision != null && !(n instanceof Paragraph)) {
				if (n.revision != openMark) {
					openMark = n.revision;
					wrapper = PoiXml.append(target, openMark.xml);
				}
				dest = wrapper;
			} else
				openMark = null;
			boolean deleted = n.isDeleteRevision() || n.isMoveFromRevision();
			if (n instanceof Run) {
				XmlObject r = PoiXml.append(dest, element(n, "r"));
				writeText(r, ((Run) n).text, deleted, !fields.isEmpty() && fields.peek());
			} else if (n instanceof FieldStart) {
				PoiXml.append(dest, fieldChar(n, "begin"));
				fields.push(true);
			} else if (n instanceof FieldSeparator) {
				PoiXml.append(dest, fieldChar(n, "separate"));
				if (!fields.isEmpty()) {
					fields.pop();
					fields.push(false);
				}
			} else if (n instanceof FieldEnd) {
				PoiXml.append(dest, fieldChar(n, "end"));
				if (!fields.isEmpty())
					fields.pop();
			} else if (n instanceof FormField)
				continue;
			else if (n instanceof Comment) {
				PoiXml.append(dest, n.xml);
				rewrite(((Comment) n).target, (Comment) n);
			} else if (n instanceof Footnote) {
				PoiXml.append(dest, n.xml);
				rewrite(((Footnote) n).target, (Footnote) n);
			} else if (n instanceof SmartTag) {
				XmlObject tag = PoiXml.append(dest, element(n, "smartTag"));
				writeInlines((SmartTag) n, tag);
			} else if (n instanceof StructuredDocumentTag)
				writeSdt((StructuredDocumentTag) n, dest);
			else if (n instanceof Shape && n.xml != null) {
				XmlObject r = PoiXml.append(dest, n.xml);
				for (XmlObject box : ShapeBase.textBoxes(r))
					rewrite(box, (Shape) n);
			} else if (n instanceof SpecialChar && n.xml == null) {
				XmlObject r = PoiXml.appendNew(dest, PoiXml.W, "r");
				writeText(r, n.getText(), deleted, false);
			} else if (n.xml != null)
				PoiXml.append(dest, n.xml);
		}
	}

	private static XmlObject fieldChar(Node n, String type) {
		return n.xml != null && PoiXml.child(n.xml, "fldChar") != null ? n.xml
				: DocxReader.fldCharRun(n.xml == null ? null : PoiXml.child(n.xml, "rPr"), type);
	}

	private void rewrite(XmlObject target, CompositeNode<?> content) {
		if (target == null)
			return;
		PoiXml.removeChildren(target);
		writeBlocks(content, target);
	}

	/** Writes run text as w:t (or w:instrText, w:delText) with tabs, breaks and hyphens as elements. */
	static void writeText(XmlObject r, String text, boolean deleted, boolean fieldCode) {
		String tName = fieldCode ? (deleted ? "delInstrText" : "instrText") : (deleted ? "delText" : "t");
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : 0;
			String special = null;
			String brType = null;
			switch (c) {
				case 0 :
					special = "";
					break;
				case '\t' :
					special = "tab";
					break;
				case '\u000b' :
				case '\n' :
				case '\r' :
					special = "br";
					break;
				case '\f' :
					special = "br";
					brType = "page";
					break;
				case '\u000e' :
					special = "br";
					brType = "column";
					break;
				case '\u001e' :
					special = "noBreakHyphen";
					break;
				case '\u001f' :
					special = "softHyphen";
					break;
				default :
					buf.append(c);
			}
			if (special == null)
				continue;
			if (buf.length() > 0) {
				XmlObject t = PoiXml.appendNew(r, PoiXml.W, tName);
				PoiXml.text(t, buf.toString());
				PoiXml.setAttr(t, PoiXml.XML_NS, "space", "preserve");
				buf.setLength(0);
			}
			if (!special.isEmpty()) {
				XmlObject e = PoiXml.appendNew(r, PoiXml.W, special);
				if (brType != null)
					PoiXml.setAttr(e, "type", brType);
			}
		}
	}
}
