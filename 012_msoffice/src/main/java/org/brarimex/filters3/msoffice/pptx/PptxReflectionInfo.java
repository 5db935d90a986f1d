/*
 * Holds the XML text carried by a reflection placeable; it is empty until set.
 */
package org.brarimex.filters3.msoffice.pptx;

public class PptxReflectionInfo {
    private String _xmlString = ""; //$NON-NLS-1$

    public String getXmlString() {
        return _xmlString;
    }

    public void setXmlString(String xml) {
        _xmlString = xml;
    }
}
