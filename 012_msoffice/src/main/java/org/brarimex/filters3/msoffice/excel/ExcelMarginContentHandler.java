/*
 * Splits an Excel header or footer script into alternating text and command tokens, chooses which
 * header or footer variant to read next, and writes translated sections back into an Aspose.Cells
 * PageSetup. parseContent walks the script one character at a time and emits ExcelMarginContent
 * tokens, so text can be tested with checkWhetherThereIsTranslatableContent while codes stay
 * intact. fetchMarginContent, getMarginContentName and setUpTrackersForNonUniversalMarginContent
 * all read the first and even "handled" flags on the shared ExcelMarginContent, so they must be
 * called in step: fetch and name a variant, then advance the trackers. Translated pieces are
 * appended to the most recently added section in _targetMarginSectionsContent, and
 * alignMarginContent then pushes every section back by its name and trailing position digit.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.PageSetup;
import com.aspose.cells.Picture;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.brarimex.filters3.extraction.ExtractionSupport;

/**
 * Instances are stateful: the tracker flags live in the held ExcelMarginContent, and section
 * content builds up in the two maps across calls.
 */
public class ExcelMarginContentHandler {

    // Excel layer
    public static final char COMMAND_SYMBOL = '&';
    /**
     * Code letters as written after '&'; parseContent also accepts most of them in lowercase and
     * stores them uppercase.
     */
    private final char FILE_PATH = 'Z';
    private final char FILE_NAME = 'F';
    private final char SHEET_NAME = 'A';
    private final char CURRENT_PAGE = 'P'; // may be followed by '+' or '-' and a page offset
    private final char PAGE_COUNT = 'N';
    private final char CURRENT_DATE = 'D';
    private final char CURRENT_TIME = 'T';
    private final char PICTURE = 'G';
    /**
     * A section whose whole content equals this, ignoring case, makes alignMarginContent re-apply
     * the section picture instead of setting text.
     */
    private final String PICTURE_SCRIPT = COMMAND_SYMBOL + "" + PICTURE; // &G
    /**
     * Encloses the font name and style in a &"..." code; the text between the quotes is copied
     * into the command token.
     */
    private final char TEXT_FONT_AND_STYLE_BORDER = '"';
    private final char TEXT_UNDERLINED_SINGLE = 'U';
    private final char TEXT_UNDERLINED_DOUBLE = 'E';
    private final char TEXT_RGB_COLOR = 'K'; // followed by 6- digit hex RGB (hex without '#') value
    private final char TEXT_EFFECT_STRIKETHROUGH = 'S';
    private final char TEXT_EFFECT_SUPERSCRIPT = 'X';
    private final char TEXT_EFFECT_SUBSCRIPT = 'Y';
    /**
     * Bold, italic, outline and shadow codes are stored uppercase whatever case they were written
     * in.
     */
    private final char TEXT_BOLD = 'B';
    private final char TEXT_ITALIC = 'I';
    private final char TEXT_OUTLINE = 'O';
    private final char TEXT_SHADOW = 'H';

    /**
     * After a doubled '&', these letters open a section-merging segment; isSectionMergingCommand
     * accepts them in either case.
     */
    private final char REF_TO_LEFT_SECTION = 'L'; // followed by a code
    private final char REF_TO_CENTER_SECTION = 'C'; // followed by a code
    private final char REF_TO_RIGHT_SECTION = 'R'; // followed by a code

    private final char PLUS = '+';
    private final char MINUS = '-';

    /**
     * Caps a run of digits at three, both for a numeric code after '&' (such as &12) and for the
     * offset after &P+ or &P-.
     */
    private final int MAX_NUM_CHAR_COUNT = 3;

    // Excel layer ends

    private ExcelMarginContent _excelMarginContent;
    /**
     * Section name to parsed token list; in this class it is only reached through its getter and
     * setter.
     */
    private Map<String, List<ExcelMarginContent>> _translatableSections;
    /**
     * Section name to rebuilt target content; the LinkedHashMap keeps insertion order, which
     * getCurrentSectionName relies on to find the section being written and which
     * alignMarginContent follows when applying sections.
     */
    private Map<String, StringBuffer> _targetMarginSectionsContent;
    private ExtractionSupport _extractionSupport;

