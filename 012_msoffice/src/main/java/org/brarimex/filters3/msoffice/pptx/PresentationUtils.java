package org.brarimex.filters3.msoffice.pptx;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.placeables.FontFormatInfo;
import org.brarimex.openxml3.presentation.Paragraph;
import org.brarimex.openxml3.presentation.Portion;
import org.brarimex.openxml3.presentation.Presentation;
import org.brarimex.openxml3.presentation.PresentationVisitor;

/**
 * Static helpers shared by the PPTX reader and writer.
 */
public class PresentationUtils {

	/**
	 * Compared with Portion.getType() to skip slide number fields.
	 */
	public static String PORTION_SLIDE_NUMBER_TYPE = "slidenum"; //$NON-NLS-1$

	/**
	 * Get {@link FontFormatInfo} object encapsulating font format information
	 * retrieved from {@link Portion} object
	 *
	 * @return {@link FontFormatInfo} object
	 */
	public static FontFormatInfo createFontFormatInfo(Portion portion) {
		FontFormatInfo fontFormatInfo = new FontFormatInfo();

		fontFormatInfo.setFontSize(portion.getFontHeight());
		// The font color must not be null, as each channel is read from it without a check.
		fontFormatInfo.setFontRed(portion.getFontColor().getRed());
		fontFormatInfo.setFontGreen(portion.getFontColor().getGreen());
		fontFormatInfo.setFontBlue(portion.getFontColor().getBlue());
		fontFormatInfo.setFontAlpha(portion.getFontColor().getAlpha());
		fontFormatInfo.setFontSize(portion.getFontHeight());
		fontFormatInfo.setFontName(portion.getFontName());

		return fontFormatInfo;
	}

	/**
	 * Get number of paragraphs in the document
	 * 
	 * @param presentation
	 *            {@link Presentation} object
	 * @return number of paragraphs in the document
	 */
	public static int getNumberOfParagraphs(Presentation presentation) {
		// Walks the whole presentation just to count, so each call visits every paragraph again.
		return getParagraphs(presentation).size();
	}

	private static List<Paragraph> getParagraphs(Presentation presentation) {
		final List<Paragraph> paragraphs = new ArrayList<Paragraph>();
		try {
			presentation.accept(new PresentationVisitor() {
				@Override
				public int visitParagraphStart(Paragraph paragraph) throws Exception {
					paragraphs.add(paragraph);
					return super.visitParagraphStart(paragraph);
				}
			}, true);
		} catch (Exception e) {
			// Any checked exception from the visitor is wrapped, so callers need no throws clause.
			throw new RuntimeException("There was a problem while writing txlf document.", e); //$NON-NLS-1$
		}
		return paragraphs;
	}
}
