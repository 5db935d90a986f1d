/*
 * Turns a translated XLIFF document back into MIF replacement data. Each of the three getters
 * walks every paragraph of the document and swaps in the Unmerge's updated paragraph when it
 * reports one. It then renders the target-locale text with XliffUtil.getSegmentText, using the
 * shared MIFEncoder and the Unicode flag. Paragraphs with a MIF paragraph id become MIFPara
 * objects, non-paragraph ids starting with V, X or N become plain strings, and ids starting with M
 * become MIFMarker objects. Split markers are joined across paragraphs in a second pass.
 */
package org.brarimex.filters3.framemaker2.legacy.xliff.importer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker.parser.components.MIFEncoder;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFMarker;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFPara;
import org.brarimex.filters3.framemaker.util.MIFConstants;
import org.brarimex.filters3.framemaker.xliff.XliffUtil;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;

/**
 * MIF Importer Implementation - XLIFF
 *
 */
public class MIFXliffImporterImpl implements MIFConstants, MIFImporter {

	private XliffDocument xliffDocument;
	private MIFEncoder encoder;
	private boolean isUnicode;
	/**
	 * Supplies a replacement paragraph for each id it reports as updated; every getter consults
	 * it.
	 */
	private Unmerge _unmerger;

	public MIFXliffImporterImpl(XliffDocument xliffDocument, boolean isUnicode, Unmerge unmerger) {
		this.xliffDocument = xliffDocument;
		this.encoder = new MIFEncoder();
		this.isUnicode = isUnicode;
		_unmerger = unmerger;
	}

	@Override
	public Map<String, MIFMarker> getTranslatedMarkerObjects() throws Exception {

		Map<String, MIFMarker> translatedMap = new HashMap<>();
		// Unique ids of split markers whose pieces are joined in the second pass, kept in
		// first-seen order without duplicates.
		Set<String> splitMapIds = new LinkedHashSet<>();

		Unmerge unmerger = getUnmerger();
		Iterator<XliffParagraph> dIterator = this.xliffDocument.getParagraphIterator().iterator();
		while (dIterator.hasNext()) {
			XliffParagraph xliffParagraph = dIterator.next();
			if (StringUtils.isNotEmpty(xliffParagraph.getMifNonParaId())) {
				// This is a marker object
				String mifNonParaId = xliffParagraph.getMifNonParaId();
				// Only marker ids, which start with M, are handled here; V, X and N ids are
				// handled by getTranslatedNonTextObjects.
				if (mifNonParaId.startsWith("M")) {

					// The M check above used the original paragraph's id; the updated paragraph
					// supplies only the split flag and the text.
					String paragraphId = xliffParagraph.getId();
					if (unmerger.isUpdated(paragraphId)) {
						xliffParagraph = unmerger.getUpdatedParagraph(paragraphId);
					}

					boolean isSplit = false;
					if (xliffParagraph.getMifParaSplit() != null) {
						// Parsed leniently: anything other than "true" in any letter case counts
						// as false.
						isSplit = Boolean.parseBoolean(xliffParagraph.getMifParaSplit());
					}

					// Strips braces and every M, including any M inside the id, then splits on the
					// pipe character. For example "M{3|17|2}" gives ["3","17","2"]: marker type 3,
					// unique id 17, and a third part that marks a piece of a split marker. A value
					// with no pipe, or with a non-numeric type, throws.
					mifNonParaId = mifNonParaId.replace("{", "");
					mifNonParaId = mifNonParaId.replace("}", "");
					mifNonParaId = mifNonParaId.replace("M", "");
					String[] sepIds = mifNonParaId.split("\\|");
					int markerType = Integer.parseInt(sepIds[0]);
					String uniqueId = sepIds[1];

					// A marker is deferred only when the flag is true and a third part exists; a
					// flagged id with two parts is translated right here.
					if (isSplit && sepIds.length > 2) {
						// Handle these separately at the end
						splitMapIds.add(uniqueId);
					} else {
						// Markers and non-text objects pass false as the last argument, where
						// getTranslatedParas passes true.
						String translatedText = XliffUtil.getSegmentText(xliffParagraph, this.xliffDocument.getTargetLocale(),
								this.encoder, this.isUnicode, false);

						MIFMarker mifMarker = new MIFMarker();
						mifMarker.setUniqueId(uniqueId);
						mifMarker.setMarkerType(markerType);
						mifMarker.setMarkerText(translatedText);

						// A later paragraph with the same unique id overwrites the earlier entry.
						translatedMap.put(uniqueId, mifMarker);
					}
				}
			}
		}

		// For each deferred id, rescans the whole document and concatenates, in document order,
		// the text of every M paragraph whose id matches case-insensitively, including pieces
		// without the split flag. For example, pieces "Hel" and "lo" give "Hello". Unlike the
		// first pass, this pass reads the id after swapping in the updated paragraph.
		if (splitMapIds.size() > 0) {
			for (String uniqueId : splitMapIds) {
				String translatedText = "";
				int markerType = 0;

				dIterator = this.xliffDocument.getParagraphIterator().iterator();
				while (dIterator.hasNext()) {
					XliffParagraph xliffParagraph = dIterator.next();
					if (StringUtils.isNotEmpty(xliffParagraph.getMifNonParaId())) {
						// This is a marker object
						String paragraphId = xliffParagraph.getId();
						if (unmerger.isUpdated(paragraphId)) {
							xliffParagraph = unmerger.getUpdatedParagraph(paragraphId);
						}

						String mifNonParaId = xliffParagraph.getMifNonParaId();
						if (mifNonParaId.startsWith("M")) {

							mifNonParaId = mifNonParaId.replace("{", "");
							mifNonParaId = mifNonParaId.replace("}", "");
							mifNonParaId = mifNonParaId.replace("M", "");
							String[] sepIds = mifNonParaId.split("\\|");

							if (uniqueId.equalsIgnoreCase(sepIds[1])) {

								// The marker type ends up as that of the last matching piece.
								markerType = Integer.parseInt(sepIds[0]);
								translatedText += XliffUtil.getSegmentText(xliffParagraph, this.xliffDocument.getTargetLocale(),
										this.encoder, this.isUnicode, false);
							}
						}
					}
				}

				// If the joined text is empty or whitespace, this pass adds no entry.
				if (StringUtils.isNotBlank(translatedText)) {
					MIFMarker mifMarker = new MIFMarker();
					mifMarker.setUniqueId(uniqueId);
					mifMarker.setMarkerType(markerType);
					mifMarker.setMarkerText(translatedText);
					translatedMap.put(uniqueId, mifMarker);
				}
			}
		}
		return translatedMap;
	}

