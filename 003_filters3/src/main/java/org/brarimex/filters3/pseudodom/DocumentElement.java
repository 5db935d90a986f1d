/*
 * Pieces of the pseudo-DOM report one of three kinds and write themselves through toTxml.
 */
package org.brarimex.filters3.pseudodom;

public interface DocumentElement
{
    public final int SKELETON = 1;
    public final int TRANSLATABLE = 2;
    public final int LOCALIZABLE = 3;    
    
    public int elementType();
    public void toTxml(HeaderAttributes attribute, XmlWriter writer);
}
