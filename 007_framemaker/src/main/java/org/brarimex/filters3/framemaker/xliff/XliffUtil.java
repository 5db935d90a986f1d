/*
 * Rebuilds paragraph text for MIF output from XLIFF paragraphs. getSegmentText gathers the target
 * text holders of every segment, or the source holders where a segment has no target. It rejects
 * segments whose source and target placeholder counts differ, using checkMissingPlaceables and
 * getPlaceHolderCount. It then joins the holders either as MIF String statements with placeables
 * between them, or as plain encoded text. getSourceText does the same joining for source text
 * only. Both methods change the paragraph in place before reading it.
 */
package org.brarimex.filters3.framemaker.xliff;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.framemaker.parser.components.MIFEncoder;
import org.brarimex.filters3.framemaker.util.MIFConstants;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.PhantomTagConverter;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;

public class XliffUtil implements MIFConstants {

	/**
	 * Returns "" when the paragraph yields no text holders.
	 */
	public static String getSegmentText(
			XliffParagraph xliffParagraph, Locale targetLocale, MIFEncoder encoder, 
			boolean isUnicode, boolean isParaText) {
		// These calls and unsimplify below change the paragraph passed in, so the caller's
		// paragraph is left in its expanded form.
		xliffParagraph.updateFEWhitespace();
		new PhantomTagConverter().unbreakIsolated(xliffParagraph);
		String translatedText = "";
		List<TextHolder> textHolders = new ArrayList<TextHolder>();
		List<TextHolder> sourceTextHolders = new ArrayList<TextHolder>();
		Pattern pattern = Pattern.compile(".*\\t.*");
		Matcher matcher = null;
		String encodedText = "";

		for (@SuppressWarnings("unchecked")
			 Iterator<XliffSegment> iterator = xliffParagraph.getSegmentsIterator().iterator(); iterator.hasNext();) {
			XliffSegment txlfSegment = iterator.next();

			txlfSegment.unsimplify();
			
			// The check runs on the unsimplified XML. Any segment whose target has a different
			// placeholder count from its source aborts the whole paragraph with a
			// RuntimeException.
			if (checkMissingPlaceables(txlfSegment.getXml()))
			     throw new RuntimeException("Placeholder corrupted for segment " + txlfSegment.getXml());
			
			/*
			 * Since all the segments in a paragraph get merged as one because of phantom Tab/Hyphen or some of the
			 * placeholder texts, we have to add a check to verify if the source string or the place holder is the
			 * first element, so that the subsequent strings can be wrapped with under low MIF syntax: 
			 * 						<String `Example Box> 
			 */
			Iterator<TextHolder> textHolderIterator = null;
    		Iterator<TextHolder> sourceTextHolderIterator = null;
			for (AbstractXliffContent.TextHolderIterator sourceIterator = txlfSegment
					.getSource().getTextHolderIterator(); sourceIterator
					.hasNext();) {
				TextHolder sourceTH = sourceIterator.next();
				sourceTextHolders.add(sourceTH);
			}
			
			// A segment with no target falls back to its source holders, so untranslated segments
			// pass through unchanged.
			if (txlfSegment.getTarget() == null) {
				for (AbstractXliffContent.TextHolderIterator targetIterator = txlfSegment
						.getSource().getTextHolderIterator(); targetIterator
						.hasNext();) {
					textHolders.add(targetIterator.next());
				}
			} else {
				for (AbstractXliffContent.TextHolderIterator targetIterator = txlfSegment
						.getTarget().getTextHolderIterator(); targetIterator
						.hasNext();) {
					textHolders.add(targetIterator.next());
				}
			}
		}
		
		if (textHolders.size() > 0 ) {
			
			boolean sourceStringFirst = false;
			
			// This looks only at the first source holder of the first segment, but it decides how
			// the first target holder is opened.
			if ( sourceTextHolders != null && !sourceTextHolders.isEmpty()
					&& !(sourceTextHolders.get(0) instanceof TypedPlaceable)) {
				sourceStringFirst = true;
			}
			// Concatenate target values to single source segment
			boolean first = true;
			boolean previousString = false;
			for (TextHolder th : textHolders) {
				if (isParaText) {
					// The first holder needs no "<String `" opener when the source starts with text;
					// for example, text "A" followed
					// by a placeholder P gives "A'>" + NL + P + "GlPlaceHolder".
					if (first) {
						if ((th instanceof TypedPlaceable)) {
							if (sourceStringFirst) {
								translatedText += "'>" + NL;
							}
							translatedText += th.getText();
						} else {
							if (!sourceStringFirst) {
								translatedText += "<String `";
							}
							encodedText = encoder.encode(th.getText(), targetLocale, isUnicode);
							previousString = true;
							// The pattern matches each line of the raw text that contains a tab.
							// Each match reapplies a replace of the two-character sequence
							// backslash-t in the encoded text. That replace closes the open
							// String, emits a Char Tab statement and reopens a String, and repeats
							// after the first change nothing.
							matcher = pattern.matcher(th.getText());
							while (matcher.find()) {
								encodedText = encodedText.replace("\\t", "'>"
										+ NL + "<Char Tab>" + NL + "<String "
										+ '`');
							}
							translatedText += encodedText;
						}
						first = false;
					} else {
						// previousString records whether a String statement is still open. A
						// placeable closes it with "'>" first. Example: holders "A", P, "B" with
						// source text first give "A'>" + NL + "PGlPlaceHolder<String `B", if
						// encoding leaves the letters unchanged. The last String is left open.
						if (th instanceof TypedPlaceable) {
							if (previousString) {
								translatedText += "'>" + NL;
								previousString = false;
								translatedText += th.getText() + "GlPlaceHolder";
							} else {
								previousString = false;
								translatedText += th.getText() + "GlPlaceHolder";
							}
						} else {
							if (previousString) {
								encodedText = encoder.encode(th
										.getText(), targetLocale, isUnicode);
								matcher = pattern.matcher(th.getText());
								while (matcher.find()) {
									encodedText = encodedText.replace("\\t",
											"'>" + NL + "<Char Tab>" + NL
													+ "<String " + '`');
								}
								translatedText += encodedText;
							} else {
								translatedText += "<String `";
								encodedText = encoder.encode(th
										.getText(), targetLocale, isUnicode);
								previousString = true;
								matcher = pattern.matcher(th.getText());
								while (matcher.find()) {
									encodedText = encodedText.replace("\\t",
											"'>" + NL + "<Char Tab>" + NL
													+ "<String " + '`');
								}
								translatedText += encodedText;
							}
						}
					}

				} else {
					// Outside paragraph text, placeables are copied as they are and text goes
					// through encode_nonParaText, with no String wrapping or tab splitting.
					if ((th instanceof TypedPlaceable)) {
						translatedText += th.getText();
					} else {
						String text = th.getText();
						text = encoder.encode_nonParaText(text, targetLocale, isUnicode);
						translatedText += text;
					}
				}
			}
		}

		return translatedText;
	}

