/*
 * Extractor variant that reports jhtml as its main format and keeps the default script language.
 */
package org.brarimex.filters3.extractor.htmlplus;

public class JHTMLExtractor extends Extractor
{
    public JHTMLExtractor()
    {
        super();
    }

    public
    void setFormat()
    {
        setMainFormat("jhtml");
    }
}
