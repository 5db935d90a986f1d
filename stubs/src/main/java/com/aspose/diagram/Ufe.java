// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

/** The unit and formula of a cell; a unit is kept as the code VisioXml gives its name. */
public class Ufe
{
    int unit;
    String formula;

    public int getUnit()
    {
        return unit;
    }

    public void setF(String formula)
    {
        this.formula = formula;
    }
}
