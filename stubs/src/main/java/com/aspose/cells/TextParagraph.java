// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.TextAlign;
import org.apache.poi.xssf.usermodel.XSSFTextParagraph;

/** A paragraph of a text box (FontSetting type 1); its alignment is POI's TextAlign ordinal. */
public class TextParagraph extends FontSetting
{
    private final XSSFTextParagraph _paragraph;

    TextParagraph(XSSFTextParagraph paragraph)
    {
        super(0, paragraph.getText().length(), null);
        _paragraph = paragraph;
    }

    @Override
    public int getType()
    {
        return 1;
    }

    public Integer getAlignmentType()
    {
        return _paragraph.getXmlObject().isSetPPr() && _paragraph.getXmlObject().getPPr().isSetAlgn()
                ? _paragraph.getTextAlign().ordinal() : null;
    }

    public void setAlignmentType(Integer alignment)
    {
        _paragraph.setTextAlign(alignment == null ? null : TextAlign.values()[alignment]);
    }
}
