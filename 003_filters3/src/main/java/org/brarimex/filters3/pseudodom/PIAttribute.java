package org.brarimex.filters3.pseudodom;

/**
 * A pseudo-attribute of a processing instruction, e.g. <code>href="a.css"</code>: the name, the
 * text between name and value (<code>="</code>), the value and the closing quote.
 */
public class PIAttribute
{
    private String name;
    private String prefix;
    private String value;
    private String suffix;

    public PIAttribute(String name, String prefix, String value, String suffix)
    {
        this.name = name;
        this.prefix = prefix;
        this.value = value;
        this.suffix = suffix;
    }
    public String getName()
    {
        return name;
    }
    public String getPrefix()
    {
        return prefix;
    }
    public String getValue()
    {
        return value;
    }
    public String getSuffix()
    {
        return suffix;
    }
    /**
     * The pseudo-attribute as written.
     */
    public String getOriginal()
    {
        // The four parts concatenate to the exact source text, e.g. "href" + "=\"" + "a.css" +
        // "\"" gives href="a.css".
        return name + prefix + value + suffix;
    }
}
