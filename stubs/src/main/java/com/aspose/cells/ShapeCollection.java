// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFShapeGroup;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFSimpleShape;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFShapeGroup;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFSimpleShape;

/** The cell notes of a sheet (by cell address) followed by its top-level drawing objects. */
public class ShapeCollection
{
    private final List<Shape> _shapes = new ArrayList<>();

    ShapeCollection(Worksheet worksheet)
    {
        Map<CellAddress, ? extends org.apache.poi.ss.usermodel.Comment> comments = new TreeMap<>(
                worksheet.poi.getCellComments());
        for (org.apache.poi.ss.usermodel.Comment comment : comments.values())
        {
            _shapes.add(new CommentShape(worksheet, new Comment(comment)));
        }
        if (worksheet.poi instanceof XSSFSheet)
        {
            XSSFDrawing drawing = ((XSSFSheet) worksheet.poi).getDrawingPatriarch();
            if (drawing != null)
            {
                for (XSSFShape shape : drawing.getShapes())
                {
                    _shapes.add(xssf(worksheet, shape));
                }
            }
        }
        else
        {
            HSSFPatriarch patriarch = ((HSSFSheet) worksheet.poi).getDrawingPatriarch();
            if (patriarch != null)
            {
                for (HSSFShape shape : patriarch.getChildren())
                {
                    if (!(shape instanceof HSSFComment))
                    {
                        _shapes.add(hssf(worksheet, shape));
                    }
                }
            }
        }
    }

    private static Shape xssf(Worksheet worksheet, XSSFShape shape)
    {
        if (shape instanceof XSSFSimpleShape)
        {
            // Every .xlsx simple shape, rectangles and other autoshapes included, becomes a
            // TextBox here, whereas Aspose gives such shapes their own Shape subclasses.
            return new TextBox(worksheet, (XSSFSimpleShape) shape, null);
        }
        if (shape instanceof XSSFShapeGroup)
        {
            List<Shape> children = new ArrayList<>();
            for (XSSFShape child : (XSSFShapeGroup) shape)
            {
                children.add(xssf(worksheet, child));
            }
            return new GroupShape(worksheet, children);
        }
        // Pictures, connectors and chart frames end up as a plain Shape without text, where Aspose
        // returns types such as Picture for them.
        return new Shape(worksheet);
    }

    private static Shape hssf(Worksheet worksheet, HSSFShape shape)
    {
        if (shape instanceof HSSFSimpleShape)
        {
            // POI's HSSFPicture is a kind of HSSFSimpleShape, so in .xls a picture becomes a
            // TextBox here, unlike Aspose, which returns a Picture.
            return new TextBox(worksheet, null, (HSSFSimpleShape) shape);
        }
        if (shape instanceof HSSFShapeGroup)
        {
            List<Shape> children = new ArrayList<>();
            for (HSSFShape child : ((HSSFShapeGroup) shape).getChildren())
            {
                children.add(hssf(worksheet, child));
            }
            return new GroupShape(worksheet, children);
        }
        return new Shape(worksheet);
    }

    public int getCount()
    {
        return _shapes.size();
    }

    public Shape get(int index)
    {
        return _shapes.get(index);
    }
}