    /**
     * Both maps start empty; collectMarginContentFromTxlf needs a section key added through
     * getTargetMarginSectionsContent first.
     */
    public ExcelMarginContentHandler(ExcelMarginContent excelMarginContent, ExtractionSupport extractionSupport) {
        _excelMarginContent = excelMarginContent;
        _translatableSections = new LinkedHashMap<String, List<ExcelMarginContent>>();
        _targetMarginSectionsContent = new LinkedHashMap<String, StringBuffer>();
        _extractionSupport = extractionSupport;
    }

    /**
     * Returns tokens in source order. Adjacent text characters share one token, as do adjacent
     * codes: "Page &P of &N" yields text "Page ", command "&P", text " of ", command "&N", while
     * "&B&I" yields the single command "&B&I".
     */
    public List<ExcelMarginContent> parseContent(String marginContent) {
        if (!marginContent.isEmpty()) {
            char[] contentInCharacters = marginContent.toCharArray();
            int contentLength = contentInCharacters.length;
            StringBuffer translatableContent = new StringBuffer();
            StringBuffer commandContent = new StringBuffer();
            List<ExcelMarginContent> parsedContent = new LinkedList<ExcelMarginContent>();
            // True from a '&&' followed by L, C or R until the code after that letter is read;
            // while set, the letter's position is sent to the command branch and the following
            // code is appended without its own '&'.
            boolean inSectionMergingCommand = false;

            for (int i = 0; i < contentInCharacters.length; i++) {
                char currentChar = contentInCharacters[i];

                // ordinary character and not in section merging segment
                if (currentChar != COMMAND_SYMBOL && !inSectionMergingCommand) {
                    // Starting or extending text first closes any pending command token.
                    commandContent = collectContentAndResetBuffer(commandContent, parsedContent, true);
                    translatableContent.append(currentChar);

                    // command symbol or inside a section merging segment
                } else {
                    // Every command branch first closes the pending text token, so text and
                    // command tokens alternate in parsedContent.
                    translatableContent = collectContentAndResetBuffer(translatableContent, parsedContent, false);

                    // A lone '&' as the last character is handled by the else branch at the end.
                    if (hasNextChar(i, contentLength)) {
                        char nextChar = getNextChar(i, contentInCharacters); // possible command code
                        int nextCharPosition = i + 1;

                        // digits as command code (up to three)
                        if (isDigit(nextChar)) {
                            // A digit code is appended as it stands; inside a segment no '&' is
                            // prepended because the stored "&&L" already leads it.
                            appendCommand(commandContent, inSectionMergingCommand, nextChar, new StringBuffer());

                            i += 1;
                            int currentNumCharCount = 1;
                            // i now points at the first digit; the helper reads up to two more and
                            // returns the index of the last digit read, so the loop increment
                            // lands after the number. For "&12x", i ends on '2' and "&12" becomes
                            // one command.
                            i = appendNextCharIfItIsDigitAndIncrementCounter(i, contentInCharacters, commandContent,
                                    contentLength, currentNumCharCount);
                            inSectionMergingCommand = false;

                            // check for command
                        } else {
                            char commandChar;
                            StringBuffer commandSupplement = new StringBuffer();

                            // Lowercase codes are normalised to an uppercase commandChar; cases
                            // that leave commandChar equal to currentChar (the '&' or the segment
                            // letter) are rejected by isKnownCommand below and manage their own
                            // buffers.
                            switch (nextChar) {
                                case CURRENT_PAGE:
                                case 'p':
                                    commandChar = CURRENT_PAGE;
                                    // go to the next position and check for '+' or '-' followed by up to three digits
                                    i += 1;
                                    // The helper returns i unchanged when no sign follows, and
                                    // Math.max keeps i on the P; for "&P+12", i moves to the '2'
                                    // and the supplement is "+12".
                                    i = Math.max(i,
                                            collectPageCommandContent(i, contentLength, contentInCharacters,
                                                    commandSupplement));
                                    break;
                                case TEXT_FONT_AND_STYLE_BORDER:
                                    commandChar = TEXT_FONT_AND_STYLE_BORDER;
                                    // collect rest of the command
                                    collectFontCommandContent(marginContent, nextCharPosition, contentLength, i,
                                            commandSupplement);
                                    // The supplement holds the font text plus its closing quote,
                                    // so this step and one more in setUpContentIteratorCounter
                                    // land on the closing quote: for &"Arial" i moves from 0 to 6
                                    // here, then to 7.
                                    i += commandSupplement.length();
                                    break;
                                case TEXT_RGB_COLOR:
                                case 'k':
                                    // The colour helper returns the index of the last colour
                                    // character taken, or i unchanged when nothing follows the K;
                                    // for "&KFF0000", i becomes 7.
                                    commandChar = TEXT_RGB_COLOR;
                                    // collect rest of the command
                                    i = collectColorCommandContent(marginContent, nextCharPosition, contentLength, i,
                                            commandSupplement);

                                    break;
                                case FILE_NAME:
                                case 'f':
                                    commandChar = FILE_NAME;
                                    break;
                                case FILE_PATH:
                                case 'z':
                                    commandChar = FILE_PATH;
                                    break;
                                case COMMAND_SYMBOL:
                                    commandChar = currentChar;
                                    // Inside a segment the letter is followed by '&': that '&' is
                                    // stored and the segment stays open, so "&&L&B" becomes the
                                    // single command "&&L&B".
                                    if (inSectionMergingCommand) {
                                        commandContent.append(COMMAND_SYMBOL);
                                    } else {
                                        // check for start of another merging section segment
                                        char secondNextChar = hasNextChar(nextCharPosition, contentLength)
                                                ? getNextChar(nextCharPosition, contentInCharacters)
                                                : currentChar;
                                        // A segment opens only when the character after '&&' is L,
                                        // C or R and at least one more character follows it, and
                                        // the letter is stored uppercase. Otherwise '&&' is an
                                        // escaped ampersand and a single '&' goes into the text
                                        // buffer.
                                        if (hasNextChar(nextCharPosition + 1, contentLength)
                                                && isSectionMergingCommand(secondNextChar)) {
                                            inSectionMergingCommand = true;
                                            commandContent.append(COMMAND_SYMBOL).append(COMMAND_SYMBOL)
                                                    .append(String.valueOf(secondNextChar).toUpperCase());
                                        } else {
                                            commandContent = collectContentAndResetBuffer(commandContent, parsedContent,
                                                    true);
                                            translatableContent.append(COMMAND_SYMBOL); // escape sequence
                                        }

                                        // Skips the second '&' in both cases; in a new segment the
                                        // loop then stops on the letter, which the merging flag
                                        // routes back into this branch.
                                        i += 1;
                                    }
                                    break;
                                case PICTURE:
                                case 'g':
                                    commandChar = PICTURE;
                                    break;
                                case SHEET_NAME:
                                case 'a':
                                    commandChar = SHEET_NAME;
                                    break;
                                case CURRENT_TIME:
                                case 't':
                                    commandChar = CURRENT_TIME;
                                    break;
                                case CURRENT_DATE:
                                case 'd':
                                    commandChar = CURRENT_DATE;
                                    break;
                                case PAGE_COUNT:
                                case 'n':
                                    commandChar = PAGE_COUNT;
                                    break;
                                case TEXT_EFFECT_STRIKETHROUGH:
                                case 's':
                                    commandChar = TEXT_EFFECT_STRIKETHROUGH;
                                    break;
                                case TEXT_EFFECT_SUPERSCRIPT:
                                case 'x':
                                    commandChar = TEXT_EFFECT_SUPERSCRIPT;
                                    break;
                                case TEXT_EFFECT_SUBSCRIPT:
                                case 'y':
                                    commandChar = TEXT_EFFECT_SUBSCRIPT;
                                    break;
                                case TEXT_UNDERLINED_SINGLE:
                                case 'u':
                                    commandChar = TEXT_UNDERLINED_SINGLE;
                                    break;
                                case TEXT_UNDERLINED_DOUBLE:
                                case 'e':
                                    commandChar = TEXT_UNDERLINED_DOUBLE;
                                    break;
                                case TEXT_BOLD:
                                case 'b':
                                case TEXT_ITALIC:
                                case 'i':
                                case TEXT_OUTLINE:
                                case 'o':
                                case TEXT_SHADOW:
                                case 'h':
                                    commandChar = Character.toUpperCase(nextChar);
                                    break;
                                default:
                                    // commandChar is never a known code here, so the block after
                                    // the switch does nothing for it. Outside a segment "&Q" ends
                                    // as command "&" followed by text "Q"; inside one, the pending
                                    // "&&L" is emitted by itself.
                                    commandChar = currentChar;
                                    // unknown command: keep the command symbol...
                                    if (!inSectionMergingCommand) {
                                        commandContent.append(COMMAND_SYMBOL);
                                        // ...or end the section merging segment, collect it and reset the buffer
                                    } else {
                                        commandContent = collectContentAndResetBuffer(commandContent, parsedContent,
                                                true);
                                        inSectionMergingCommand = false;
                                    }
                                    break;
                            }

                            // A known code is appended with its supplement, i moves past it and
                            // any open segment closes, so a segment covers exactly one code after
                            // its letter.
                            if (isKnownCommand(commandChar)) {
                                appendCommand(commandContent, inSectionMergingCommand, commandChar, commandSupplement);
                                i = setUpContentIteratorCounter(commandChar, commandContent, i);
                                inSectionMergingCommand = false;
                            }
                        }
                        // encountered sole commands symbol at the end of the content
                    } else {
                        // A trailing lone '&' is kept as a command token of its own.
                        if (!inSectionMergingCommand) {
                            commandContent.append(COMMAND_SYMBOL);
                        } else {
                            commandContent = collectContentAndResetBuffer(commandContent, parsedContent, true);
                            inSectionMergingCommand = false;
                        }
                    }
                }
            }
            // mind that since the cycle is based on ordinary text or a command it is possible that the last part of
            // content will not be collected, hence the following method
            collectLastContentPart(translatableContent, commandContent, parsedContent);
            return parsedContent;
        }

        // Empty input yields null rather than an empty list; a null string throws
        // NullPointerException at isEmpty.
        return null;
    }

