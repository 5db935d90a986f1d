/*
 * Splits a string into direction runs and writes each run as its own PowerPoint portion with a
 * language id and a bidi flag. writeText takes the aligner's current bidi flag as the context
 * direction. In an LTR context it writes the whole text as one run. In an RTL context it scans
 * character by character and flushes a buffer each time the direction changes. writeBidiText
 * chooses the bidi flag and the locale for each run, and writePortion adds, formats, fills and
 * resets the portion. At the end the context bidi flag is restored.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IParagraph;
import com.aspose.slides.IPortion;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;

/**
 * The Class PresentationLanguageHelper is responsible to switch language on RTL & LTR base.
 */
public class PresentationLanguageHelper {

    /**
     * WEAK covers any character that is neither a letter nor a digit, such as spaces and
     * punctuation. Such characters never start a strong run by themselves.
     */
    private static enum CharacterOrientation {
        RTL, LTR, WEAK;
    }

    private static boolean isRTL(char c) {
        // Only these two fixed char ranges count as RTL. Any other letter or digit counts as LTR.
        return (c >= 1488 && c <= 1969) || (c >= 64285 && c <= 65276);
    }

    private static boolean isWeak(char c) {
        return !Character.isDigit(c) && !Character.isLetter(c);
    }

    /**
     * Simple method to write Bidi-processed text.
     *
     * @param portionAligner
     *            - aligner that holds the portion receiving the text
     * @param text
     *            - text that is written to the portion
     * @param direction
     *            - direction of the text
     * @param sourceLocale
     *            - source locale of the original document
     * @param targetLocale
     *            - target locale of the document
     */
    private static void writeBidiText(PortionAligner portionAligner, String text, CharacterOrientation direction,
            Locale sourceLocale, Locale targetLocale) {
        // An empty buffer writes nothing, for example when the first scanned character triggers a
        // flush before anything has been buffered.
        if (StringUtils.isEmpty(text)) {
            return;
        }

        // An LTR run uses the target locale, unless the target is RTL, in which case it keeps the
        // source locale. A null target also falls back to the source locale.
        if (direction == CharacterOrientation.LTR) {
            portionAligner.setBidi(false);

            if (targetLocale != null) {
                if (targetLocale.isRTL()) {
                    writePortion(portionAligner, text, sourceLocale);
                } else {
                    writePortion(portionAligner, text, targetLocale);
                }
            } else {
                writePortion(portionAligner, text, sourceLocale);
            }

        } else if (direction == CharacterOrientation.RTL) {
            portionAligner.setBidi(true);
            // With a null targetLocale the source locale is used, as for LTR runs.
            writePortion(portionAligner, text, targetLocale != null ? targetLocale : sourceLocale);
        }
    }

    private static void writePortion(final PortionAligner portionAligner, final String text, final Locale locale) {
        final IParagraph paragraph = portionAligner.getParagraph();
        final IPortion portion = portionAligner.getPortion();
        // The language id is set before formatting and writing, so the run carries the locale
        // chosen in writeBidiText.
        portion.getPortionFormat().setLanguageId(locale.getCode());

        paragraph.getPortions().add(portion);

        portionAligner.formatPortion(portion);
        portionAligner.writePortionText(portion, text);
        // Resetting after each write keeps consecutive runs from sharing one portion.
        portionAligner.resetPortion();
    }

