/*
 * Splits a run of translated text into language-tagged portions of a slide paragraph, and groups
 * characters by writing direction when the paragraph context is right-to-left. writeText sorts
 * each character into a direction class and buffers runs of one direction. It then flushes each
 * run through writeBidiText, which picks the locale and sets the aligner's bidi flag. writePortion
 * then takes the aligner's pending portion, formats it, fills it and replaces it. The bidi flag is
 * read as the context at the start of writeText and restored to it at the end.
 */
package org.brarimex.filters3.msoffice.pptx;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.openxml3.presentation.Paragraph;
import org.brarimex.openxml3.presentation.Portion;

public class PresentationLanguageHelper {

    /**
     * Direction class of one character; WEAK marks characters that are neither letters nor digits,
     * which take their direction from the strong groups around them.
     */
    private enum CharacterOrientation {
        RTL,
        LTR,
        WEAK
    }

    public static void writeText(PresentationTranslatableObjectAligner portionAligner, String text,
            Locale sourceLocale, Locale targetLocale) {

        int textLen = text.length();
        CharacterOrientation contextOrientation =
                portionAligner.isBidi() ? CharacterOrientation.RTL : CharacterOrientation.LTR;
        CharacterOrientation previousOrientation = contextOrientation;
        CharacterOrientation lastGroupOrientation = contextOrientation;
        CharacterOrientation currentOrientation;
        StringBuffer buffer = new StringBuffer();

        // Only an RTL context is split. Worked case with L for a left-to-right letter and R for a
        // right-to-left one, text "ab, RR": "ab" is buffered, and the comma flushes it as LTR. ",
        // " stays as a weak run, and the first R flushes ", " with the RTL context because the
        // last group was LTR. "RR" is flushed at the end as RTL, giving three portions.
        if (contextOrientation == CharacterOrientation.RTL) {
            for (int i = 0; i < textLen; i++) {
                char c = text.charAt(i);

                if (isWeak(c)) {
                    currentOrientation = CharacterOrientation.WEAK;
                }
                else if (isRTL(c)) {
                    currentOrientation = CharacterOrientation.RTL;
                }
                else {
                    currentOrientation = CharacterOrientation.LTR;
                }

                if ((currentOrientation == CharacterOrientation.RTL) &&
                        (previousOrientation == CharacterOrientation.LTR)) {
                    PresentationLanguageHelper.writeBidiText(portionAligner, buffer.toString(),
                            CharacterOrientation.LTR, sourceLocale, targetLocale);
                    buffer = new StringBuffer();
                    buffer.append(c);
                    previousOrientation = CharacterOrientation.RTL;
                    lastGroupOrientation = previousOrientation;
                }
                else if ((currentOrientation == CharacterOrientation.LTR) &&
                        (previousOrientation == CharacterOrientation.RTL)) {
                    PresentationLanguageHelper.writeBidiText(portionAligner, buffer.toString(),
                            CharacterOrientation.RTL, sourceLocale, targetLocale);
                    buffer = new StringBuffer();
                    buffer.append(c);
                    previousOrientation = CharacterOrientation.LTR;
                    lastGroupOrientation = previousOrientation;
                }
                else if (currentOrientation == previousOrientation) {
                    buffer.append(c);
                }
                else if (currentOrientation == CharacterOrientation.WEAK) {
                    PresentationLanguageHelper.writeBidiText(portionAligner, buffer.toString(),
                            previousOrientation, sourceLocale, targetLocale);
                    buffer = new StringBuffer();
                    buffer.append(c);
                    previousOrientation = CharacterOrientation.WEAK;
                }
                else if (currentOrientation == CharacterOrientation.RTL) {
                    if (lastGroupOrientation == CharacterOrientation.RTL) {
                        buffer.append(c);
                        previousOrientation = CharacterOrientation.RTL;
                    }
                    else {
                        PresentationLanguageHelper.writeBidiText(portionAligner, buffer.toString(),
                                contextOrientation, sourceLocale, targetLocale);
                        buffer = new StringBuffer();
                        buffer.append(c);
                        previousOrientation = CharacterOrientation.RTL;
                        lastGroupOrientation = CharacterOrientation.RTL;
                    }
                }
                else if ((currentOrientation == CharacterOrientation.LTR) &&
                        (previousOrientation == CharacterOrientation.WEAK)) {
                    if (lastGroupOrientation == CharacterOrientation.LTR) {
                        buffer.append(c);
                        previousOrientation = CharacterOrientation.LTR;
                    }
                    else {
                        PresentationLanguageHelper.writeBidiText(portionAligner, buffer.toString(),
                                contextOrientation, sourceLocale, targetLocale);
                        buffer = new StringBuffer();
                        buffer.append(c);
                        previousOrientation = CharacterOrientation.LTR;
                        lastGroupOrientation = CharacterOrientation.LTR;
                    }
                }
            }

            // Trailing weak characters take the context direction; otherwise the buffer holds a
            // strong group and is written with that group's direction.
            if (previousOrientation == CharacterOrientation.WEAK) {
                PresentationLanguageHelper.writeBidiText(portionAligner, buffer.toString(), contextOrientation,
                        sourceLocale, targetLocale);
            }
            else {
                PresentationLanguageHelper.writeBidiText(portionAligner, buffer.toString(), lastGroupOrientation,
                        sourceLocale, targetLocale);
            }
        }
        else {
            // In an LTR context the whole text becomes one LTR portion.
            PresentationLanguageHelper.writeBidiText(portionAligner, text, contextOrientation, sourceLocale,
                    targetLocale);
        }

        // Each flush set the bidi flag for its own portion, so the context value is put back for
        // the next call.
        portionAligner.setBidi(contextOrientation == CharacterOrientation.RTL);
    }

