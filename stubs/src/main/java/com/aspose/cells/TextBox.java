// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFSimpleShape;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.xssf.usermodel.XSSFSimpleShape;
import org.apache.poi.xssf.usermodel.XSSFTextParagraph;
import org.apache.poi.xssf.usermodel.XSSFTextRun;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextBody;

/**
 * A drawing object with text. In .xlsx the text is read as POI joins it (paragraphs by "\n") and
 * written back paragraph by paragraph, each keeping its paragraph and first-run formatting; the
 * runs of an .xlsx shape are not split by characters(). In .xls the text is a rich text string.
 */
public class TextBox extends Shape
{
    private final XSSFSimpleShape _xssf;
    private final HSSFSimpleShape _hssf;

    TextBox(Worksheet worksheet, XSSFSimpleShape xssf, HSSFSimpleShape hssf)
    {
        super(worksheet);
        _xssf = xssf;
        _hssf = hssf;
    }

    @Override
    public String getText()
    {
        if (_xssf != null)
        {
            return _xssf.getText();
        }
        RichTextString text = _hssf.getString();
        return text == null ? null : text.getString();
    }

    @Override
    public void setText(String text)
    {
        if (_hssf != null)
        {
            _hssf.setString(new HSSFRichTextString(text));
            return;
        }
        CTTextBody body = _xssf.getCTShape().getTxBody();
        if (body == null || body.sizeOfPArray() == 0)
        {
            _xssf.setText(text);
            return;
        }
        PoiText.setParagraphs(body, text);
    }

    @Override
    public Font getFont()
    {
        Font font = super.getFont();
        if (_xssf == null)
        {
            // For .xls the workbook's first font is returned rather than the font of the shape's
            // text, which Aspose reads from the shape.
            return font;
        }
        for (XSSFTextParagraph paragraph : _xssf.getTextParagraphs())
        {
            for (XSSFTextRun run : paragraph.getTextRuns())
            {
                if (run.getFontFamily() != null)
                {
                    font.name = run.getFontFamily();
                }
                font.size = run.getFontSize();
                font.bold = run.isBold();
                font.italic = run.isItalic();
                font.strikeout = run.isStrikethrough();
                font.superscript = run.isSuperscript();
                font.subscript = run.isSubscript();
                java.awt.Color color = run.getFontColor();
                if (color != null)
                {
                    font.color = Color.fromArgb(color.getRed(), color.getGreen(), color.getBlue());
                }
                return font;
            }
        }
        return font;
    }

    @Override
    public List<FontSetting> getCharacters()
    {
        if (_hssf == null)
        {
            // An .xlsx text box yields no formatting runs here, while Aspose lists the runs of its
            // text.
            return new ArrayList<>();
        }
        return PoiText.runs(worksheet.workbook, _hssf.getString(), worksheet.workbook.poi.getFontAt(0));
    }

    @Override
    public FontSetting characters(int start, int length)
    {
        if (_hssf == null)
        {
            return super.characters(start, length);
        }
        Font font = PoiText.fontAt(worksheet.workbook, _hssf.getString(), start, worksheet.workbook.poi.getFontAt(0));
        font.onChange = f -> {
            RichTextString text = _hssf.getString();
            text.applyFont(start, start + length, f.toPoi(worksheet.workbook));
            _hssf.setString(text);
        };
        return new FontSetting(start, length, font);
    }

    /** The paragraphs of an .xlsx text box. */
    @Override
    public FontSettingCollection getTextBody()
    {
        List<FontSetting> paragraphs = new ArrayList<>();
        if (_xssf != null)
        {
            for (XSSFTextParagraph paragraph : _xssf.getTextParagraphs())
            {
                paragraphs.add(new TextParagraph(paragraph));
            }
        }
        return new FontSettingCollection(paragraphs);
    }
}
