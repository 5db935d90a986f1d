package org.brarimex.filters3.msoffice.word;

import com.aspose.words.DocumentBuilder;
import com.aspose.words.Run;
import com.ibm.icu.text.Bidi;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.codeset.LCID;

/**
 * Writes text runs into a Word document, splitting it by script direction or by Chinese and
 * non-Chinese characters so each run gets suitable font settings.
 */
public class WordLanguageHelper {

    private RevisionAlignHelper _revisionAlignHelper;

    private static enum CharacterOrientation {
        RTL, LTR, WEAK // weak character - neither letter nor digit
    }

    protected class TableRTLLanguagesScope {
        // RTL languages
        private static final String LANGUAGE_ARABIC = "ar"; //$NON-NLS-1$
        private static final String LANGUAGE_HEBREW = "he"; //$NON-NLS-1$
        private static final String LANGUAGE_YIDDISH = "yi"; //$NON-NLS-1$
        private static final String LANGUAGE_KURDISH = "ku"; //$NON-NLS-1$
        private static final String LANGUAGE_FARSI = "fa"; //$NON-NLS-1$
        private static final String LANGUAGE_URDU = "ur"; //$NON-NLS-1$
        private static final String LANGUAGE_PASHTO = "ps"; //$NON-NLS-1$

        public static String[] getTableRTLScope() {
            return new String[] { LANGUAGE_ARABIC, // Arabic
                                  LANGUAGE_HEBREW,
                                  LANGUAGE_YIDDISH,
                                  LANGUAGE_KURDISH,
                                  LANGUAGE_FARSI,
                                  LANGUAGE_URDU,
                                  LANGUAGE_PASHTO,};
        }
    }

    public void writeText(DocumentBuilder documentBuilder, String text) throws Exception {
        // Chinese locales split by far-east characters instead of by direction.
        if (LCID.isChinese(documentBuilder.getFont().getLocaleId())) {
            writeChineseText(documentBuilder, text);
        } else {
            writeBidiText(documentBuilder, text);
        }
    }

    private boolean isFarEastChar(char ch) {
        return ch >= 0x4E00 && ch <= 0x9FFF || ch == 0x201C // left double quotation mark
               || ch == 0x201D; // right double quotation mark
    }

    private boolean isRTL(char c) {
        // Covers Hebrew through Thaana and the presentation-form blocks from 0xFB1D to 0xFEFC;
        // other RTL characters count as LTR here.
        return c >= 0x5D0 && c <= 0x7B1 || c >= 0xFB1D && c <= 0xFEFC;
    }

    private boolean isWeak(char c) {
        // Spaces, punctuation and symbols count as weak and take the direction of surrounding
        // groups.
        return !Character.isDigit(c) && !Character.isLetter(c);
    }

    private void writeBidiText(DocumentBuilder documentBuilder, String text) throws Exception {
        int textLen = text.length();
        // get context text orientation
        final CharacterOrientation contextOrientation = documentBuilder.getCurrentParagraph().getParagraphFormat()
                .getBidi() ? CharacterOrientation.RTL : CharacterOrientation.LTR;

        CharacterOrientation previousOrientation = contextOrientation;
        CharacterOrientation lastGroupOrientation = contextOrientation;
        StringBuffer buffer = new StringBuffer();

        // Text with no bidirectional content is written as a single LTR run.
        if (Bidi.requiresBidi(text.toCharArray(), 0, textLen)) {
            for (int i = 0; i < textLen; i++) {
                char c = text.charAt(i);
                CharacterOrientation currentOrientation;

                if (isWeak(c)) {
                    currentOrientation = CharacterOrientation.WEAK;
                } else if (isRTL(c)) {
                    currentOrientation = CharacterOrientation.RTL;
                } else {
                    currentOrientation = CharacterOrientation.LTR;
                }
                // if current is rtl and previous is ltr then write ltr group of text, and remember current as rtl
                if (currentOrientation == CharacterOrientation.RTL && previousOrientation == CharacterOrientation.LTR) {
                    writeBidiText(documentBuilder, buffer.toString(), CharacterOrientation.LTR);
                    buffer = new StringBuffer();
                    buffer.append(c);
                    previousOrientation = CharacterOrientation.RTL;
                    lastGroupOrientation = previousOrientation;
                } else
                // if current is ltr and previous is rtl then write rtl group of text, and remember current as ltr
                if (currentOrientation == CharacterOrientation.LTR && previousOrientation == CharacterOrientation.RTL) {
                    writeBidiText(documentBuilder, buffer.toString(), CharacterOrientation.RTL);
                    buffer = new StringBuffer();
                    buffer.append(c);
                    previousOrientation = CharacterOrientation.LTR;
                    lastGroupOrientation = previousOrientation;
                } else
                // if current is equal to previous then just add current char
                if (currentOrientation == previousOrientation) {
                    buffer.append(c);
                } else
                // if current is weak then write text with previous orientation, and remember previous as weak
                if (currentOrientation == CharacterOrientation.WEAK) {
                    // A weak character closes the current group; the weak run that follows is
                    // later attached to the next strong group or to the context direction.
                    writeBidiText(documentBuilder, buffer.toString(), previousOrientation);
                    buffer = new StringBuffer();
                    buffer.append(c);
                    previousOrientation = CharacterOrientation.WEAK;
                } else
                // if current is rtl and previous is weak then continue the rtl group or start a new one
                if (currentOrientation == CharacterOrientation.RTL) {
                    // Example in an LTR paragraph: for text "א ב", the space ends the first RTL
                    // group, and since the last group was RTL the space and the second letter join
                    // one RTL run.
                    if (lastGroupOrientation == CharacterOrientation.RTL) {
                        buffer.append(c);
                        previousOrientation = CharacterOrientation.RTL;
                    } else {
                        // Weak characters between groups of different direction are written in the
                        // paragraph direction.
                        writeBidiText(documentBuilder, buffer.toString(), contextOrientation);
                        buffer = new StringBuffer();
                        buffer.append(c);
                        previousOrientation = CharacterOrientation.RTL;
                        lastGroupOrientation = CharacterOrientation.RTL;
                    }
                } else
                // if current is ltr and previous is weak then continue the ltr group or start a new one
                if (currentOrientation == CharacterOrientation.LTR && previousOrientation == CharacterOrientation.WEAK) {
                    if (lastGroupOrientation == CharacterOrientation.LTR) {
                        buffer.append(c);
                        previousOrientation = CharacterOrientation.LTR;
                    } else {
                        writeBidiText(documentBuilder, buffer.toString(), contextOrientation);
                        buffer = new StringBuffer();
                        buffer.append(c);
                        previousOrientation = CharacterOrientation.LTR;
                        lastGroupOrientation = CharacterOrientation.LTR;
                    }
                }
            }
            // Trailing weak characters take the paragraph direction rather than that of the last
            // group.
            if (previousOrientation == CharacterOrientation.WEAK) {
                writeBidiText(documentBuilder, buffer.toString(), contextOrientation);
            } else {
                writeBidiText(documentBuilder, buffer.toString(), lastGroupOrientation);
            }
        } else {
            // if text does not require bidi then write it as is and set the font to LTR
            writeBidiText(documentBuilder, text, CharacterOrientation.LTR);
        }
    }

