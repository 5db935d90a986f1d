/*
 * Does the same conversions as the document importer, but for a single XLIFF paragraph, with a
 * fixed target locale and without any Unmerge lookup. Each method returns a new map with at most
 * one entry. That entry is a MIFPara built from the paragraph's MIF ids and rendered text, a plain
 * string for a V, X or N non-paragraph object, or a MIFMarker for an M marker. All rendering goes
 * through XliffUtil.getSegmentText with the shared MIFEncoder and the Unicode flag.
 */
package org.brarimex.filters3.framemaker2.legacy.xliff.importer;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker.parser.components.MIFEncoder;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFMarker;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFPara;
import org.brarimex.filters3.framemaker.util.MIFConstants;
import org.brarimex.filters3.framemaker.xliff.XliffUtil;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

/**
 * MIF Importer for single XLIFF paragraphs
 *
 */
public class MIFXliffParagraphImporter implements MIFConstants {

	private Locale targetLocale;
	private MIFEncoder encoder;
	private boolean isUnicode;

	public MIFXliffParagraphImporter(Locale targetLocale, boolean isUnicode) {
		this.targetLocale = targetLocale;
		this.encoder = new MIFEncoder();
		this.isUnicode = isUnicode;
	}

	/**
	 * String start and end must be numeric, or parseInt throws; placeable start defaults to 0 when
	 * absent. This method passes true to getSegmentText, where the other two methods pass false.
	 */
	public Map<String, MIFPara> getTranslatedPara(XliffParagraph xliffParagraph) throws Exception {
		Map<String, MIFPara> map = new HashMap<>();
		String mifParaId = xliffParagraph.getMifParaId();
		String translatedText = XliffUtil.getSegmentText(xliffParagraph, this.targetLocale, this.encoder, this.isUnicode, true);

		MIFPara mifPara = new MIFPara();
		mifPara.setUniqueParaId(mifParaId);
		mifPara.setStringStart(Integer.parseInt(xliffParagraph.getMifParaStringStart()));
		mifPara.setStringEnd(Integer.parseInt(xliffParagraph.getMifParaStringEnd()));
		mifPara.setReplacementLine(translatedText);
		if (xliffParagraph.getMifParaPlaceableStart() != null) {
			mifPara.setPlaceableStart(Integer.parseInt(xliffParagraph.getMifParaPlaceableStart()));
		} else {
			mifPara.setPlaceableStart(0);
		}

		map.put(mifParaId, mifPara);
		return map;
	}

	public Map<String, String> getTranslatedNonTextObject(XliffParagraph xliffParagraph) throws Exception {
		Map<String, String> map = new HashMap<>();
		// The id must be non-null, because startsWith is called on it without a check; an id with
		// another prefix, such as M, yields an empty map.
		String mifNonParaId = xliffParagraph.getMifNonParaId();

		// Every occurrence of the prefix letter and the braces are stripped and the rest is
		// trimmed, so "X{ 7 }" becomes "7".
		if (mifNonParaId.startsWith("V")) {
			mifNonParaId = mifNonParaId.replace("V", "");
			mifNonParaId = mifNonParaId.replace("{", "");
			mifNonParaId = mifNonParaId.replace("}", "");
			mifNonParaId = mifNonParaId.trim();

			String translatedText = XliffUtil.getSegmentText(xliffParagraph, this.targetLocale, this.encoder,
					this.isUnicode, false);
			map.put(mifNonParaId, translatedText);
		} else if (mifNonParaId.startsWith("X")) {
			mifNonParaId = mifNonParaId.replace("X", "");
			mifNonParaId = mifNonParaId.replace("{", "");
			mifNonParaId = mifNonParaId.replace("}", "");
			mifNonParaId = mifNonParaId.trim();

			String translatedText = XliffUtil.getSegmentText(xliffParagraph, this.targetLocale, this.encoder,
					this.isUnicode, false);
			map.put(mifNonParaId, translatedText);
		} else if (mifNonParaId.startsWith("N")) {
			mifNonParaId = mifNonParaId.replace("N", "");
			mifNonParaId = mifNonParaId.replace("{", "");
			mifNonParaId = mifNonParaId.replace("}", "");
			mifNonParaId = mifNonParaId.trim();

			String translatedText = XliffUtil.getSegmentText(xliffParagraph, this.targetLocale, this.encoder,
					this.isUnicode, false);
			map.put(mifNonParaId, translatedText);
		}
		return map;
	}