    /**
     * Writes filed text to portion.
     *
     * @param portionAligner
     *            - aligner that holds the portion receiving the text
     * @param text
     *            - text to write
     * @param sourceLocale
     *            - source locale of the original document
     * @param targetLocale
     *            - target locale of the document
     */
    static void writeText(PortionAligner portionAligner, String text, Locale sourceLocale, Locale targetLocale) {
        int textLen = text.length();
        // The aligner's current bidi flag decides the context direction. writeBidiText changes
        // that flag per run, which is why it is restored at the end.
        CharacterOrientation contextOrientation = portionAligner.isBidi()
                ? CharacterOrientation.RTL : CharacterOrientation.LTR;
        // last is the class of the previous character. currGroupOrientation is the direction of
        // the open strong run and stays the same across weak characters.
        CharacterOrientation last = contextOrientation;
        CharacterOrientation currGroupOrientation = contextOrientation;
        StringBuffer buffer = new StringBuffer();

        if (contextOrientation == CharacterOrientation.RTL) {
            for (int i = 0; i < textLen; i++) {
                char c = text.charAt(i);
                CharacterOrientation dir;

                if (isWeak(c)) {
                    dir = CharacterOrientation.WEAK;
                } else if (isRTL(c)) {
                    dir = CharacterOrientation.RTL;
                } else {
                    dir = CharacterOrientation.LTR;
                }

                if (dir == CharacterOrientation.RTL && last == CharacterOrientation.LTR) {
                    writeBidiText(portionAligner, buffer.toString(), CharacterOrientation.LTR, sourceLocale,
                            targetLocale);
                    buffer = new StringBuffer();
                    buffer.append(c);
                    last = CharacterOrientation.RTL;
                    currGroupOrientation = last;
                } else if (dir == CharacterOrientation.LTR && last == CharacterOrientation.RTL) {
                    writeBidiText(portionAligner, buffer.toString(), CharacterOrientation.RTL, sourceLocale,
                            targetLocale);
                    buffer = new StringBuffer();
                    buffer.append(c);
                    last = CharacterOrientation.LTR;
                    currGroupOrientation = last;
                } else if (dir == last) {
                    buffer.append(c);
                } else if (dir == CharacterOrientation.WEAK) {
                    // A weak character closes the strong run, but currGroupOrientation stays
                    // unchanged, so a later character of the same direction can rejoin that run.
                    writeBidiText(portionAligner, buffer.toString(), last, sourceLocale, targetLocale);
                    buffer = new StringBuffer();
                    buffer.append(c);
                    last = CharacterOrientation.WEAK;

                } else if (dir == CharacterOrientation.RTL) {
                    if (currGroupOrientation == CharacterOrientation.RTL) {
                        buffer.append(c);
                        last = CharacterOrientation.RTL;

                    } else {
                        // For example, with context RTL and text "xy, R" (R being an in-range
                        // char), "xy" is flushed as LTR and ", " starts a weak buffer. At R the
                        // open group is LTR, so ", " is flushed in the context direction (RTL) and
                        // R starts a new RTL group.
                        writeBidiText(portionAligner, buffer.toString(), contextOrientation, sourceLocale,
                                targetLocale);
                        buffer = new StringBuffer();
                        buffer.append(c);
                        last = CharacterOrientation.RTL;
                        currGroupOrientation = CharacterOrientation.RTL;
                    }
                } else if (dir == CharacterOrientation.LTR && last == CharacterOrientation.WEAK) {
                    // This mirrors the RTL branch: weak characters that follow an LTR run stay in
                    // it when LTR resumes, and otherwise they are flushed in the context
                    // direction.
                    if (currGroupOrientation == CharacterOrientation.LTR) {
                        buffer.append(c);
                        last = CharacterOrientation.LTR;
                    } else {
                        writeBidiText(portionAligner, buffer.toString(), contextOrientation, sourceLocale,
                                targetLocale);
                        buffer = new StringBuffer();
                        buffer.append(c);
                        last = CharacterOrientation.LTR;
                        currGroupOrientation = CharacterOrientation.LTR;
                    }
                }
            }

            // Trailing weak characters take the context direction. Otherwise the last strong group
            // is written with its own direction.
            if (last == CharacterOrientation.WEAK) {
                writeBidiText(portionAligner, buffer.toString(), contextOrientation, sourceLocale, targetLocale);
            } else {
                writeBidiText(portionAligner, buffer.toString(), currGroupOrientation, sourceLocale, targetLocale);
            }

        } else {
            writeBidiText(portionAligner, text, contextOrientation, sourceLocale, targetLocale);
        }

        // Restores the bidi flag that writeBidiText changed, so later writes through this aligner
        // see the original context.
        portionAligner.setBidi(contextOrientation == CharacterOrientation.RTL);
    }
}
