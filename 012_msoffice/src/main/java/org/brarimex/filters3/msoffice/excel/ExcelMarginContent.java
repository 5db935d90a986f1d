/*
 * Holds either header or footer state for one worksheet or one parsed piece of margin text,
 * depending on the constructor used. The first constructor copies whether the page setup uses a
 * different first page or different odd and even pages, and the handled flags then track which of
 * those variants are done. The second constructor wraps a content string and whether it is a
 * command. calculateAndSetMarginContentLengthRestriction uses a list of parsed pieces to shrink
 * the length allowed for text.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Worksheet;

import java.util.List;

public class ExcelMarginContent
{
    final int SECTIONS_COUNT                = 3;
    /**
     * Starting budget whenever no allowed length is set, that is, while it is zero.
     */
    final int CONTENT_TOTAL_MAX_LENGTH      = 255;
    final int USED_SECTION_CHARACTER_COST   = 2;

    private int _allowedLength;
    private boolean _isHeader;
    private boolean _isDifferentFirst;
    private boolean _isFirstHandled;
    private boolean _isDifferentOddEven;
    private boolean _isEvenHandled;
    private boolean _isWholeContentWritten;
    private String _content;
    private boolean _isCommand;

    public ExcelMarginContent(boolean isHeader, Worksheet worksheet)
    {
        _isHeader = isHeader;
        _isDifferentFirst = worksheet.getPageSetup().isHFDiffFirst();
        _isDifferentOddEven = worksheet.getPageSetup().isHFDiffOddEven();
    }

    public ExcelMarginContent(String content, boolean isCommand)
    {
        _content = content;
        _isCommand = isCommand;
    }

    /**
     * Each call subtracts the section cost and the content length of every command piece from the
     * current budget, so command pieces need non-null content. Example: starting from zero with
     * commands of 2 and 3 characters, 255 - 2 - 2 - 3 gives 248, and a second call without a reset
     * takes 7 more, giving 241. No lower bound is applied.
     */
    public void calculateAndSetMarginContentLengthRestriction(List<ExcelMarginContent> parsedMarginContent)
    { 
        int currentValue = (getAllowedLength() == 0)
                ? CONTENT_TOTAL_MAX_LENGTH
                : getAllowedLength();
        currentValue -= USED_SECTION_CHARACTER_COST;
        
        for (ExcelMarginContent marginContentPart : parsedMarginContent)
        {
            if (marginContentPart.isCommand())
            {
                currentValue -= marginContentPart.getContent().length();
            }
        }
        setAllowedLength(currentValue);
    }
    
    /**
     * Setting zero makes the next calculation start again from the full maximum.
     */
    public void resetAllowedLength()
    {
        setAllowedLength(0);
    }
    
    public int getAllowedLength()
    {
        return _allowedLength;
    }    
    
    public boolean isHeader()
    {
        return _isHeader;
    }

    public boolean isDifferentFirst()
    {
        return _isDifferentFirst;
    }

    public boolean isFirstHandled()
    {
        return _isFirstHandled;
    }

    public boolean isDifferentOddEven()
    {
        return _isDifferentOddEven;
    }

    public boolean isEvenHandled()
    {
        return _isEvenHandled;
    }

    public String getContent()
    {
        return _content;
    }

    public boolean isCommand()
    {
        return _isCommand;
    }

    public boolean isWholeContentWritten()
    {
        return _isWholeContentWritten;
    }

    public void setAllowedLength(int allowedLength)
    {
        _allowedLength = allowedLength;
    }

    public void setIsHeader(boolean isHeader)
    {
        _isHeader = isHeader;
    }

    public void setDifferentFirst(boolean differentFirst)
    {
        _isDifferentFirst = differentFirst;
    }

    public void setFirstHandled(boolean firstHandled)
    {
        _isFirstHandled = firstHandled;
    }

    public void setDifferentOddEven(boolean differentOddEven)
    {
        _isDifferentOddEven = differentOddEven;
    }

    public void setEvenHandled(boolean oddHandled)
    {
        _isEvenHandled = oddHandled;
    }

    public void setWholeContentWritten(boolean wholeContentWritten)
    {
        _isWholeContentWritten = wholeContentWritten;
    }
}