    /**
     * Writes each collected section back into pageSetup. The last character of each section name
     * must be one digit giving the position; names starting with firstPageHeader/firstPageFooter
     * or evenHeader/evenFooter select the first-page or even variant, while header versus footer
     * comes from the held margin content, not from the name.
     */
    public void alignMarginContent(PageSetup pageSetup) {
        LinkedList<String> sectionsNames = makeListFromSet(getTargetMarginSectionsContent().keySet());

        for (String sectionName : sectionsNames) {
            boolean isHeader = getMarginContent().isHeader();
            boolean isDifferentFirst = getMarginContent().isDifferentFirst();
            boolean isDifferentOddEven = getMarginContent().isDifferentOddEven();
            boolean isFirst = (sectionName.startsWith("firstPageHeader")
                    || sectionName.startsWith("firstPageFooter")) ? true : false;
            boolean isEven = (sectionName.startsWith("evenHeader")
                    || sectionName.startsWith("evenFooter")) ? true : false;
            int position = Integer.parseInt(getSectionPosition(sectionName));
            String sectionContent = getTargetMarginSectionsContent().get(sectionName).toString();
            // A section consisting only of the picture code keeps its picture: the current image
            // data is read and set again in the same slot, and any failure becomes a
            // RuntimeException carrying a message from Messages.
            if (sectionContent.equalsIgnoreCase(PICTURE_SCRIPT)) {
                try {
                    Picture picture = pageSetup.getPicture(isFirst, isEven, isHeader, position);
                    pageSetup.setPicture(isFirst, isEven, isHeader, position, picture.getData());
                } catch (Exception e) {
                    throw new RuntimeException(Messages.getString("ExcelMarginContentHandler.1")); //$NON-NLS-1$
                }
                continue;
            }
            // alignHeader and alignFooter fall back to the plain variant when the matching flag is
            // off, so a section named "evenHeader0" is written with setHeader when
            // isDifferentOddEven is false.
            if (isHeader) {
                alignHeader(pageSetup, position, sectionContent, isDifferentFirst, isDifferentOddEven, isFirst, isEven);
            } else {
                alignFooter(pageSetup, position, sectionContent, isDifferentFirst, isDifferentOddEven, isFirst, isEven);
            }
        }
    }

