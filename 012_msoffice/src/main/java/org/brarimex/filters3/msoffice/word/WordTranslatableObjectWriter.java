package org.brarimex.filters3.msoffice.word;

import com.aspose.words.BookmarkEnd;
import com.aspose.words.BookmarkStart;
import com.aspose.words.Border;
import com.aspose.words.FieldEnd;
import com.aspose.words.FieldSeparator;
import com.aspose.words.FieldStart;
import com.aspose.words.Font;
import com.aspose.words.Node;
import com.aspose.words.Run;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.StyleFontInfo;
import org.brarimex.filters3.msoffice.common.SymbolInfo;
import org.brarimex.filters3.msoffice.common.TranslatableContentBuilderHelper;
import org.brarimex.filters3.msoffice.common.XliffUtils;
import org.brarimex.filters3.msoffice.word.placeables.FontBorderInfo;
import org.brarimex.filters3.msoffice.word.placeables.SmartTagPlaceableType;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.FontFormatInfo;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;

public class WordTranslatableObjectWriter extends AbstractWordObjectWriter {
    
    private static final Log _logger = LogFactory.getLog(WordTranslatableObjectWriter.class);
    
    private TranslatableContentBuilderHelper _contentBuilderHelper;
    private Locale _sourceLocale;
    private boolean _insideField = false;
    private Pattern _regex;
    
    private final StringBuffer globalBuffer = new StringBuffer();
    
    public WordTranslatableObjectWriter() {
        initialize();
    }

    @Override
    public TranslatableContentBuilder.TranslatableContent getTranslatableContent() {
        return getContentBuilderHelper().getTranslatableContent();
    }
    
    @Override
    public void reset() {
        initialize();
    }
    
    @Override
    public void setRegex(Pattern regex) {
        _regex = regex;
    }
    
    @Override
    public void setSourceLocale(Locale sourceLocale) {
        _sourceLocale = sourceLocale;
    }
    
    @Override
    public void handleRemainingText() {
        if (!globalBuffer.isEmpty()) {
            writeText(globalBuffer.toString(), true);
            globalBuffer.setLength(0);
        }
    }
    
