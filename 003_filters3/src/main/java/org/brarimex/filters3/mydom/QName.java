package org.brarimex.filters3.mydom;

/**
 * Name of an element or attribute: the local name, the prefix as written ("" when none) and the
 * namespace the prefix stands for (null when unknown or none).
 */
public class QName
{
    private String name;
    private String prefix;
    private Namespace namespace;

    public QName(String qualifiedName, Namespace namespace)
    {
        // Splits at the first colon: "a:b:c" gives prefix "a" and name "b:c".
        int colon = qualifiedName.indexOf(':');
        this.prefix = colon < 0 ? "" : qualifiedName.substring(0, colon);
        // With no colon, colon is -1 and the whole string is the local name.
        this.name = qualifiedName.substring(colon + 1);
        this.namespace = namespace;
    }
    /**
     * The local name, without prefix.
     */
    public String getName()
    {
        return name;
    }
    public String getPrefix()
    {
        return prefix;
    }
    public String getQualifiedName()
    {
        return prefix.length() == 0 ? name : prefix + ":" + name;
    }
    public Namespace getNamespace()
    {
        return namespace;
    }
    public String toString()
    {
        return getQualifiedName();
    }
}
