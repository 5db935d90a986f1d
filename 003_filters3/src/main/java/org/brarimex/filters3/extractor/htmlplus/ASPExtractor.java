package org.brarimex.filters3.extractor.htmlplus;

public class ASPExtractor extends Extractor
{
    public ASPExtractor()
    {
        super();
    }

    /**
     * ASP pages hold VBScript by default.
     */
    public
    void setFormat()
    {
        // Names the datatype "asp", which the extractor reports as its main format.
        setMainFormat("asp");
        setXspLanguage(EC_VBSCRIPT);
    }
}