    @Override
    public void writeObject(WordObject wordObject) throws Exception {
        
        final WordObject.WordObjectType objectType = wordObject.getObjectType();
        final TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();
        
        // Vertical tab (line break) and shift-out characters are kept when cleaning run text.
        final List<Character> allowedCharactersList = Arrays.asList(new Character[] {
            '\u000b', '\u000e' });
        
        switch (objectType) {
          
            case RUN: {
                
                if (_logger.isDebugEnabled()) {
                    _logger.debug(Messages.getString("WordTranslatableObjectWriter.0")); //$NON-NLS-1$
                }
                Run run = wordObject.getRun();
                
                String runText = run.getText();
                String cleanRunText = XliffUtils.removeInvalidCharacters(
                        runText, allowedCharactersList);
                
                boolean fontChanged = false;
                
                if (StringUtils.isNotEmpty(cleanRunText)) {
                    // Handle the font placeables.
                    fontChanged = handleFontPlaceables(run.getFont());
                }

                // Handle the actual text of the run.
                handleText(runText, fontChanged);
            }
            break;
            
            case STRUCTURED_DOCUMENT_TAG: {
                
                int position = wordObject.getPositionInfo().getPosition();
                handleRemainingText();
                contentBuilderHelper.addStructuredDocumentTag(position);
            }
            break;
            
            case STRUCTURED_DOCUMENT_TAG_START: {
                
                int position = wordObject.getPositionInfo().getPosition();
                handleRemainingText();
                contentBuilderHelper.addStructuredDocumentTagStart(position);
            }
            break;
            
            case STRUCTURED_DOCUMENT_TAG_TITLE: {
                
                int position = wordObject.getPositionInfo().getPosition();
                handleRemainingText();
                contentBuilderHelper.addStructuredDocumentTagTitle(position);
                /*
                 * Special care must be taken here. It is possible for the
                 * structured document tags title to contain translatable
                 * elements. Because of this we must call the handleText
                 * method in order to allow for any regular expressions that may
                 * need to find a match in the title.
                 */
                handleText(wordObject.getSdt().getTitle(), false);
            }
            break;
            
            case STRUCTURED_DOCUMENT_TAG_END: {
                
                int position = wordObject.getPositionInfo().getPosition();
                handleRemainingText();
                contentBuilderHelper.addStructuredDocumentTagEnd(position);
            }          
            break;
            
            case SDT_ITEM: {

                StructuredDocumentTagItemInfo itemInfo = wordObject.getSdtItemInfo();
                handleRemainingText();
                contentBuilderHelper.addStructuredDocumentTagItem(itemInfo);
                /*
                 * Special care must be taken here. It is possible for the
                 * structured document tags item's content to contain
                 * translatable elements. Because of this we must call the handleText
                 * method in order to allow for any regular expressions that may
                 * need to find a match in the content.
                 */
                handleText(wordObject.getSdtItem().getValue(), false);
            }
            break;
            
            case SDT_PRESELECTED_ITEM_START: {
                handleRemainingText();
                contentBuilderHelper.addSdtPreselectedItemStart(wordObject.getPositionInfo());
            }
            break;
            
            case SDT_PRESELECTED_ITEM_END: {
                handleRemainingText();
                contentBuilderHelper.addSdtPreselectedItemEnd(wordObject.getPositionInfo());
            }
            break;
            
            case COMMENT_RANGE_START: {
                
                int position = wordObject.getPositionInfo().getPosition();
                contentBuilderHelper.handleCommentRangeStartPlaceable(position);
            }
            break;
            
            case COMMENT_RANGE_END: {
                
                int position = wordObject.getPositionInfo().getPosition();
                contentBuilderHelper.handleCommentRangeEndPlaceable(position);
            }
            break;
            
            case FIELD_START: {

                XliffFieldInfo fieldInfo = wordObject.getXliffFieldInfo();
                
                // Mark this document walker as one that is inside a field.
                setInsideField(true);
                
                /*
                 * Handle any style formatting that was added before the field
                 * start.
                 */
                StyleFontInfo incomingStyleFontInfo = createStyleFontInfo(((FieldStart)wordObject
                        .getFieldStart().get(0)).getFont());
                contentBuilderHelper.handleStylePlaceables(incomingStyleFontInfo);
                
                // write any remaining text
                handleRemainingText();
                
                contentBuilderHelper.addFieldPlaceable(fieldInfo);
            }
            break;
            
            case FIELD_SEPARATOR: {
                
                /*
                 * Get the XliffFieldInfo from the wordObject. This same object
                 * will be placed before and after the field separator.
                 */
                XliffFieldInfo fieldInfo = wordObject.getXliffFieldInfo();
                
                /*
                 * Handle any style formatting that was added before the field
                 * separator.
                 */
                List<Node> fieldSeparatorList = wordObject.getFieldSeparator();
                StyleFontInfo incomingStyleFontInfo = createStyleFontInfo(((FieldSeparator)fieldSeparatorList
                        .get(fieldSeparatorList.size() - 1)).getFont());
                contentBuilderHelper.handleStylePlaceables(incomingStyleFontInfo);

                // write any remaining text
                handleRemainingText();
                
                // write the closing field placeable.
                contentBuilderHelper.addFieldPlaceable(fieldInfo);
            }
            break;
            
            case FIELD_END: {

                XliffFieldInfo fieldInfo = wordObject.getXliffFieldInfo();

                // Mark this document walker as NOT inside a field.
                setInsideField(false);

                /* 
                 * Handle any style formatting that was added before the end of
                 * the field. 
                 */
                List<Node> fieldEndList = wordObject.getFieldEnd();
                StyleFontInfo incomingStyleFontInfo = createStyleFontInfo(((FieldEnd)fieldEndList
                        .get(fieldEndList.size() - 1)).getFont());
                contentBuilderHelper.handleStylePlaceables(incomingStyleFontInfo);

                // write any remaining text
                handleRemainingText();
                
                contentBuilderHelper.addFieldPlaceable(fieldInfo);
            }
            break;
            
            case FORM_FIELD_STATUS_BAR: {
                
                int position = wordObject.getPositionInfo().getPosition();
                handleRemainingText();
                contentBuilderHelper.addFormFieldStatusBarPlaceable(position);
                /*
                 * Special care must be taken here. It is possible for the 
                 * Form field status bar text to contain translatable
                 * elements. Because of this we must call the handleText
                 * method in order to allow for any regular expressions that may 
                 * need to find a match in the text.
                 */
                handleText(wordObject.getFormFieldStatusBar(), false);
            }
            break;
            
            case FORM_FIELD_HELP_KEY: {
                
                int position = wordObject.getPositionInfo().getPosition();
                handleRemainingText();
                contentBuilderHelper.addFormFieldHelpKeyPlaceable(position);
                /*
                 * Special care must be taken here. It is possible for the 
                 * Form field help key to contain translatable
                 * elements. Because of this we must call the handleText
                 * method in order to allow for any regular expressions that may 
                 * need to find a match in the text.
                 */
                handleText(wordObject.getFormFieldHelpKey(), false);
            }
            break;
            
            case HYPERLINK_VALUE: {
                
                int position = wordObject.getPositionInfo().getPosition();
                handleRemainingText();
                contentBuilderHelper.addHyperlinkValuePlaceable(position);
                /*
                 * Special care must be taken here. It is possible for the 
                 * Hyperlink value to contain translatable
                 * elements. Because of this we must call the handleText
                 * method in order to allow for any regular expressions that may 
                 * need to find a match in the text.
                 */
                handleText(
                        wordObject.getHyperlinkValue(), 
                        false);
            }
            break;
            
            case SPECIAL_CHAR: {
                
                SpecialCharInfo specialCharInfo = wordObject.getSpecialCharInfo();
                contentBuilderHelper.handleSpecialCharPlaceable(specialCharInfo.getPosition());
            }
            break;

            case FOOTNOTE: {
                PositionInfo positionInfo = wordObject.getPositionInfo();
                contentBuilderHelper.handleFootnotePlaceable(positionInfo.getPosition());
            }
            break;
            
            case ENDNOTE: {
                PositionInfo positionInfo = wordObject.getPositionInfo();
                contentBuilderHelper.handleEndnotePlaceable(positionInfo.getPosition());
            }
            break;

            case TEXT_INPUT: {
                
                char specialChar = wordObject.getControlChar();
                handleRemainingText();
                contentBuilderHelper.addBreakPlaceable(specialChar, true);
            }
            break;
            
            case SYMBOL:
                
                Run symbolRun = wordObject.getRun();

                // create the symbol info from the run.
                SymbolInfo symbolInfo = createSymbolInfo(symbolRun);
                
                /*
                 * Add any styles that were added to the run before adding the 
                 * symbol placeable.
                 */
                StyleFontInfo incomingStyleFontInfo = createStyleFontInfo(symbolRun.getFont());
                contentBuilderHelper.handleStylePlaceables(incomingStyleFontInfo);
                
                handleRemainingText();
                contentBuilderHelper.addSymbolPlaceable(symbolInfo);
                break;
            
            case BOOKMARK_START: 
                BookmarkInfo bookmarkInfo = createBookmarkInfo(wordObject.getBookmarkStart());
                handleRemainingText();
                contentBuilderHelper.addBookmarkStartPlaceable(bookmarkInfo);
                break;
            
            case BOOKMARK_END:
                bookmarkInfo = createBookmarkInfo(wordObject.getBookmarkEnd());
                handleRemainingText();
                contentBuilderHelper.addBookmarkEndPlaceable(bookmarkInfo);
                break;
            
            case REVISION_START: {
                handleRemainingText();
                if (!wordObject.skipPlaceable()) {
                    contentBuilderHelper.addRevisionStartPlaceable(wordObject);
                }
            }
            break;
            
            case REVISION_END: {
                handleRemainingText();
                if (!wordObject.skipPlaceable()) {
                    contentBuilderHelper.addRevisionEndPlaceable(wordObject);
                }
            }
            break;
            
            case SHAPE: {
                PositionInfo positionInfo = wordObject.getPositionInfo();
                /*
                 * Check if the current shape contains alternative text.
                 */
                String shapeAlternativeText = wordObject.getShape().getAlternativeText();
                boolean hasAlternativeText = StringUtils.isNotBlank(shapeAlternativeText);
                /*
                 * If the shape object DOES have alterative text then we need
                 * to ensure that the extractShapeAltText property is in fact 
                 * true. If we do not do this then we might run into situations
                 * where shape alternative text is ignored when the 
                 * extractShapeAltText property has a value of false.
                 * 
                 * Since the extractShapeAltText value is what is used to decide
                 * if we add the shape alternative text to the instructions this
                 * value must be used as well within the addShapePlaceable call.
                 */
                boolean extractShapeAltText = hasAlternativeText ? 
                        wordObject.isExtractShapeAltText() : false;
                        
                handleRemainingText();
                contentBuilderHelper.addShapePlaceable(positionInfo, extractShapeAltText, 
                        wordObject.isRevisionShape());
                if (extractShapeAltText) {
                    /*
                     * Special care must be taken here. It is possible for the 
                     * Shape alternative Text to contain translatable
                     * elements. Because of this we must call the handleText
                     * method in order to allow for any regular expressions that may 
                     * need to find a match in the text.
                     */
                    handleText(shapeAlternativeText, false);
                }
            }
            break;
            
            case SHAPE_END: {
                PositionInfo positionInfo = wordObject.getPositionInfo();
                
                handleRemainingText();
                contentBuilderHelper.addShapeEndPlaceable(positionInfo);
            }
            break;
            
            case SMART_TAG_START: {
                PositionInfo positionInfo = wordObject.getPositionInfo();
                contentBuilderHelper.handleSmartTagPlaceable(positionInfo, 
                        SmartTagPlaceableType.SMART_TAG_START);
            }
            break;
            
            case SMART_TAG_END: {
                contentBuilderHelper.handleSmartTagPlaceable(null, 
                        SmartTagPlaceableType.SMART_TAG_END);
            }
            break;
            
            case HIDDEN_TEXT: {
                
                Run hiddenRun = wordObject.getRun();
                /*
                 * Handle the source text of the run. When dealing with hidden
                 * text we need to write any and all text that is helpful to the 
                 * construction of the TranslatableContent block.
                 */
                String hiddenText = hiddenRun.getText();
                String cleanHiddenText = XliffUtils.removeInvalidCharacters(
                        hiddenText, allowedCharactersList);
                if (StringUtils.isNotEmpty(cleanHiddenText)) {
                    // Handle the font placeables.
                    handleFontPlaceables(hiddenRun.getFont());
                }
                hiddenText = handleComparisonSign(hiddenText);
                contentBuilderHelper.handleHiddenPlaceable(hiddenText);
            }
            break;
            
            case BILINGUAL_STYLE: {
                PositionInfo positionInfo = wordObject.getPositionInfo();
                contentBuilderHelper.handleBilingualStylePlaceable(positionInfo);
            }
            break;

            case EQUATION: {
                /*
                 * Etablissement du PlaceHolder uniquement si on est en dehors d'une structure
                 * de type champ dans le document Word. Si on est à l'intérieur d'une telle 
                 * structure, cela supposerait la destruction de cette dernière.
                 */
                if (isInsideField()) {
                    break;
                }

                PositionInfo positionInfo = wordObject.getPositionInfo();
                
                handleRemainingText();
                contentBuilderHelper.addEquationPlaceable(wordObject.getEquationText(), positionInfo.getPosition());
            }
            break;

            case DOCUMENT_PROPERTY: {
            	contentBuilderHelper.writeText(wordObject.getDocumentProperty().toString(), true);
            }
        }
    }

