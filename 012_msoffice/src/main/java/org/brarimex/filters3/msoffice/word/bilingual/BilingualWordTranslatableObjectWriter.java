/*
 * Turns one WordObject at a time into translatable content. It switches on the object's type and
 * calls the matching method of a shared TranslatableContentBuilderHelper, which accumulates
 * everything until getTranslatableContent reads it back or emptyTranslatableContent swaps in a
 * fresh helper. Text runs and hidden runs first send their font format and style through
 * handleFontPlaceables, so formatting placeables reach the helper before the text they apply to.
 * Field starts and ends set an index-marker flag that later RUN objects consult, so objects must
 * be written in document order. Checked exceptions from Aspose font getters are rethrown
 * unchecked.
 */
package org.brarimex.filters3.msoffice.word.bilingual;

import com.aspose.words.BookmarkEnd;
import com.aspose.words.BookmarkStart;
import com.aspose.words.Font;
import com.aspose.words.NodeType;
import com.aspose.words.OfficeMath;
import com.aspose.words.Run;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.StyleFontInfo;
import org.brarimex.filters3.msoffice.common.SymbolInfo;
import org.brarimex.filters3.msoffice.common.TranslatableContentBuilderHelper;
import org.brarimex.filters3.msoffice.word.BookmarkInfo;
import org.brarimex.filters3.msoffice.word.PositionInfo;
import org.brarimex.filters3.msoffice.word.SpecialCharInfo;
import org.brarimex.filters3.msoffice.word.StructuredDocumentTagItemInfo;
import org.brarimex.filters3.msoffice.word.WordObject;
import org.brarimex.filters3.msoffice.word.WordUtils;
import org.brarimex.filters3.msoffice.word.XliffFieldInfo;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.FontFormatInfo;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;

public class BilingualWordTranslatableObjectWriter {

    private static final Log _logger = LogFactory.getLog(BilingualWordTranslatableObjectWriter.class);

    /**
     * Replaced rather than cleared by emptyTranslatableContent. Every write in this class fetches
     * it through getContentBuilderHelper, so writes always go to the current instance.
     */
    private TranslatableContentBuilderHelper _contentBuilderHelper;

    /**
     * Passed to WordUtils.createFontFormatInfo for both ordinary runs and symbol runs.
     */
    private Locale _sourceLocale;

    /**
     * Set from each FIELD_START's index-marker flag and cleared by each FIELD_END, so it reflects
     * only the most recent field start or end seen.
     */
    private boolean _isRunInIndexMarker = false;

    public BilingualWordTranslatableObjectWriter(Locale sourceLocale) {

        _contentBuilderHelper = new TranslatableContentBuilderHelper();
        this._sourceLocale = sourceLocale;
    }

    /**
     * Discards the collected content and starts with a fresh content builder.
     */
    public void emptyTranslatableContent() {

        this._contentBuilderHelper = new TranslatableContentBuilderHelper();
    }

    /**
     * @return the translatable content built so far.
     */
    public TranslatableContentBuilder.TranslatableContent getTranslatableContent() {

        return getContentBuilderHelper().getTranslatableContent();
    }

