// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDataValidation;

public class Worksheet
{
    final Workbook workbook;
    final Sheet poi;
    private Cells _cells;
    private ValidationCollection _validations;
    private ShapeCollection _shapes;
    private ChartCollection _charts;

    Worksheet(Workbook workbook, Sheet sheet)
    {
        this.workbook = workbook;
        poi = sheet;
    }

    public String getName()
    {
        return poi.getSheetName();
    }

    public void setName(String name)
    {
        workbook.poi.setSheetName(getIndex(), name);
    }

    public int getIndex()
    {
        return workbook.poi.getSheetIndex(poi);
    }

    public boolean isVisible()
    {
        return !workbook.poi.isSheetHidden(getIndex()) && !workbook.poi.isSheetVeryHidden(getIndex());
    }

    public Cells getCells()
    {
        if (_cells == null)
        {
            _cells = new Cells(this);
        }
        return _cells;
    }

    public HyperlinkCollection getHyperlinks()
    {
        return new HyperlinkCollection(this);
    }

    public PageSetup getPageSetup()
    {
        return new PageSetup(poi);
    }

    public Protection getProtection()
    {
        return new Protection(poi);
    }

    public ValidationCollection getValidations()
    {
        if (_validations == null)
        {
            List<Validation> list = new ArrayList<>();
            List<? extends DataValidation> validations = poi.getDataValidations();
            for (int i = 0; i < validations.size(); i++)
            {
                // XSSFSheet lists its validations in the order of the sheet XML
                CTDataValidation ct = poi instanceof XSSFSheet
                        ? ((XSSFSheet) poi).getCTWorksheet().getDataValidations().getDataValidationArray(i) : null;
                list.add(new Validation(validations.get(i), ct));
            }
            _validations = new ValidationCollection(list);
        }
        return _validations;
    }

    public ShapeCollection getShapes()
    {
        if (_shapes == null)
        {
            _shapes = new ShapeCollection(this);
        }
        return _shapes;
    }

    public ChartCollection getCharts()
    {
        if (_charts == null)
        {
            _charts = new ChartCollection(this);
        }
        return _charts;
    }
}
