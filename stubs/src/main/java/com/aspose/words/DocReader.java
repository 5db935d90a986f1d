// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.FieldsDocumentPart;
import org.apache.poi.hwpf.model.GenericPropertyNode;
import org.apache.poi.hwpf.model.NotesTables;
import org.apache.poi.hwpf.model.PlexOfCps;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Notes;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.usermodel.TableRow;
import org.apache.xmlbeans.XmlObject;

/**
 * Reads the main text of a .doc with POI's HWPF into the node tree, and writes the changed text of its
 * paragraphs back into the .doc.
 */
final class DocReader {
	/** Characters that stand for fields, pictures and note marks in .doc text. */
	private static final String SPECIALS = "\u0013\u0014\u0015\u0001\u0002\u0005\u0008";
	private final Document doc;
	private final HWPFDocument h;
	/** Runs read with a tracked change, and where their text starts. */
	private final Map<Run, Integer> marked;
	/** Per story: paragraph start offset to paragraph index. */
	private final List<Map<Integer, Integer>> index = new ArrayList<>();

	DocReader(Document doc) {
		this.doc = doc;
		this.h = doc.hwpf;
		this.marked = doc.markedRuns;
	}

	private org.apache.poi.hwpf.usermodel.Range story(int story) {
		return story == 0 ? h.getRange() : story == 1 ? h.getFootnoteRange() : h.getEndnoteRange();
	}