    /**
     * Writes the specified word object into the translatable content.
     * 
     * @param translatableObject
     * @throws Exception
     */
    public void writeTranslatableObject(WordObject translatableObject) throws Exception {

        WordObject.WordObjectType objectType = translatableObject.getObjectType();

        TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();

        // Types without a case, such as the OPENING_TAG, CLOSING_TAG and INNER_TAG objects the
        // collector creates, reach default and write nothing.
        switch (objectType) {
            case RUN:
                if (_logger.isDebugEnabled()) {
                    _logger.debug(org.brarimex.filters3.msoffice.word.Messages.getString("WordTranslatableObjectWriter.0")); //$NON-NLS-1$
                }

                Run run = translatableObject.getRun();

                // Handle font placeables.
                this.handleFontPlaceables(run);

                // If the run is inside an index marker and directly follows the field start,
                // strip the leading XE field code from its text.
                if (isRunInIndexMarker()) {
                    // Only a run directly after the field start holds the field code text; later
                    // runs of the same field keep their text unchanged.
                    int previousNodeType = run.getPreviousSibling().getNodeType();
                    if (previousNodeType == NodeType.FIELD_START) {
                        String runText = run.getText();

                        // The pattern has no regex metacharacters, so it matches the literal
                        // space, XE, space and quote, and only its first occurrence is removed: a
                        // run text of ` XE "Apple"` becomes `Apple"`, keeping the closing quote.
                        runText = runText.replaceFirst(" XE \"", ""); //$NON-NLS-1$//$NON-NLS-2$
                        // Writes the stripped text back into the Aspose run itself, so the
                        // document node changes as well as the content written below.
                        run.setText(runText);
                    }
                }

                // Reads the run again after any stripping, so the helper receives the updated
                // text.
                contentBuilderHelper.writeText(run.getText(), true);
                break;

            case SDT_ITEM:
                StructuredDocumentTagItemInfo itemInfo = translatableObject.getSdtItemInfo();
                // The item info placeable is added before the item's value text.
                contentBuilderHelper.addStructuredDocumentTagItem(itemInfo);
                contentBuilderHelper.writeText(translatableObject.getSdtItem().getValue(), true);
                break;

            // Field handling.
            case FIELD_START:
                XliffFieldInfo fieldInfo = translatableObject.getXliffFieldInfo();
                // Index-marker state begins at this field start; every RUN object until the next
                // FIELD_END uses it.
                setRunInIndexMarker(translatableObject.isIndexMarker());
                contentBuilderHelper.addFieldPlaceable(fieldInfo);
                break;

            case FIELD_SEPARATOR:
                fieldInfo = translatableObject.getXliffFieldInfo();
                contentBuilderHelper.addFieldPlaceable(fieldInfo);
                break;

            case FIELD_END:
                fieldInfo = translatableObject.getXliffFieldInfo();
                // Cleared before the end placeable is added, so runs after this field are treated
                // as outside an index marker.
                setRunInIndexMarker(false);
                contentBuilderHelper.addFieldPlaceable(fieldInfo);
                break;

            // Handles special placeables.
            case SPECIAL_CHAR:
                SpecialCharInfo specialCharInfo = translatableObject.getSpecialCharInfo();
                // Only the position is passed on; the character itself is not written here.
                contentBuilderHelper.handleSpecialCharPlaceable(specialCharInfo.getPosition());
                break;

            case FOOTNOTE:
                PositionInfo positionInfo = translatableObject.getPositionInfo();
                contentBuilderHelper.handleFootnotePlaceable(positionInfo.getPosition());
                break;

            case TEXT_INPUT:
                char specialChar = translatableObject.getControlChar();
                contentBuilderHelper.addBreakPlaceable(specialChar, true);
                break;

            // Handles symbol placeable.
            case SYMBOL:
                Run symbolRun = translatableObject.getRun();

                SymbolInfo symbolInfo = this.createSymbolInfo(symbolRun);
                // Symbol runs skip handleFontPlaceables: only their style placeables are sent, and
                // their font format travels inside SymbolInfo instead.
                StyleFontInfo incomingStyleFontInfo = this.createStyleFontInfo(symbolRun.getFont());

                // Style placeables go in before the symbol placeable, so the symbol is written
                // under the run's current style.
                contentBuilderHelper.handleStylePlaceables(incomingStyleFontInfo);
                contentBuilderHelper.addSymbolPlaceable(symbolInfo);
                break;

            // Handles bookmark placeable
            case BOOKMARK_START:
                BookmarkInfo bookmarkInfo = this.createBookmarkInfo(translatableObject.getBookmarkStart());
                contentBuilderHelper.addBookmarkStartPlaceable(bookmarkInfo);
                break;

            case BOOKMARK_END:
                bookmarkInfo = this.createBookmarkInfo(translatableObject.getBookmarkEnd());
                contentBuilderHelper.addBookmarkEndPlaceable(bookmarkInfo);
                break;

            // Handles Shape
            case SHAPE:
                positionInfo = translatableObject.getPositionInfo();
                contentBuilderHelper.addShapePlaceable(positionInfo, false, false);
                break;

            // handles hidden text
            case HIDDEN_TEXT:
                Run hiddenRun = translatableObject.getRun();
                // The text is read before the font placeables are handled and is then escaped, so
                // hidden text reaches the helper with its comparison signs replaced. Ordinary runs
                // have their text written unchanged.
                String hiddenText = hiddenRun.getText();
                this.handleFontPlaceables(hiddenRun);
                hiddenText = this.handleComparisonSign(hiddenText);
                contentBuilderHelper.handleHiddenPlaceable(hiddenText);
                break;

            case BILINGUAL_STYLE:
                positionInfo = translatableObject.getPositionInfo();
                contentBuilderHelper.handleBilingualStylePlaceable(positionInfo);
                break;
            case EQUATION:
                OfficeMath officeMath = translatableObject.getOfficeMath();

                PositionInfo position = translatableObject.getPositionInfo();
                // Only the equation's plain text and the object's position are passed; the
                // OfficeMath node itself is not.
                contentBuilderHelper.addEquationPlaceable(officeMath.getText(), position.getPosition());
                break;
            default:
                break;
        }
    }

    /**
     * @param bookmarkEnd
     * @return the bookmark info for the specified bookmark end.
     */
    private BookmarkInfo createBookmarkInfo(BookmarkEnd bookmarkEnd) {

        // Passes null for the start so that the two-argument overload takes the name from the end.
        return this.createBookmarkInfo(null, bookmarkEnd);
    }

    /**
     * @param bookmarkStart
     * @return the bookmark info for the specified bookmark start.
     */
    private BookmarkInfo createBookmarkInfo(BookmarkStart bookmarkStart) {

        // Passes null for the end; each one-argument overload supplies exactly one of the two
        // nodes.
        return this.createBookmarkInfo(bookmarkStart, null);
    }