    /**
     * Reads the variant that matches the current tracker state, for section index counter. With
     * both different-first and odd/even on, calls separated by
     * setUpTrackersForNonUniversalMarginContent read first page, then even, then the plain (odd)
     * variant; with one flag on, the special variant comes first and the plain one second; with
     * neither, the plain one every time.
     */
    public String fetchMarginContent(PageSetup pageSetup, int counter) {
        ExcelMarginContent excelMarginContent = getMarginContent();
        String marginContent;
        
        if (excelMarginContent.isHeader()) {
            if (excelMarginContent.isDifferentFirst() && excelMarginContent.isDifferentOddEven()) {
                if (!excelMarginContent.isFirstHandled()) {
                    marginContent = pageSetup.getFirstPageHeader(counter);
                } else {
                    marginContent = excelMarginContent.isEvenHandled() 
                                            ? pageSetup.getHeader(counter) 
                                            : pageSetup.getEvenHeader(counter);
                }
            } else if (excelMarginContent.isDifferentFirst()) {
                marginContent = excelMarginContent.isFirstHandled() 
                                        ? pageSetup.getHeader(counter) 
                                        : pageSetup.getFirstPageHeader(counter);
            } else if (excelMarginContent.isDifferentOddEven()) {
                marginContent = excelMarginContent.isEvenHandled() 
                                        ? pageSetup.getHeader(counter) 
                                        : pageSetup.getEvenHeader(counter);
            } else {
                marginContent = pageSetup.getHeader(counter);
            }
        } else {
            if (excelMarginContent.isDifferentFirst() && excelMarginContent.isDifferentOddEven()) {
                if (!excelMarginContent.isFirstHandled()) {
                    marginContent = pageSetup.getFirstPageFooter(counter);
                } else {
                    marginContent = excelMarginContent.isEvenHandled() 
                                            ? pageSetup.getFooter(counter) 
                                            : pageSetup.getEvenFooter(counter);
                }
            } else if (excelMarginContent.isDifferentFirst()) {
                marginContent = excelMarginContent.isFirstHandled() 
                                        ? pageSetup.getFooter(counter) 
                                        : pageSetup.getFirstPageFooter(counter);
            } else if (excelMarginContent.isDifferentOddEven()) {
                marginContent = excelMarginContent.isEvenHandled() 
                                        ? pageSetup.getFooter(counter) 
                                        : pageSetup.getEvenFooter(counter);
            } else {
                marginContent = pageSetup.getFooter(counter);
            }
        }

        return marginContent;
    }

