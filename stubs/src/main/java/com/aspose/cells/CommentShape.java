// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.List;

import org.apache.poi.ss.usermodel.RichTextString;

/** The note of a cell; its text and formatting runs are those of the POI comment. */
public class CommentShape extends Shape
{
    private final Comment _comment;

    CommentShape(Worksheet worksheet, Comment comment)
    {
        super(worksheet);
        _comment = comment;
    }

    public Comment getComment()
    {
        return _comment;
    }

    @Override
    public String getText()
    {
        RichTextString text = _comment.poi.getString();
        return text == null ? null : text.getString();
    }

    @Override
    public void setText(String text)
    {
        _comment.poi.setString(worksheet.workbook.poi.getCreationHelper().createRichTextString(text));
    }

    @Override
    public List<FontSetting> getCharacters()
    {
        return PoiText.runs(worksheet.workbook, _comment.poi.getString(), worksheet.workbook.poi.getFontAt(0));
    }

    @Override
    public FontSetting characters(int start, int length)
    {
        org.apache.poi.ss.usermodel.Font base = worksheet.workbook.poi.getFontAt(0);
        Font font = PoiText.fontAt(worksheet.workbook, _comment.poi.getString(), start, base);
        font.onChange = f -> {
            RichTextString text = _comment.poi.getString();
            text.applyFont(start, start + length, f.toPoi(worksheet.workbook));
            _comment.poi.setString(text);
        };
        return new FontSetting(start, length, font);
    }
}
