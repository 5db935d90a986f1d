package org.brarimex.filters3.extractor.htmllexer.htmllexer;

import java.util.ArrayList;
import java.util.List;

/**
 * A start or end tag. Its attribute list (see {@link Attribute}) starts with the name entry ("p"
 * for &lt;p&gt;, "/p" for &lt;/p&gt;), so "&lt;" + the entries + "&gt;" is the tag's source text.
 * The pairing fields are set by the extractor for the tags of one run of text.
 */
public class Tag extends Node
{
    private List<Attribute> m_attributes;

    private boolean m_paired;

    private boolean m_isolated;

    /**
     * Stays -1 until setPairing gives the tag an id.
     */
    private int m_partnerId = -1;

    /**
     * @param attributes the entries in source order, the name entry first; an empty list makes a
     *            tag that is not in the source (an end tag the page left out), written as nothing
     */
    public Tag(List<Attribute> attributes)
    {
        m_attributes = attributes;
    }

    /**
     * The name as written, without the "/" of an end tag; "" for a tag not in the source.
     */
    public String getTagName()
    {
        // Checked first because a tag without source has no name entry to read.
        if (m_attributes.isEmpty())
        {
            return "";
        }
        String name = m_attributes.get(0).getName();
        // The end tag "/p" gives "p", so a start tag and its end tag compare equal by name.
        return name.startsWith("/") ? name.substring(1) : name;
    }

    public boolean isEndTag()
    {
        return !m_attributes.isEmpty() && m_attributes.get(0).getName().startsWith("/");
    }

    /**
     * True for a tag closed by "/&gt;", such as &lt;br/&gt;.
     */
    public boolean isEmptyXmlTag()
    {
        int size = m_attributes.size();
        // The size must exceed 1 because the name entry alone is never the "/". For <br />, the
        // entries are "br", " " and "/".
        return (size > 1) && "/".equals(m_attributes.get(size - 1).getName());
    }

    public List<Attribute> getAttributesEx()
    {
        return m_attributes;
    }

    /**
     * The value of the named attribute (any case), or null when the tag has no such attribute or it
     * has no value.
     */
    public String getAttribute(String name)
    {
        // Starts at 1 to skip the name entry. White space entries have a null name, which
        // equalsIgnoreCase never matches. On a duplicate name the first entry wins.
        for (int i = 1; i < m_attributes.size(); i++)
        {
            Attribute attribute = m_attributes.get(i);
            if (name.equalsIgnoreCase(attribute.getName()))
            {
                return attribute.getValue();
            }
        }
        return null;
    }

    public boolean isPaired()
    {
        return m_paired;
    }

    public boolean isIsolated()
    {
        return m_isolated;
    }

    /**
     * The id shared by a start tag and its end tag; -1 when the tag is not paired.
     */
    public int partnerId()
    {
        return m_partnerId;
    }

    /**
     * Sets the pairing: paired with the given partner id, isolated (no partner where one was
     * expected), or neither (a tag that takes no end tag).
     */
    public void setPairing(boolean paired, boolean isolated, int partnerId)
    {
        m_paired = paired;
        m_isolated = isolated;
        m_partnerId = partnerId;
    }

    /**
     * A JSP text span (&lt;jsp:text&gt;) holds template text that is kept as it is.
     */
    public boolean isNontranslatableSpan()
    {
        // The comparison ignores case, so JSP:TEXT counts too. The end tag counts as well, since
        // getTagName drops the "/". The "" of a virtual tag never matches.
        return getTagName().equalsIgnoreCase("jsp:text");
    }

    @Override
    public String toHtml(boolean verbatim)
    {
        // A left-out end tag adds no text to the output.
        if (m_attributes.isEmpty())
        {
            return "";
        }
        StringBuilder result = new StringBuilder("<");
        for (Attribute attribute : m_attributes)
        {
            // Each entry carries its own white space, so the entries are joined with no separator.
            result.append(attribute.toString());
        }
        return result.append('>').toString();
    }

    /**
     * A tag without source: what a page that leaves out an end tag gets.
     */
    public static Tag virtualTag()
    {
        // A fresh list on each call, because the constructor keeps the list it is given.
        return new Tag(new ArrayList<Attribute>());
    }
}