	@Override
	public Map<String, String> getTranslatedNonTextObjects() throws Exception {

		Map<String, String> translatedMap = new HashMap<>();

		Unmerge unmerger = getUnmerger();
		Iterator<XliffParagraph> dIterator = this.xliffDocument.getParagraphIterator().iterator();
		while (dIterator.hasNext()) {
			XliffParagraph xliffParagraph = dIterator.next();
			if (StringUtils.isNotEmpty(xliffParagraph.getMifNonParaId())) {
				// Non-Para Object
				String mifNonParaId = xliffParagraph.getMifNonParaId();
				if (StringUtils.isNotEmpty(mifNonParaId)) {
					String paragraphId = xliffParagraph.getId();
					if (unmerger.isUpdated(paragraphId)) {
						xliffParagraph = unmerger.getUpdatedParagraph(paragraphId);
					}

					// V, X and N ids are treated alike. Every occurrence of the prefix letter and
					// the braces are removed and the rest is trimmed, so "V{12}" becomes "12", and
					// the rendered text is stored under that key. Other prefixes, such as M, are
					// skipped, and a duplicate key keeps the last text.
					if (mifNonParaId.startsWith("V")) {
						mifNonParaId = mifNonParaId.replace("V", "");
						mifNonParaId = mifNonParaId.replace("{", "");
						mifNonParaId = mifNonParaId.replace("}", "");
						mifNonParaId = mifNonParaId.trim();

						String translatedText = XliffUtil.getSegmentText(xliffParagraph, this.xliffDocument.getTargetLocale(),
								this.encoder, this.isUnicode, false);
						translatedMap.put(mifNonParaId, translatedText);
					} else if (mifNonParaId.startsWith("X")) {
						mifNonParaId = mifNonParaId.replace("X", "");
						mifNonParaId = mifNonParaId.replace("{", "");
						mifNonParaId = mifNonParaId.replace("}", "");
						mifNonParaId = mifNonParaId.trim();

						String translatedText = XliffUtil.getSegmentText(xliffParagraph, this.xliffDocument.getTargetLocale(),
								this.encoder, this.isUnicode, false);
						translatedMap.put(mifNonParaId, translatedText);
					} else if (mifNonParaId.startsWith("N")) {
						mifNonParaId = mifNonParaId.replace("N", "");
						mifNonParaId = mifNonParaId.replace("{", "");
						mifNonParaId = mifNonParaId.replace("}", "");
						mifNonParaId = mifNonParaId.trim();

						String translatedText = XliffUtil.getSegmentText(xliffParagraph, this.xliffDocument.getTargetLocale(),
								this.encoder, this.isUnicode, false);
						translatedMap.put(mifNonParaId, translatedText);
					}
				}
			}
		}
		return translatedMap;
	}

	@Override
	public Map<String, MIFPara> getTranslatedParas() throws Exception {

		Map<String, MIFPara> translatedParas = new HashMap<>();
		Unmerge unmerger = getUnmerger();
		Iterator<XliffParagraph> dIterator = this.xliffDocument.getParagraphIterator().iterator();
		while (dIterator.hasNext()) {
			XliffParagraph xliffParagraph = dIterator.next();
			// The check uses the original paragraph, but the id and positions below come from the
			// possibly updated one.
			if (StringUtils.isNotEmpty(xliffParagraph.getMifParaId())) {

				String paragraphId = xliffParagraph.getId();
				if (unmerger.isUpdated(paragraphId)) {
					xliffParagraph = unmerger.getUpdatedParagraph(paragraphId);
				}

				String mifParaId = xliffParagraph.getMifParaId();
				String translatedText = XliffUtil.getSegmentText(xliffParagraph, this.xliffDocument.getTargetLocale(),
						this.encoder, this.isUnicode, true);

				MIFPara mifPara = new MIFPara();
				mifPara.setUniqueParaId(mifParaId);
				// String start and end must be present and numeric; Integer.parseInt throws
				// NumberFormatException for null or non-numeric values.
				mifPara.setStringStart(Integer.parseInt(xliffParagraph.getMifParaStringStart()));
				mifPara.setStringEnd(Integer.parseInt(xliffParagraph.getMifParaStringEnd()));
				mifPara.setReplacementLine(translatedText);
				// A missing placeable start defaults to 0.
				if (xliffParagraph.getMifParaPlaceableStart() != null) {
					mifPara.setPlaceableStart(Integer.parseInt(xliffParagraph.getMifParaPlaceableStart()));
				} else {
					mifPara.setPlaceableStart(0);
				}
				// Keyed by MIF paragraph id, so a duplicate id keeps the last paragraph.
				translatedParas.put(mifParaId, mifPara);
			}
		}

		return translatedParas;
	}

	private Unmerge getUnmerger() {
		return _unmerger;
	}
}