	/**
	 * Returns false for null input, and also when there is no target element, whatever the source
	 * count. Placeholder counts are summed over every source block and every target block.
	 * Example: a source with two tags and a target with one returns true.
	 */
	public static boolean checkMissingPlaceables(String transUnit) {
		if (transUnit != null) {
			// DOTALL lets a block span lines, and the reluctant quantifier stops each match at the
			// first closing tag.
			String regEx = "<source.*?/source>|<target.*?/target>";
			Pattern segmentPattern = Pattern.compile(regEx, Pattern.UNIX_LINES | Pattern.MULTILINE | Pattern.DOTALL);
			Matcher segmentMatcher = segmentPattern.matcher(transUnit);

			int sourcePlaceHolderCount = 0;
			int targetPlaceHolderCount = 0;
			boolean hasTarget = false;
			while (segmentMatcher.find()) {
				if (segmentMatcher.group().startsWith("<source")) {
					sourcePlaceHolderCount += getPlaceHolderCount(segmentMatcher.group());
				} else {
					hasTarget = true;
					targetPlaceHolderCount += getPlaceHolderCount(segmentMatcher.group());
				}
			}
			if (sourcePlaceHolderCount != targetPlaceHolderCount && hasTarget)
				return true;
		}
		return false;
	}

	/**
	 * Counts non-overlapping matches of the shared tag pattern, so a segment without tags gives 0.
	 */
	public static int getPlaceHolderCount(String segment) {
		int count = 0;
		Matcher plMatcher = MIF_UT_TAGS_PATTERN.matcher(segment);
		while (plMatcher.find()) {
			count ++;
		}
		return count;
	}

	/**
	 * Encodes every source holder of every segment with encode and joins the results. Placeable
	 * text goes through the encoder too, and nothing is wrapped in String statements.
	 */
	public static String getSourceText(XliffParagraph xliffParagraph, Locale sourceLocale, MIFEncoder encoder,
			boolean isUnicode) {
		xliffParagraph.updateFEWhitespace();
		new PhantomTagConverter().unbreakIsolated(xliffParagraph);
		String sourceText = "";
		for (@SuppressWarnings("unchecked")
			 Iterator<XliffSegment> iterator = xliffParagraph.getSegmentsIterator().iterator(); iterator.hasNext();) {
			XliffSegment txlfSegment = iterator.next();
			txlfSegment.unsimplify();
			for (AbstractXliffContent.TextHolderIterator textHolderIterator = txlfSegment.getSource().
					getTextHolderIterator(); textHolderIterator.hasNext();) {
				TextHolder th = textHolderIterator.next();
				sourceText += encoder.encode(th.getText(), sourceLocale, isUnicode);
			}
		}
		return sourceText;
	}
}
