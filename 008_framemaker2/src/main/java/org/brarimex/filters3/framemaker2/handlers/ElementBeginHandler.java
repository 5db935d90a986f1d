/*
 * Builds an ElementBegin from an "ElementBegin" block. The block's start creates a fresh object,
 * and simple child elements copy their first attribute value into it. "Attribute" and "ENamespace"
 * open nested records that collect name and values, or prefixes and paths. Those records are
 * attached to the ElementBegin when their end events arrive. The end of "ElementBegin" returns
 * control to the caller.
 */
package org.brarimex.filters3.framemaker2.handlers;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.ElementAttribute;
import org.brarimex.filters3.framemaker2.elements.ElementBegin;
import org.brarimex.filters3.framemaker2.elements.ElementNamespace;
import org.xml.sax.Attributes;

public class ElementBeginHandler
    extends AbstractDefaultHandler
{
    private ElementBegin _elementBegin;
    /**
     * The namespace and attribute records in progress. Each is replaced when its element opens, so
     * child values always go to the most recent one.
     */
    private ElementNamespace _namespace;
    private ElementAttribute _attribute;

    ElementBeginHandler( StructuredFileReader reader, DocumentHandler documentHandler,
                         AbstractDefaultHandler callerHandler )
    {
        super( reader, documentHandler, callerHandler );
    }

    @Override
    public void endElement( String localName, long streamPosition ) throws MifParseException {
        switch( localName )
        {
        case "ElementBegin":
            returnToCallerHandler( localName, streamPosition );
            break;
        // The attribute is attached only when its element closes, after its name and value
        // children have filled it. The next "Attribute" start then creates a separate object.
        case "Attribute":
            ElementBegin elementBegin = getElementBegin();
            elementBegin.addAttribute( getAttribute() );
            break;
        // A block with a second "ENamespace" sets the namespace again with the newer record.
        case "ENamespace":
            getElementBegin().setNamespace( getNamespace() );
            break;
        }
    }

    @Override
    public void startElement( String localName, Attributes atts, long streamPosition )
        throws MifParseException
    {
        // Read before the switch, so in the "ElementBegin" case this is the previous object and
        // goes unused. Child cases need an "ElementBegin" start before them, or they dereference
        // null.
        ElementBegin elementBegin = getElementBegin();

        String attributeValue = atts.getValue( 0 );

        switch( localName )
        {
        case "ElementBegin":
            createElementBegin();
            break;
        case "ElementReferenced":
            elementBegin.setReferenced( attributeValue );
            break;
        case "ETag":
            elementBegin.setTag( attributeValue );
            break;
        case "Collapsed":
            elementBegin.setCollapsed( attributeValue );
            break;
        case "SpecialCase":
            elementBegin.setSpecialCase( attributeValue );
            break;
        case "ENamespace":
            resetNamespace();
            break;
        case "ENamespacePrefix":
            getNamespace().addToPrefixes( attributeValue );
            break;
        case "ENamespacePath":
            getNamespace().addToPaths( attributeValue );
            break;
        case "BannerTextProcessed":
            elementBegin.setBannerTextProcessed( attributeValue );
            break;
        case "AttributeDisplay":
            elementBegin.setAttributeDisplay( attributeValue );
            break;
        case "ElemDir":
            elementBegin.setDirection( attributeValue );
            break;
        // Must come before "AttrName" and "AttrValue", which write into the record created here.
        case "Attribute":
            resetAttribute();
            break;
        case "AttrName":
            getAttribute().setName( attributeValue );
            break;
        // "AttrValue" may repeat, and each value is added to the same current attribute.
        case "AttrValue":
            getAttribute().addValue( attributeValue );
            break;
        case "UserString":
            elementBegin.setUserString( attributeValue );
            break;
        }
    }

    private void createElementBegin()
    {
        _elementBegin = new ElementBegin();
    }

    private ElementAttribute getAttribute()
    {
        return _attribute;
    }

    private ElementNamespace getNamespace()
    {
        return _namespace;
    }

    private void resetAttribute()
    {
        _attribute = new ElementAttribute();
    }

    private void resetNamespace()
    {
        _namespace = new ElementNamespace();
    }

    ElementBegin getElementBegin()
    {
        return _elementBegin;
    }
}
