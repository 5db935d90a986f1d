/*
 * A Segmentable that reports the LOCALIZABLE kind and writes itself through Segmentable.toTxml,
 * passing the name localizable.
 */
package org.brarimex.filters3.pseudodom;

public class LocalizableElement extends Segmentable implements DocumentElement
{
    public LocalizableElement()
    {
    }
    
    public int elementType()
    {
        return LOCALIZABLE;
    }
    
    public void toTxml(HeaderAttributes attribute, XmlWriter writer)
    {
        super.toTxml(attribute, writer, "localizable");
    }
}