    private BookmarkInfo createBookmarkInfo(BookmarkEnd bookmarkEnd) {
        return createBookmarkInfo(null, bookmarkEnd);
    }

    private BookmarkInfo createBookmarkInfo(BookmarkStart bookmarkStart) {
        
        return createBookmarkInfo(bookmarkStart, null);
    }

    private BookmarkInfo createBookmarkInfo(BookmarkStart bookmarkStart,
            BookmarkEnd bookmarkEnd) {
        
        BookmarkInfo bookmarkInfo = null;
        if (bookmarkStart != null) {
            bookmarkInfo = new BookmarkInfo(bookmarkStart.getName());
        } else {
            bookmarkInfo = new BookmarkInfo(bookmarkEnd.getName());
        }
        return bookmarkInfo;
    }

    private FontBorderInfo createFontBorderInfo(Font incomingFont)
            throws Exception {
        
        Border incomingFontBorder = incomingFont.getBorder();
        
        Color incomingFontBorderColor = incomingFontBorder.getColor();
        
        return new FontBorderInfo(
                incomingFontBorderColor.getRed(), 
                incomingFontBorderColor.getGreen(),
                incomingFontBorderColor.getBlue(), 
                incomingFontBorderColor.getAlpha(), 
                incomingFontBorder.getDistanceFromText(), 
                incomingFontBorder.getLineWidth(), 
                incomingFontBorder.getLineStyle(), 
                incomingFontBorder.getShadow());
    }
    