    /**
     * Creates the bookmark info from the bookmark start if given, otherwise from the bookmark end.
     * 
     * @param bookmarkStart
     * @param bookmarkEnd
     * @return the bookmark info.
     */
    private BookmarkInfo createBookmarkInfo(BookmarkStart bookmarkStart,
                                            BookmarkEnd bookmarkEnd) {

        BookmarkInfo bookmarkInfo = null;

        // The start is used when both are given. Only the bookmark name is copied into the info.
        if (bookmarkStart != null) {
            bookmarkInfo = new BookmarkInfo(bookmarkStart.getName());
        } else {
            bookmarkInfo = new BookmarkInfo(bookmarkEnd.getName());
        }

        return bookmarkInfo;
    }

    /**
     * @param font
     * @return the style info of the specified font.
     */
    private StyleFontInfo createStyleFontInfo(Font font) {

        // Copies the font's effect flags one to one, plus the underline type. Font name and size
        // are not part of it.
        StyleFontInfo fontInfo = new StyleFontInfo();
        try {
            fontInfo.setAllCaps(font.getAllCaps());
            fontInfo.setBold(font.getBold());
            fontInfo.setDoubleStrikeThrough(font.getDoubleStrikeThrough());
            fontInfo.setEmboss(font.getEmboss());
            fontInfo.setEngrave(font.getEngrave());
            fontInfo.setItalic(font.getItalic());
            fontInfo.setOutline(font.getOutline());
            fontInfo.setShadow(font.getShadow());
            fontInfo.setSmallCaps(font.getSmallCaps());
            fontInfo.setStrikeThrough(font.getStrikeThrough());
            fontInfo.setSubscript(font.getSubscript());
            fontInfo.setSuperscript(font.getSuperscript());

            fontInfo.setUnderlineType(font.getUnderline());

            return fontInfo;

        } catch (Exception e) {
            // Font getters can throw checked exceptions; wrapping them lets handleFontPlaceables
            // and createSymbolInfo stay free of a throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * create SymbolInfo for the specified symbol Run object.
     * 
     * @param run
     * @return
     */
    private SymbolInfo createSymbolInfo(Run run) {

        Font font = run.getFont();

        // Built from the same locale as ordinary runs, so a symbol's font format is comparable
        // with the text around it.
        FontFormatInfo fontFormatInfo = WordUtils.createFontFormatInfo(font, this.getSourceLocale());

        String fontName = null;

        try {
            fontName = font.getName();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        byte[] bytes;
        try {
            // UTF-8 is a charset every Java platform must support, so this catch should not run in
            // practice. The byte count depends on the characters: "A" gives one byte and "é" gives
            // two.
            bytes = run.getText().getBytes("UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        SymbolInfo symbolInfo = new SymbolInfo(fontFormatInfo, fontName, bytes);

        return symbolInfo;
    }

    /**
     * Getter for _contentBuilderHelper.
     * 
     * @return Returns the _contentBuilderHelper.
     */
    private TranslatableContentBuilderHelper getContentBuilderHelper() {

        return this._contentBuilderHelper;
    }

    /**
     * Returns the _sourceLocale.
     * 
     * @return the _sourceLocale.
     */
    private Locale getSourceLocale() {

        return _sourceLocale;
    }

    /**
     * Replaces the greater-than and less-than signs in the specified text.
     * 
     * @param text
     * @return the replaced text.
     */
    private String handleComparisonSign(String text) {

        // The greater-than pass runs first, and its output feeds the less-than pass.
        Matcher matcher = WordUtils.GREATER_THAN_SING_PATTERN.matcher(text);
        // Replacements have no trailing semicolon: "a>b" becomes "a&gtb".
        text = matcher.replaceAll("&gt"); //$NON-NLS-1$

        matcher = WordUtils.LESS_THAN_SIGN_PATTERN.matcher(text);
        text = matcher.replaceAll("&lt"); //$NON-NLS-1$

        return text;
    }

    /**
     * Handle the font placeables for a specify translatable text run object.
     * 
     * @param run
     */
    private void handleFontPlaceables(Run run) {

        TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();

        // Font format placeables are handled before style placeables, and both are derived from
        // the same run font.
        FontFormatInfo incomingFontFormatInfo = WordUtils.createFontFormatInfo(run.getFont(), this.getSourceLocale());

        contentBuilderHelper.handleFontFormatPlaceables(incomingFontFormatInfo);

        StyleFontInfo incomingStyleFontInfo = this.createStyleFontInfo(run.getFont());

        contentBuilderHelper.handleStylePlaceables(incomingStyleFontInfo);
    }

    /**
     * Getter for _isRunInIndexMarker.
     * 
     * @return Returns the _isRunInIndexMarker.
     */
    private boolean isRunInIndexMarker() {

        return _isRunInIndexMarker;
    }

    /**
     * Setter for _isRunInIndexMarker.
     * 
     * @param isRunInIndexMarker
     *            The _isRunInIndexMarker to set.
     */
    private void setRunInIndexMarker(boolean isRunInIndexMarker) {

        // Called only from the field cases in writeTranslatableObject.
        this._isRunInIndexMarker = isRunInIndexMarker;
    }
}
