package org.brarimex.filters3.mydom;

/**
 * A namespace: the prefix ("" for the default namespace) and its URI.
 */
public class Namespace
{
    private String prefix;
    private String uri;

    public Namespace(String prefix, String uri)
    {
        // A prefix of "" is the default namespace. The parser passes the declaring attribute's
        // value with its references resolved.
        this.prefix = prefix;
        this.uri = uri;
    }
    public String getPrefix()
    {
        return prefix;
    }
    public String getURI()
    {
        return uri;
    }
}