	void read() {
		for (int st = 0; st < 3; st++) {
			Map<Integer, Integer> m = new java.util.HashMap<>();
			org.apache.poi.hwpf.usermodel.Range r = story(st);
			for (int i = 0; i < r.numParagraphs(); i++)
				m.put(r.getParagraph(i).getStartOffset(), i);
			index.add(m);
		}
		Section section = new Section(doc);
		doc.appendChild(section);
		Body body = new Body(doc);
		section.appendChild(body);
		org.apache.poi.hwpf.usermodel.Range range = h.getRange();
		for (int i = 0; i < range.numParagraphs(); i++) {
			org.apache.poi.hwpf.usermodel.Paragraph hp = range.getParagraph(i);
			if (hp.isInTable() && hp.getTableLevel() == 1) {
				org.apache.poi.hwpf.usermodel.Table t = range.getTable(hp);
				Table table = new Table(doc);
				body.appendChild(table);
				for (int r = 0; r < t.numRows(); r++) {
					TableRow hr = t.getRow(r);
					Row row = new Row(doc);
					table.appendChild(row);
					for (int c = 0; c < hr.numCells(); c++) {
						TableCell hc = hr.getCell(c);
						Cell cell = new Cell(doc);
						row.appendChild(cell);
						for (int p = 0; p < hc.numParagraphs(); p++)
							readParagraph(hc.getParagraph(p), cell);
					}
				}
				i += t.numParagraphs() - 1;
			} else
				readParagraph(hp, body);
		}
		DocxReader.linkFields(doc);
		SummaryInformation si = h.getSummaryInformation();
		if (si != null) {
			BuiltInDocumentProperties b = doc.builtIn;
			b.add(new DocumentProperty("Title", nz(si.getTitle()), si::setTitle));
			b.add(new DocumentProperty("Subject", nz(si.getSubject()), si::setSubject));
			b.add(new DocumentProperty("Author", nz(si.getAuthor()), si::setAuthor));
			b.add(new DocumentProperty("Keywords", nz(si.getKeywords()), si::setKeywords));
			b.add(new DocumentProperty("Comments", nz(si.getComments()), si::setComments));
		}
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private void readParagraph(org.apache.poi.hwpf.usermodel.Paragraph hp, CompositeNode<?> parent) {
		Paragraph para = new Paragraph(doc);
		parent.appendChild(para);
		String text = hp.text();
		int end = hp.getEndOffset();
		if (text.endsWith("\r") || text.endsWith("\u0007")) {
			text = text.substring(0, text.length() - 1);
			end--;
		}
		para.docStart = hp.getStartOffset();
		Footnote note = parent.getAncestorNote();
		para.docStory = note == null ? 0 : note.footnoteType == FootnoteType.FOOTNOTE ? 1 : 2;
		Integer at = index.get(para.docStory).get(para.docStart);
		para.docIndex = at == null ? -1 : at;
		if (at == null)
			para.docStart = -1;
		para.docEnd = end;
		para.docText = text;
		for (int i = 0; i < hp.numCharacterRuns(); i++) {
			CharacterRun cr = hp.getCharacterRun(i);
			String t = cr.text();
			int from = Math.max(0, para.docStart - cr.getStartOffset());
			int to = Math.min(t.length(), end - cr.getStartOffset());
			if (from >= to)
				continue;
			XmlObject rPr = runProps(cr);
			RevisionMark rev = cr.isMarkedDeleted() ? RevisionMark.create(RevisionType.DELETION, "")
					: cr.isMarkedInserted() ? RevisionMark.create(RevisionType.INSERTION, "") : null;
			StringBuilder plain = new StringBuilder();
			for (int k = from; k <= to; k++) {
				char c = k < to ? t.charAt(k) : 0;
				if (k < to && SPECIALS.indexOf(c) < 0) {
					plain.append(c);
					continue;
				}
				if (plain.length() > 0) {
					Run run = new Run(doc, plain.toString());
					run.xml = PoiXml.element("r");
					PoiXml.append(run.xml, rPr);
					run.revision = rev;
					if (rev != null)
						marked.put(run, cr.getStartOffset() + k - plain.length());
					para.appendChild(run);
					plain.setLength(0);
				}
				if (k == to)
					break;
				Node special = c == '\u0013' ? new FieldStart(doc, 0)
						: c == '\u0014' ? new FieldSeparator(doc, 0)
								: c == '\u0015' ? new FieldEnd(doc, 0)
										: c == '\u0002' ? note(cr.getStartOffset() + k)
												: new SpecialChar(doc, String.valueOf(c));
				if (special instanceof FieldChar)
					special.xml = DocxReader.fldCharRun(rPr,
							c == '\u0013' ? "begin" : c == '\u0014' ? "separate" : "end");
				else {
					special.xml = PoiXml.element("r");
					PoiXml.append(special.xml, rPr);
				}
				special.revision = rev;
				para.appendChild(special);
			}
		}
	}

	/** A footnote or endnote whose mark stands at the given position, with its text read in. */
	private Node note(int position) {
		for (int type = 0; type < 2; type++) {
			Notes notes = type == 0 ? h.getFootnotes() : h.getEndnotes();
			int i = notes.getNoteIndexByAnchorPosition(position);
			if (i < 0)
				continue;
			Footnote note = new Footnote(doc, type == 0 ? FootnoteType.FOOTNOTE : FootnoteType.ENDNOTE);
			org.apache.poi.hwpf.usermodel.Range part = type == 0 ? h.getFootnoteRange() : h.getEndnoteRange();
			org.apache.poi.hwpf.usermodel.Range text = new org.apache.poi.hwpf.usermodel.Range(
					part.getStartOffset() + notes.getNoteTextStartOffset(i),
					part.getStartOffset() + notes.getNoteTextEndOffset(i), h);
			for (int p = 0; p < text.numParagraphs(); p++)
				readParagraph(text.getParagraph(p), note);
			return note;
		}
		return new SpecialChar(doc, "\u0002");
	}

	private static XmlObject runProps(CharacterRun cr) {
		XmlObject rPr = PoiXml.element("rPr");
		Font f = new Font(new RunProps() {
			@Override
			public XmlObject rPr(boolean create) {
				return rPr;
			}

			@Override
			public List<XmlObject> inherited() {
				return new ArrayList<>();
			}
		});
		if (cr.getFontName() != null)
			f.setName(cr.getFontName());
		if (cr.isBold())
			f.setBold(true);
		if (cr.isItalic())
			f.setItalic(true);
		if (cr.isCapitalized())
			f.setAllCaps(true);
		if (cr.isSmallCaps())
			f.setSmallCaps(true);
		if (cr.isStrikeThrough())
			f.setStrikeThrough(true);
		if (cr.isVanished())
			f.setHidden(true);
		f.setSize(cr.getFontSize() / 2.0);
		if (cr.getUnderlineCode() != 0)
			f.setUnderline(Underline.SINGLE);
		if (cr.getSubSuperScriptIndex() == 1)
			f.setSuperscript(true);
		else if (cr.getSubSuperScriptIndex() == 2)
			f.setSubscript(true);
		return rPr;
	}

	/**
	 * Puts the changed text of each paragraph back, piece by piece between its fields and pictures;
	 * a paragraph whose fields or pictures changed is left as it was and reported as a warning.
	 */
	void write(OutputStream out) throws Exception {
		// Accepted changes: inserted text loses its mark; removed text goes with the text below.
		for (Map.Entry<Run, Integer> e : marked.entrySet()) {
			Paragraph p = e.getKey().getParentParagraph();
			if (e.getKey().revision != null || p == null || p.docStart < 0)
				continue;
			org.apache.poi.hwpf.usermodel.Paragraph hp = story(p.docStory).getParagraph(p.docIndex);
			int from = e.getValue();
			int to = from + e.getKey().text.length();
			for (int i = 0; i < hp.numCharacterRuns(); i++) {
				CharacterRun cr = hp.getCharacterRun(i);
				if (cr.getStartOffset() < to && cr.getEndOffset() > from) {
					cr.markInserted(false);
					cr.markDeleted(false);
				}
			}
		}
		List<Paragraph> paragraphs = new ArrayList<>();
		for (Node n : doc.getChildNodes(NodeType.PARAGRAPH, true).toArray())
			if (((Paragraph) n).docStart >= 0)
				paragraphs.add((Paragraph) n);
		// Later text first, so that the positions of the text before it stay as read.
		paragraphs.sort(Comparator.comparingInt((Paragraph p) -> p.docStart).reversed());
		for (Paragraph p : paragraphs) {
			StringBuilder own = new StringBuilder();
			for (Node n : p.children)
				own.append(n instanceof Footnote ? "\u0002" : n.getText());
			String now = own.toString();
			if (now.equals(p.docText))
				continue;
			if (!specials(p.docText).equals(specials(now))) {
				doc.warn("Fields or pictures of a paragraph changed; the .doc keeps that paragraph as it was.");
				continue;
			}
			org.apache.poi.hwpf.usermodel.Paragraph hp = story(p.docStory).getParagraph(p.docIndex);
			List<int[]> oldPieces = pieces(p.docText);
			List<int[]> newPieces = pieces(now);
			for (int i = oldPieces.size() - 1; i >= 0; i--) {
				int[] o = oldPieces.get(i);
				int[] n = newPieces.get(i);
				String oldText = p.docText.substring(o[0], o[1]);
				String newText = now.substring(n[0], n[1]);
				if (!oldText.equals(newText)) {
					hp.replaceText(oldText, newText, o[0]);
					shift(p.docStory, p.docStart - story(p.docStory).getStartOffset() + o[0] + oldText.length(),
							newText.length() - oldText.length());
				}
			}
		}
		h.write(out);
	}

	/**
	 * HWPF moves text, paragraphs and bookmarks when text grows or shrinks, but not the positions of
	 * fields and of notes: those at or after the end of the changed text (from the story's start)
	 * move here.
	 */
	private void shift(int story, int from, int delta) throws ReflectiveOperationException {
		if (delta == 0)
			return;
		Object fieldsTables = field(h, "_fieldsTables");
		Map<?, ?> tables = (Map<?, ?>) field(fieldsTables, "_tables");
		FieldsDocumentPart part = story == 0 ? FieldsDocumentPart.MAIN
				: story == 1 ? FieldsDocumentPart.FOOTNOTES : FieldsDocumentPart.ENDNOTES;
		PlexOfCps plex = (PlexOfCps) tables.get(part);
		if (plex != null)
			for (int i = 0; i < plex.length(); i++)
				move(plex.getProperty(i), from, delta);
		for (String name : new String[] { "_footnotesTables", "_endnotesTables" }) {
			NotesTables notes = (NotesTables) field(h, name);
			if (notes == null)
				continue;
			boolean ownStory = story == (name.startsWith("_foot") ? 1 : 2);
			for (int i = 0; i < notes.getDescriptorsCount(); i++) {
				if (story == 0)
					move(notes.getDescriptor(i), from, delta);
				if (ownStory)
					move(notes.getTextPosition(i), from, delta);
			}
			if (ownStory && notes.getDescriptorsCount() > 0)
				move(notes.getTextPosition(notes.getDescriptorsCount()), from, delta);
		}
	}

	private static void move(GenericPropertyNode node, int from, int delta) {
		if (node == null)
			return;
		if (node.getEnd() >= from)
			node.setEnd(node.getEnd() + delta);
		if (node.getStart() >= from)
			node.setStart(node.getStart() + delta);
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static String specials(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
			if (SPECIALS.indexOf(c) >= 0)
				sb.append(c);
		return sb.toString();
	}

	/** Start and end of each stretch of plain text between special characters. */
	private static List<int[]> pieces(String s) {
		List<int[]> l = new ArrayList<>();
		int start = 0;
		for (int i = 0; i <= s.length(); i++)
			if (i == s.length() || SPECIALS.indexOf(s.charAt(i)) >= 0) {
				l.add(new int[] { start, i });
				start = i + 1;
			}
		return l;
	}
}