	public Map<String, MIFMarker> getTranslatedMarkerObject(XliffParagraph xliffParagraph) throws Exception {
		Map<String, MIFMarker> map = new HashMap<>();
		Set<String> splitMapIds = new LinkedHashSet<>();

		if (StringUtils.isNotEmpty(xliffParagraph.getMifNonParaId())) {
			// This is a marker object
			String mifNonParaId = xliffParagraph.getMifNonParaId();
			if (mifNonParaId.startsWith("M")) {

				// Parsed leniently: anything other than "true" in any letter case counts as false.
				boolean isSplit = false;
				if (xliffParagraph.getMifParaSplit() != null) {
					isSplit = Boolean.parseBoolean(xliffParagraph.getMifParaSplit());
				}

				// "M{3|17|2}" becomes ["3","17","2"]: type 3, unique id 17, and a third part that
				// marks a split piece. A value with no pipe, or with a non-numeric type, throws.
				mifNonParaId = mifNonParaId.replace("{", "");
				mifNonParaId = mifNonParaId.replace("}", "");
				mifNonParaId = mifNonParaId.replace("M", "");
				String[] sepIds = mifNonParaId.split("\\|");
				int markerType = Integer.parseInt(sepIds[0]);
				String uniqueId = sepIds[1];

				// A deferred piece is rendered again in the block below from this same paragraph,
				// so the entry holds only this piece's own text.
				if (isSplit && sepIds.length > 2) {
					// Handle these separately at the end
					splitMapIds.add(uniqueId);
				} else {
					String translatedText = XliffUtil.getSegmentText(xliffParagraph, this.targetLocale, this.encoder,
							this.isUnicode, false);

					MIFMarker mifMarker = new MIFMarker();
					mifMarker.setUniqueId(uniqueId);
					mifMarker.setMarkerType(markerType);
					mifMarker.setMarkerText(translatedText);
					map.put(uniqueId, mifMarker);
				}
			}
		}

		if (splitMapIds.size() > 0) {
			for (String uniqueId : splitMapIds) {
				String translatedText = "";
				int markerType = 0;

				if (StringUtils.isNotEmpty(xliffParagraph.getMifNonParaId())) {
					// This is a marker object
					String mifNonParaId = xliffParagraph.getMifNonParaId();
					if (mifNonParaId.startsWith("M")) {

						mifNonParaId = mifNonParaId.replace("{", "");
						mifNonParaId = mifNonParaId.replace("}", "");
						mifNonParaId = mifNonParaId.replace("M", "");
						String[] sepIds = mifNonParaId.split("\\|");

						if (uniqueId.equalsIgnoreCase(sepIds[1])) {

							markerType = Integer.parseInt(sepIds[0]);
							translatedText += XliffUtil.getSegmentText(xliffParagraph, this.targetLocale, this.encoder,
									this.isUnicode, false);
						}
					}
				}

				// A split piece with blank text gets no entry, whereas a non-split marker above is
				// stored even when its text is blank.
				if (StringUtils.isNotBlank(translatedText)) {
					MIFMarker mifMarker = new MIFMarker();
					mifMarker.setUniqueId(uniqueId);
					mifMarker.setMarkerType(markerType);
					mifMarker.setMarkerText(translatedText);
					map.put(uniqueId, mifMarker);
				}
			}
		}
		return map;
	}
}