    private StyleFontInfo createStyleFontInfo(Font font) {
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
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        return fontInfo;
    }

    private SymbolInfo createSymbolInfo(Run run) {
        
        Font font = run.getFont();
        
        // create the FontFormatInfo for the symbolRun.
        FontFormatInfo fontFormatInfo = WordUtils.createFontFormatInfo(font, getSourceLocale());
        
        // get the symbolRun's font name
        String fontName = null;
        try {
            fontName = font.getName();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        // get the run's character byte array
        byte[] bytes;
        try {
            bytes = run.getText().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        
        // create the SymbolInfo object
        SymbolInfo symbolInfo = new SymbolInfo(fontFormatInfo, fontName, bytes);
        return symbolInfo;
    }

    private TranslatableContentBuilderHelper getContentBuilderHelper() {
        return _contentBuilderHelper;
    }

    private Pattern getRegex() {
        return _regex;
    }
    
    private Locale getSourceLocale() {
        return _sourceLocale;
    }

    /**
     * A workaround since Aspose is replacing the > and < found in hidden text
     * As so: &lt; or &gt; and this is causing errors in the final output. So
     * these characters are just re-replaced with what they originally started
     * out as.
     * 
     * @param text
     */
    private String handleComparisonSign(String text) {
        Matcher matcher = WordUtils.GREATER_THAN_SING_PATTERN.matcher(text);
        text = matcher.replaceAll("&gt");
        matcher = WordUtils.LESS_THAN_SIGN_PATTERN.matcher(text);
        text = matcher.replaceAll("&lt");
        return text;
    }
    
    private boolean handleFontPlaceables(Font incomingFont) throws Exception {
        
        TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();
        
        /*
         * We always assume that encapsulating placeables are not required so
         * we must reset the field inside the TranslatableContentBuilderHelper.
         * 
         * By doing this each time we are able to properly determine when, and
         * if, encapsulating placeables should be used later on. Basically if
         * the text of the run gets w.r.t. a regular expression instruction then
         * this method will set the field to true.
         */
        contentBuilderHelper.setRegexRelatedTextChange(false);

        // check to see if the color of the font and it's highlight color are
        // different.
        FontFormatInfo incomingFontFormatInfo = WordUtils.createFontFormatInfo(incomingFont, getSourceLocale());
        
        // Handle any font formatting placeables.
        contentBuilderHelper.handleFontFormatPlaceables(incomingFontFormatInfo);
        
        // Handle any general styling placeables.
        StyleFontInfo incomingStyleFontInfo = createStyleFontInfo(incomingFont);
        contentBuilderHelper.handleStylePlaceables(incomingStyleFontInfo);
        
        // Handle any border placeables.
        FontBorderInfo incomingFontBorderInfo = createFontBorderInfo(incomingFont);
        contentBuilderHelper.handleFontBorderPlaceables(incomingFontBorderInfo);
        
        boolean changed = contentBuilderHelper.isRegexRelatedTextChange();
        
        /*
         * Returning the value of regexRelatedTextChange will notify whatever 
         * called this method if and when encapsulating placeables should be
         * added. TRUE for should be added, FALSE for should not be added.
         */
        return changed;
    }
    
    private void handleText(String text, boolean hasPlaceables) {
        if (hasPlaceables == false) {
            // Add the incoming text to the global buffer.
            globalBuffer.append(text);
            // Get the regular expression being used
            Pattern pattern = getRegex();
            // If there is no regex pattern defined then skip complex logic and
            // write the text received.
            if (pattern == null) {
                writeText(globalBuffer.toString(), true);
                globalBuffer.setLength(0);
                return;
            }

            // If there IS a regex pattern then create a matcher that will be
            // used to search for any matching instructions within the buffer's
            // content.
            Matcher matcher = pattern.matcher(globalBuffer);
            // Get the TranslatableContentBuilderHelper
            TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();

            StringBuffer buffer = new StringBuffer();
            // Create a variable that will hold the furthest matched index.
            int lastMatchEnd = 0;
            while (matcher.find()) {
                // Append the current replacement to a buffer
                matcher.appendReplacement(buffer, "");
                // write the text that was appended to the buffer.
                writeText(buffer.toString(), true);
                // Reset the buffer so it can be used again and again.
                buffer.setLength(0);
                /*
                 * Now add a placeable to the contentBuilderHelper, see
                 * addWordRegexPlaceable method for more info.
                 */
                contentBuilderHelper.addWordRegexPlaceable(matcher.group());
                /*
                 * Set the furtherMatchedIndex equal to the end index of the
                 * matching regular expression so we can delete it's appended
                 * content at the end of the while loop.
                 */
                lastMatchEnd = matcher.end();
            }
            // append any remaining text to the buffer.
            matcher.appendTail(buffer);
            
            if(lastMatchEnd > 0) {
                // Now delete the matched index Range from the globalBuffer
                globalBuffer.delete(0, lastMatchEnd);
            }
        }
        /*
         * If the incoming text contains some placeables that have been 
         * generated by a change in style/formatting. 
         */
        else {
            /*
             * First, clear the buffer.
             */
            writeText(globalBuffer.toString(), false);
            globalBuffer.setLength(0);

            // Get the regular expression being used
            Pattern pattern = getRegex();
            // If there is no regex pattern defined then skip complex logic and
            // write the text received.
            if (pattern == null) {
                writeText(text, hasPlaceables);
                return;
            }
            
            // If there IS a regex pattern then create a matcher that will be
            // used to search for any matching instructions within the received 
            // text.
            Matcher matcher = pattern.matcher(text);
            // Get the TranslatableContentBuilderHelper
            TranslatableContentBuilderHelper contentBuilderHelper = 
                    getContentBuilderHelper();
            
            StringBuffer buffer = new StringBuffer();
            while (matcher.find()) {
                // Append the current replacement to a buffer
                matcher.appendReplacement(buffer, "");
                // write the text that was appended to the buffer.
                writeText(buffer.toString(), false);
                /*
                 * Now add a placeable to the contentBuilderHelper, see
                 * addWordRegexPlaceable method for more info.
                 */
                contentBuilderHelper.addWordRegexPlaceable(matcher.group());
                // reset the buffer so it can be used again.
                buffer.delete(0, buffer.length());
            }
            // append any remaining text to the buffer.
            matcher.appendTail(buffer);
            writeText(buffer.toString(), hasPlaceables);
        } 
    }

    private void initialize() {
        _contentBuilderHelper = new TranslatableContentBuilderHelper();
    }

    private boolean isInsideField() {
        return _insideField;
    }

    private void setInsideField(boolean insideField) {
        _insideField = insideField;
    }

    private void writeText(String text, boolean hasPlaceable) {
        getContentBuilderHelper().writeText(text, hasPlaceable);
    }
}