    /**
     * True as soon as one text token is extractable according to ExtractionSupport; command tokens
     * are skipped, and an empty list gives false.
     */
    public boolean checkWhetherThereIsTranslatableContent(List<ExcelMarginContent> parsedMarginContent) {
        boolean isTarget = false;

        for (ExcelMarginContent marginContent : parsedMarginContent) {
            if (!marginContent.isCommand() && (getExtractionSupport().isExtractable(marginContent.getContent()))) {
                isTarget = true;
                break;
            }
        }

        return isTarget;
    }

    /**
     * Names the same variant fetchMarginContent reads for the same tracker state: firstPageHeader,
     * evenHeader, oddHeader or header, and the footer counterparts. The odd name appears only when
     * differentOddEven is set and even has already been handled.
     */
    public String getMarginContentName() {
        ExcelMarginContent excelMarginContent = getMarginContent();
        String name;
        if (excelMarginContent.isHeader()) {
            if (excelMarginContent.isDifferentFirst() && !excelMarginContent.isFirstHandled()) {
                name = "firstPageHeader";
            } else if (excelMarginContent.isDifferentOddEven() && excelMarginContent.isEvenHandled()) {
                name = "oddHeader";
            } else if (excelMarginContent.isDifferentOddEven() && !excelMarginContent.isEvenHandled()) {
                name = "evenHeader";
            } else {
                name = "header";
            }
        } else {
            if (excelMarginContent.isDifferentFirst() && !excelMarginContent.isFirstHandled()) {
                name = "firstPageFooter";
            } else if (excelMarginContent.isDifferentOddEven() && excelMarginContent.isEvenHandled()) {
                name = "oddFooter";
            } else if (excelMarginContent.isDifferentOddEven() && !excelMarginContent.isEvenHandled()) {
                name = "evenFooter";
            } else {
                name = "footer";
            }
        }
        return name;
    }

    /**
     * Advances the trackers after one variant is handled. With both flags: first handled, then
     * even handled, then the whole content is marked written and both flags reset. With one flag:
     * its variant handled, then written and reset. With neither flag nothing changes, so
     * wholeContentWritten is not set here in that case.
     */
    public void setUpTrackersForNonUniversalMarginContent() {
        ExcelMarginContent excelMarginContent = getMarginContent();
        
        if (excelMarginContent.isDifferentFirst() && excelMarginContent.isDifferentOddEven()) {
            if (excelMarginContent.isFirstHandled()) {
                if (excelMarginContent.isEvenHandled()) {
                    excelMarginContent.setWholeContentWritten(true);
                    excelMarginContent.setFirstHandled(false);
                    excelMarginContent.setEvenHandled(false);
                } else {
                    excelMarginContent.setEvenHandled(true);
                }
            } else {
                excelMarginContent.setFirstHandled(true);
            }
        } else if (excelMarginContent.isDifferentFirst()) {
            if (excelMarginContent.isFirstHandled()) {
                excelMarginContent.setWholeContentWritten(true);
                excelMarginContent.setFirstHandled(false);
            } else {
                excelMarginContent.setFirstHandled(true);
            }
        } else if (excelMarginContent.isDifferentOddEven()) {
            if (excelMarginContent.isEvenHandled()) {
                excelMarginContent.setWholeContentWritten(true);
                excelMarginContent.setEvenHandled(false);
            } else {
                excelMarginContent.setEvenHandled(true);
            }
        }
    }

