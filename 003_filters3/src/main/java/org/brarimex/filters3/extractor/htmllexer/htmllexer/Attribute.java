package org.brarimex.filters3.extractor.htmllexer.htmllexer;

/**
 * One entry of a tag's attribute list. Besides name=value pairs the list holds the tag name itself
 * (a name without value), the white space between entries (no name, the blanks as value) and, for
 * an empty XML tag, a final "/" entry; written in order they give the tag's source text.
 */
public class Attribute
{
    private String m_name;

    private String m_assignment;

    private String m_value;

    private char m_quote;

    /**
     * @param name the name, or null for white space
     * @param assignment the text from the name to the value ("=" with any blanks around it), or
     *            null when there is no value
     * @param value the value without quotes, or the blanks of a white space entry
     * @param quote the quote around the value, or '\0' when it is unquoted
     */
    public Attribute(String name, String assignment, String value, char quote)
    {
        m_name = name;
        m_assignment = assignment;
        m_value = value;
        m_quote = quote;
    }

    public String getName()
    {
        return m_name;
    }

    public String getAssignment()
    {
        return m_assignment;
    }

    public String getValue()
    {
        return m_value;
    }

    public char getQuote()
    {
        return m_quote;
    }

    /**
     * The entry's source text.
     */
    @Override
    public String toString()
    {
        // A white space entry has no name; its blanks are the value, and a null value writes
        // nothing.
        if (m_name == null)
        {
            return m_value == null ? "" : m_value;
        }
        StringBuilder result = new StringBuilder(m_name);
        // Without an assignment only the name is written, even if a value was given, so a bare
        // attribute such as checked comes out as written.
        if (m_assignment != null)
        {
            result.append(m_assignment);
            // The quote goes on both sides only when set. For example, name "a", assignment " = ",
            // value "x" and quote '"' give a = "x".
            if (m_quote != '\0')
            {
                result.append(m_quote);
            }
            if (m_value != null)
            {
                result.append(m_value);
            }
            if (m_quote != '\0')
            {
                result.append(m_quote);
            }
        }
        return result.toString();
    }
}
