// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the text of the document's paragraphs (tables row by row, fields by their results) as plain
 * text, HTML, RTF or a PDF of plain Helvetica pages. Layout, pictures and formatting are not carried.
 */
final class PlainWriter {
	private final Document doc;

	PlainWriter(Document doc) {
		this.doc = doc;
	}

	/** The visible text of each paragraph, body first; a table cell's paragraphs are followed by a tab. */
	private List<String> paragraphs() {
		List<String> out = new ArrayList<>();
		for (Node n : doc.getChildNodes(NodeType.PARAGRAPH, true).toArray()) {
			StringBuilder sb = new StringBuilder();
			java.util.Deque<Boolean> fields = new java.util.ArrayDeque<>();
			for (Node c : ((Paragraph) n).children) {
				if (c instanceof FieldStart) {
					fields.push(true);
				} else if (c instanceof FieldSeparator) {
					if (!fields.isEmpty()) {
						fields.pop();
						fields.push(false);
					}
				} else if (c instanceof FieldEnd) {
					if (!fields.isEmpty())
						fields.pop();
				} else if ((fields.isEmpty() || !fields.peek()) && !c.isDeleteRevision()
						&& (c instanceof Run || c instanceof SmartTag || c instanceof StructuredDocumentTag))
					sb.append(c.getText());
			}
			out.add(sb.toString().replaceAll("[\\u0000-\\u0008\\u000b-\\u001f]", " "));
		}
		return out;
	}

	void write(OutputStream stream, int format) throws IOException {
		List<String> paras = paragraphs();
		StringBuilder sb = new StringBuilder();
		switch (format) {
			case SaveFormat.HTML :
				sb.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body>\n");
				for (String p : paras)
					sb.append("<p>").append(p.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
							.append("</p>\n");
				sb.append("</body></html>\n");
				stream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
				break;
			case SaveFormat.RTF :
				sb.append("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Times New Roman;}}\n");
				for (String p : paras) {
					for (char c : p.toCharArray())
						if (c == '\\' || c == '{' || c == '}')
							sb.append('\\').append(c);
						else if (c == '\t')
							sb.append("\\tab ");
						else if (c > 127)
							sb.append("\\u").append((int) (short) c).append('?');
						else
							sb.append(c);
					sb.append("\\par\n");
				}
				sb.append("}\n");
				stream.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
				break;
			case SaveFormat.PDF :
				writePdf(stream, paras);
				break;
			default :
				for (String p : paras)
					sb.append(p).append("\r\n");
				stream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private void writePdf(OutputStream stream, List<String> paras) throws IOException {
		Charset winAnsi = Charset.forName("windows-1252");
		List<String> lines = new ArrayList<>();
		boolean substituted = false;
		for (String p : paras) {
			String text = p.replace('\t', ' ');
			if (!winAnsi.newEncoder().canEncode(text)) {
				substituted = true;
				StringBuilder sb = new StringBuilder();
				for (char c : text.toCharArray())
					sb.append(winAnsi.newEncoder().canEncode(c) ? c : '?');
				text = sb.toString();
			}
			do {
				int cut = text.length() <= 90 ? text.length() : Math.max(text.lastIndexOf(' ', 90), 60);
				lines.add(text.substring(0, cut));
				text = text.substring(cut).trim();
			} while (!text.isEmpty());
		}
		if (substituted)
			doc.warn("Characters outside the standard PDF font were replaced by '?'.");
		List<byte[]> pages = new ArrayList<>();
		for (int i = 0; i < Math.max(1, lines.size()); i += 50) {
			StringBuilder c = new StringBuilder("BT /F1 11 Tf 14 TL 56 786 Td\n");
			for (String l : lines.subList(Math.min(i, lines.size()), Math.min(i + 50, lines.size())))
				c.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
						.append(") Tj T*\n");
			c.append("ET");
			pages.add(c.toString().getBytes(winAnsi));
		}
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>();
		pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
		int n = pages.size();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < n; i++)
			kids.append(4 + 2 * i).append(" 0 R ");
		object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>".getBytes(StandardCharsets.US_ASCII));
		object(pdf, offsets, ("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>").getBytes(StandardCharsets.US_ASCII));
		object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"
				.getBytes(StandardCharsets.US_ASCII));
		for (int i = 0; i < n; i++) {
			object(pdf, offsets, ("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (5 + 2 * i) + " 0 R >>").getBytes(StandardCharsets.US_ASCII));
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			s.write(("<< /Length " + pages.get(i).length + " >>\nstream\n").getBytes(StandardCharsets.US_ASCII));
			s.write(pages.get(i));
			s.write("\nendstream".getBytes(StandardCharsets.US_ASCII));
			object(pdf, offsets, s.toByteArray());
		}
		int xref = pdf.size();
		StringBuilder t = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
		for (int o : offsets)
			t.append(String.format("%010d 00000 n \n", o));
		t.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
				.append("\n%%EOF\n");
		pdf.write(t.toString().getBytes(StandardCharsets.US_ASCII));
		pdf.writeTo(stream);
	}

	private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, byte[] body) throws IOException {
		offsets.add(pdf.size());
		pdf.write(((offsets.size()) + " 0 obj\n").getBytes(StandardCharsets.US_ASCII));
		pdf.write(body);
		pdf.write("\nendobj\n".getBytes(StandardCharsets.US_ASCII));
	}
}