    private void writeBidiText(
            DocumentBuilder documentBuilder,
            String text,
            CharacterOrientation orientation) throws Exception {
        // Empty groups are skipped, which happens when the first character switches direction with
        // an empty buffer.
        if (!StringUtils.isEmpty(text)) {
            Run run = new Run(documentBuilder.getDocument());

            if (orientation == CharacterOrientation.LTR) {
                // LTR direction
                documentBuilder.getFont().setBidi(false);
                boolean markerPresent = false;

                // RLM or LRM markers are present in text
                if (text.contains("\u200F") || text.contains("\u200E")) {
                    run.getFont().setBidi(true);
                    markerPresent = true;
                }

                FontAttributes f = new FontAttributes(documentBuilder.getFont(), true);
                f.copyFontAttributesToFont(run.getFont(), !markerPresent);

                run.setText(text);
                documentBuilder.insertNode(run);
                // Each inserted run is registered with the revision helper, when one is set, for
                // later deletion.
                addNotesForReveisionHandle(run);
            } else if (orientation == CharacterOrientation.RTL) {
                // RTL direction
                documentBuilder.getFont().setBidi(true);

                run.getFont().setBidi(true);

                FontAttributes f = new FontAttributes(documentBuilder.getFont(), true);
                f.copyFontAttributesToFont(run.getFont(), true);

                run.setText(text);
                documentBuilder.insertNode(run);
                addNotesForReveisionHandle(run);
            }
        }
    }

    private void addNotesForReveisionHandle(Run run) {
        if (_revisionAlignHelper != null) {
            _revisionAlignHelper.addNodesForDelete(run);
        }
    }

    private void writeChineseText(DocumentBuilder documentBuilder, String text) throws Exception {
        StringBuffer buffer = new StringBuffer();
        int max = text.length();
        int i = 0;

        while (i < max) {
            // Whitespace is grouped with far-east characters, so spaces between Chinese characters
            // stay in the far-east run.
            char ch = text.charAt(i++);
            buffer.append(ch);
            // if character is not Chinese then
            if (!isFarEastChar(ch) && !Character.isWhitespace(ch)) {
                // write text until new chinese text is found
                while (i < max) {
                    ch = text.charAt(i++);
                    if (isFarEastChar(ch) && !Character.isWhitespace(ch)) {
                        // Steps back so the far-east character starts the next group.
                        i--;
                        break;
                    }
                    buffer.append(ch);
                }
                // save font as is
                documentBuilder.pushFont();
                // use new font
                documentBuilder.getFont().setName(documentBuilder.getFont().getName());
                // write text
                writeBidiText(documentBuilder, buffer.toString(), CharacterOrientation.LTR);
                // restore old font
                documentBuilder.popFont();
                // reset text
                buffer.setLength(0);
            } else {
                // write text until non-chinese text is found
                while (i < max) {
                    ch = text.charAt(i++);
                    if (isFarEastChar(ch) || Character.isWhitespace(ch)) {
                        buffer.append(ch);
                        continue;
                    }
                    i--;
                    break;
                }
                // save font as is
                documentBuilder.pushFont();
                // use new font
                documentBuilder.getFont().setName(documentBuilder.getFont().getNameFarEast());
                // write text
                writeBidiText(documentBuilder, buffer.toString(), CharacterOrientation.LTR);
                // restore old font
                documentBuilder.popFont();
                // reset text
                buffer.setLength(0);
            }
        }

    }

    public void setRevisionAlignHelper(RevisionAlignHelper revisionAlignHelper) {
        _revisionAlignHelper = revisionAlignHelper;
    }
}
