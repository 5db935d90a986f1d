/*
 * Extractor variant for jsp that also sets the script language to EC_JAVA before extract() builds
 * its handler.
 */
package org.brarimex.filters3.extractor.htmlplus;

public class JSPExtractor extends Extractor
{
    public JSPExtractor()
    {
        super();
    }

    public
    void setFormat()
    {
        setMainFormat("jsp");
        setXspLanguage(EC_JAVA);
    }

}