    /**
     * Strong right-to-left test on two fixed UTF-16 ranges; any other letter or digit counts as
     * LTR.
     */
    private static boolean isRTL(char c) {
        return ((c >= 0x05D0) && (c <= 0x07B1)) || ((c >= 0xFB1D) && (c <= 0xFEFC));
    }

    /**
     * Spaces, punctuation and symbols are weak; digits are not, so they group with LTR text.
     */
    private static boolean isWeak(char c) {
        return !Character.isDigit(c) && !Character.isLetter(c);
    }

    private static void writeBidiText(PresentationTranslatableObjectAligner portionAligner, String text,
            CharacterOrientation orientation, Locale sourceLocale, Locale targetLocale) {

        // Empty groups, such as the empty buffer flushed when the first character already changes
        // direction, produce no portion.
        if (!StringUtils.isEmpty(text)) {
            // check if it's ltr
            if (orientation == CharacterOrientation.LTR) {
                portionAligner.setBidi(false);
                // LTR runs get the target locale only when one is given and it is not RTL;
                // otherwise they keep the source locale, so left-to-right words inside an RTL
                // translation keep the source language.
                if (targetLocale != null) {
                    if (targetLocale.isRTL()) {
                        writePortion(portionAligner, text, sourceLocale);
                    }
                    else {
                        writePortion(portionAligner, text, targetLocale);
                    }
                }
                else {
                    writePortion(portionAligner, text, sourceLocale);
                }
            }
            else if (orientation == CharacterOrientation.RTL) {
                portionAligner.setBidi(true);
                writePortion(portionAligner, text, targetLocale);
            }
        }
    }

    /**
     * The pending portion gets its language and is added to the paragraph, then receives the
     * aligner's current formatting and the text. resetLastPortion afterwards makes the next write
     * start from a new Portion instead of changing the one just added.
     */
    private static void writePortion(PresentationTranslatableObjectAligner portionAligner, String text, Locale locale) {
        Paragraph paragraph = portionAligner.getParagraph();
        Portion lastPortion = portionAligner.getLastPortion();
        lastPortion.setLanguage(locale);
        paragraph.addPortion(lastPortion);
        portionAligner.formatPortion(lastPortion);
        portionAligner.writePortionText(lastPortion, text);
        portionAligner.resetLastPortion();
    }
}
