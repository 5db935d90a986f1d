/*
 * Holds a processing instruction with its target, its data and its exact source text, which asXML
 * returns; getPIAttributes parses the data once and caches the map.
 */
package org.brarimex.filters3.mydom;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.pseudodom.PIAttribute;

/**
 * A processing instruction, kept as its source text. Its data is read as pseudo-attributes in
 * written order; a token without a value maps to null.
 */
public class ProcessingInstruction implements Node
{
    /**
     * Group 1 is the name, group 2 the '=' with its blanks and the opening quote, group 4 the
     * value, and group 5 the closing quote, matched to the opening one by back-reference 3.
     */
    private static final Pattern PSEUDO_ATTRIBUTE =
        Pattern.compile("([^\\s=\"']+)(?:(\\s*=\\s*([\"']))(.*?)(\\3))?", Pattern.DOTALL);

    private Element parent;
    private String target;
    private String data;
    private String original;
    private Map<String, PIAttribute> attributes;

    public ProcessingInstruction(String target, String data, String original)
    {
        this.target = target;
        this.data = data;
        this.original = original;
    }
    public short getNodeType()
    {
        // processing instruction node
        return 10;
    }
    public void setParent(Element node)
    {
        this.parent = node;
    }
    public Element getParent()
    {
        return parent;
    }
    public String getTarget()
    {
        return target;
    }
    public String getData()
    {
        return data;
    }
    public Map<String, PIAttribute> getPIAttributes()
    {
        if (attributes == null)
        {
            attributes = new LinkedHashMap<String, PIAttribute>();
            Matcher matcher = PSEUDO_ATTRIBUTE.matcher(data);
            while (matcher.find())
            {
                // For the data href="a.css" alternate, href maps to a PIAttribute holding value
                // a.css and alternate to null; a repeated name keeps its first position but takes
                // the last value.
                if (matcher.group(2) == null)
                {
                    attributes.put(matcher.group(1), null);
                }
                else
                {
                    attributes.put(matcher.group(1), new PIAttribute(matcher.group(1),
                        matcher.group(2), matcher.group(4), matcher.group(5)));
                }
            }
        }
        return attributes;
    }
    public String asXML()
    {
        return original;
    }
}