    /**
     * Appends a translated piece to the most recently added section. Text pieces get each '&'
     * doubled so a literal ampersand is not read as a code, and command pieces go in unchanged.
     * The map must already hold at least one section.
     */
    public void collectMarginContentFromTxlf(String collectedContent, boolean isText) {
        collectedContent = isText 
                                ? fixTargetText(collectedContent) 
                                : collectedContent;
        getTargetMarginSectionsContent().get(getCurrentSectionName()).append(collectedContent);
    }

    /**
     * Uses only the last character, so positions are single digits: "header2" gives "2".
     */
    public String getSectionPosition(String sectionName) {
        return String.valueOf(sectionName.charAt(sectionName.length() - 1));
    }

    /**
     * Copies the keys in insertion order and takes the last one; on an empty map, get(-1) throws
     * IndexOutOfBoundsException.
     */
    public String getCurrentSectionName() {
        LinkedList<String> readSectionsList = makeListFromSet(getTargetMarginSectionsContent().keySet());
        return readSectionsList.get(readSectionsList.size() - 1);
    }

    /**
     * Reverses the escape handling in parseContent: "A&B" becomes "A&&B".
     */
    public String fixTargetText(String text) {
        return text.replace(COMMAND_SYMBOL + "", COMMAND_SYMBOL + "" + COMMAND_SYMBOL);
    }

    // support methods
    private char getNextChar(int currentPosition, char[] content) {
        return content[currentPosition + 1];
    }

