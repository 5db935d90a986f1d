/*
 * Xerces DOMParser that records the version, encoding and standalone values from the document's
 * XML declaration when xmlDecl is called during parsing. The getters therefore give meaningful
 * values only after a parse. Until a declaration has been seen, the flag is false and the three
 * strings are null.
 */
package org.brarimex.filters3.extractor.xml;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.XNIException;

/**
 * <p>
 * Extension of the Xerces non-validating parser that activates
 * awareness of any "&lt;?xml..?&gt;" declaration.
 */
@Deprecated
class MyDOMParser
    extends DOMParser
{
    private boolean m_haveXMLDecl = false;
    private String m_version = null;
    private String m_encoding = null;
    private String m_standalone = null;

    public MyDOMParser()
    {
    }

    @Override
    public void xmlDecl(String version, String encoding, String standalone,
                        Augmentations augs)
        throws XNIException
    {
        m_haveXMLDecl = true;
        m_version = version;
        m_encoding = encoding;
        m_standalone = standalone;
        // Passing the call on keeps the normal DOM construction for the declaration.
        super.xmlDecl(version, encoding, standalone, augs);
    }


    public boolean getHaveXMLDecl()
    {
        return (m_haveXMLDecl);
    }


    public String getXMLVersion()
    {
        return (m_version);
    }

    public String getEncoding()
    {
        return (m_encoding);
    }

    public String getStandalone()
    {
        return (m_standalone);
    }

}