    /**
     * True when position+1 is a valid index, that is, another character follows position.
     */
    private boolean hasNextChar(int position, int contentLength) {
        if (position + 1 < contentLength) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isDigit(char c) {
        return (c >= '0' && c <= '9');
    }

    /**
     * Reads digits after counter while the digit total, counted from currentNumCharCount, stays
     * within MAX_NUM_CHAR_COUNT, and returns the index of the last digit read, or counter
     * unchanged if none. Started at 0 after a sign it reads up to three digits; started at 1 after
     * a leading digit it reads up to two more.
     */
    private int appendNextCharIfItIsDigitAndIncrementCounter(int counter, char[] contentInCharacters,
            StringBuffer commandBuffer, int contentLength, int currentNumCharCount) {
        if (hasNextChar(counter, contentLength)) {
            char nextChar = getNextChar(counter, contentInCharacters);
            if (isDigit(nextChar)) {
                commandBuffer.append(nextChar);
                counter += 1;
                if (++currentNumCharCount < MAX_NUM_CHAR_COUNT) {
                    counter = appendNextCharIfItIsDigitAndIncrementCounter(counter, contentInCharacters, commandBuffer,
                            contentLength, currentNumCharCount);
                }
            }
        }
        return counter;
    }

    /**
     * Matches L, C or R in either case.
     */
    private boolean isSectionMergingCommand(char c) {
        return (c == REF_TO_LEFT_SECTION || c == Character.toLowerCase(REF_TO_LEFT_SECTION)
                || c == REF_TO_CENTER_SECTION || c == Character.toLowerCase(REF_TO_CENTER_SECTION)
                || c == REF_TO_RIGHT_SECTION || c == Character.toLowerCase(REF_TO_RIGHT_SECTION));
    }

    /**
     * Accepts each code in both cases except the bold, italic, outline and shadow letters, which
     * match only uppercase; parseContent passes either an uppercase code or currentChar, where
     * currentChar means no code was found.
     */
    private boolean isKnownCommand(char c) {
        return (c == TEXT_FONT_AND_STYLE_BORDER

                || c == TEXT_RGB_COLOR || c == Character.toLowerCase(TEXT_RGB_COLOR) 
                || c == CURRENT_PAGE || c == Character.toLowerCase(CURRENT_PAGE) 
                || c == PAGE_COUNT	|| c == Character.toLowerCase(PAGE_COUNT) 
                || c == FILE_PATH || c == Character.toLowerCase(FILE_PATH)
                || c == FILE_NAME || c == Character.toLowerCase(FILE_NAME)
                || c == SHEET_NAME || c == Character.toLowerCase(SHEET_NAME) 
                || c == CURRENT_DATE || c == Character.toLowerCase(CURRENT_DATE)
                || c == CURRENT_TIME || c == Character.toLowerCase(CURRENT_TIME) 
                || c == TEXT_UNDERLINED_SINGLE || c == Character.toLowerCase(TEXT_UNDERLINED_SINGLE)
                || c == TEXT_UNDERLINED_DOUBLE || c == Character.toLowerCase(TEXT_UNDERLINED_DOUBLE)
                || c == TEXT_EFFECT_STRIKETHROUGH || c == Character.toLowerCase(TEXT_EFFECT_STRIKETHROUGH)
                || c == TEXT_EFFECT_SUPERSCRIPT	|| c == Character.toLowerCase(TEXT_EFFECT_SUPERSCRIPT) 
                || c == TEXT_EFFECT_SUBSCRIPT || c == Character.toLowerCase(TEXT_EFFECT_SUBSCRIPT)
                || c == PICTURE || c == Character.toLowerCase(PICTURE)
                || c == TEXT_BOLD || c == TEXT_ITALIC || c == TEXT_OUTLINE || c == TEXT_SHADOW);
    }

    /**
     * Needs at least one character after the opening quote and some quote later in the script; it
     * then takes the text from after the opening quote up to the next quote and adds that quote.
     * For &"Arial,Bold" the supplement is Arial,Bold". With no later quote the supplement stays
     * empty.
     */
    private void collectFontCommandContent(String marginContent, int nextCharPosition, int contentLength, int i,
            StringBuffer commandSupplement) {
        if (hasNextChar(nextCharPosition, contentLength)) {
            int fontStartIndex = i + 2;
            int lastQuotOccurrence = marginContent.lastIndexOf(TEXT_FONT_AND_STYLE_BORDER);
            if (lastQuotOccurrence > nextCharPosition) {
                int fontEndIndex = marginContent.indexOf(TEXT_FONT_AND_STYLE_BORDER, fontStartIndex);
                String fontAndStyle = marginContent.substring(fontStartIndex, fontEndIndex);
                commandSupplement.append(fontAndStyle).append(TEXT_FONT_AND_STYLE_BORDER);
            }
        }
    }

    /**
     * Takes up to six characters after the K, fewer if the script ends first, without checking
     * that they are hex, and returns the index of the last one taken. "&K00FF00x" gives supplement
     * 00FF00 and returns 7; if nothing follows the K, i is returned unchanged.
     */
    private int collectColorCommandContent(String marginContent, int nextCharPosition, int contentLength, int i,
            StringBuffer commandSupplement) {
        if (hasNextChar(nextCharPosition, contentLength)) {
            int rgbValueLength = 6; // 6-digit hex RGB value without '#'
            int rgbStartIndex = i + 2;
            String rgbHexVal;
            int rgbEndIndex;

            if (rgbStartIndex + rgbValueLength < contentLength) {
                rgbEndIndex = rgbStartIndex + rgbValueLength;
            } else {
                rgbEndIndex = contentLength;
            }

            rgbHexVal = marginContent.substring(rgbStartIndex, rgbEndIndex);
            commandSupplement.append(rgbHexVal);

            i = rgbEndIndex - 1;
        }

        return i;
    }

    /**
     * i points at the P; a '+' or '-' right after it is stored, followed by up to three digits,
     * and the return value is the index of the last character read, or i itself when no sign
     * follows.
     */
    private int collectPageCommandContent(int i, int contentLength, char[] contentInCharacters,
            StringBuffer commandSupplement) {
        if (hasNextChar(i, contentLength)) {
            char nextChar = getNextChar(i, contentInCharacters); // possible command code

            if (isPlusOrMinus(nextChar)) {
                commandSupplement.append(nextChar);
                i += 1;
                i = appendNextCharIfItIsDigitAndIncrementCounter(i, contentInCharacters, commandSupplement,
                        contentLength, 0);
            }
        }

        return i;
    }

    /**
     * Moves i past the code character when no helper did so; the K and P helpers already return
     * the final index, so nothing is added for them. Digit codes never reach here.
     */
    private int setUpContentIteratorCounter(char commandChar, StringBuffer commandContent, int i) {
        switch (commandChar) {
            case TEXT_FONT_AND_STYLE_BORDER:
                // The font text was already skipped when it was collected; step past the code
                // character only.
                i += 1;
                break;
            case TEXT_RGB_COLOR:
                break;
            case CURRENT_PAGE:
                break;
            default:
                i += 1;
                break;
        }
        return i;
    }

    private boolean isPlusOrMinus(char c) {
        return (c == PLUS || c == MINUS);
    }

    /**
     * Outside a segment each code gets its own '&'; inside one, the stored '&&' and letter act as
     * its prefix.
     */
    private void appendCommand(StringBuffer commandContent, boolean inSectionMergingCommand, char commandChar,
            StringBuffer commandSupplement) {
        if (!inSectionMergingCommand) {
            commandContent.append(COMMAND_SYMBOL);
        }

        commandContent.append(commandChar).append(commandSupplement.toString());
    }

    /**
     * Flushes whichever buffer still holds content once the loop ends, text before command; if
     * both hold content, a RuntimeException carrying a message from Messages is thrown.
     */
    private void collectLastContentPart(StringBuffer translatableContent, StringBuffer commandContent,
            List<ExcelMarginContent> parsedContent) {
        if (!translatableContent.isEmpty() && !commandContent.isEmpty()) {
            throw new RuntimeException(Messages.getString("ExcelMarginContentHandler.0")); //$NON-NLS-1$
        }
        collectContentAndResetBuffer(translatableContent, parsedContent, false);
        collectContentAndResetBuffer(commandContent, parsedContent, true);
    }

    /**
     * Adds a token only for non-empty content and always returns a fresh buffer, so callers must
     * reassign the result to go on with a cleared buffer.
     */
    private StringBuffer collectContentAndResetBuffer(StringBuffer collectedContent,
            List<ExcelMarginContent> parsedContent, boolean isCommand) {
        if (!collectedContent.isEmpty()) {
            String content = collectedContent.toString();
            parsedContent.add(new ExcelMarginContent(content, isCommand));
        }
        return new StringBuffer();
    }

    private LinkedList<String> makeListFromSet(Set<String> set) {
        return new LinkedList<String>(set);
    }

    /**
     * The first-page slot takes precedence over the even slot; a section that matches no enabled
     * variant goes to the plain header.
     */
    private void alignHeader(PageSetup pageSetup, int position, String sectionContent, boolean isDifferentFirst,
            boolean isDifferentOddEven, boolean isFirst, boolean isEven) {
        if (isDifferentFirst && isFirst) {
            pageSetup.setFirstPageHeader(position, sectionContent);
        } else if (isDifferentOddEven && isEven) {
            pageSetup.setEvenHeader(position, sectionContent);
        } else {
            pageSetup.setHeader(position, sectionContent);
        }
    }

    /**
     * Same choice as alignHeader, applied to footers.
     */
    private void alignFooter(PageSetup pageSetup, int position, String sectionContent, boolean isDifferentFirst,
            boolean isDifferentOddEven, boolean isFirst, boolean isEven) {
        if (isDifferentFirst && isFirst) {
            pageSetup.setFirstPageFooter(position, sectionContent);
        } else if (isDifferentOddEven && isEven) {
            pageSetup.setEvenFooter(position, sectionContent);
        } else {
            pageSetup.setFooter(position, sectionContent);
        }
    }

    // getters
    public ExcelMarginContent getMarginContent() {
        return _excelMarginContent;
    }

    public Map<String, List<ExcelMarginContent>> getTranslatableSections() {
        return _translatableSections;
    }

    public Map<String, StringBuffer> getTargetMarginSectionsContent() {
        // The map is returned live, so callers add section keys here before
        // collectMarginContentFromTxlf appends to them.
        return _targetMarginSectionsContent;
    }

    // setters
    public void setMarginContent(ExcelMarginContent marginContent) {
        // Swapping the margin content also swaps the tracker flags that the fetch, naming and
        // tracker methods read.
        _excelMarginContent = marginContent;
    }

    public void setTranslatableSections(Map<String, List<ExcelMarginContent>> sectionsContent) {
        _translatableSections = sectionsContent;
    }

    public ExtractionSupport getExtractionSupport() {
        return _extractionSupport;
    }
}
