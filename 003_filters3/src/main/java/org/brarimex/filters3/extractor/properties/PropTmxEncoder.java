package org.brarimex.filters3.extractor.properties;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.common.TagGenerationContext;
import org.brarimex.filters3.pseudodom.PseudoDom;
import org.brarimex.filters3.pseudodom.SubGenerator;
import org.brarimex.filters3.pseudodom.TagGenerator;

/**
 * This class is used to encode special chars in a string as TMX placeholders.
 * e.g. new-lines, spaces, formfeeds, ... This class cannot be used to detect
 * white-characters, but it will simply translate some of them specifically
 * defined into a DOM tree.
 */

public class PropTmxEncoder implements PropConstants
{
    private static final String CHOICE = "choice,";
    private TagGenerationContext m_generator;
    private int m_nErasable;
    private String m_mainFormat;
    private boolean m_useTmxOnLeadingSpaces;

    /**
     * Builds an encoder object from a generator, that will be used to do encodings
     *
     * @param generator the generator used to handle placeholders
     */
    public PropTmxEncoder(String mainFormat, TagGenerationContext generator)
    {
        m_generator = generator;
        m_mainFormat = mainFormat;
        m_nErasable = 0;
        // default behavior is to use TMX
        m_useTmxOnLeadingSpaces = true;
    }

    /**
     * Sets whether leading space characters are converted to TMX
     * placeholders or not.
     *
     * @param flag
     */
    public void enableTmxOnLeadingSpaces(boolean flag)
    {
        m_useTmxOnLeadingSpaces = flag;
    }

    /**
     * Encodes the content of the given string into the specified dom.
     *
     * @param p_str the string to encode
     * @param p_dom the dom structure, as it is to be built
     */
    public void encode(String p_str, PseudoDom p_dom)
    {
        int x = 0;
        int len = 0;

        if (p_str == null)
            return;

        len = p_str.length();

        if (len == 0)
            return;

        char aChar = p_str.charAt(x++);

        // Only the whitespace run at the start of the string counts as leading. The last character
        // is never treated as leading, so an all-whitespace string keeps its final character as
        // non-leading.
        while (x < len && Character.isWhitespace(aChar))
        {
            // Leading whitespace
            makeTmx(aChar, true, p_dom);
            aChar = p_str.charAt(x++);
        }

        // Steps back so the first non-leading character is encoded again by the main loop.
        x--; // go back on other character !

        while (x < len)
        {
            aChar = p_str.charAt(x++);
            makeTmx(aChar, false, p_dom);
        }
    }

    /**
     * Create the TMX string corresponding to the indicated
     * character. The indication of leading may help to choose
     * the proper output (x-space for a leading space for instance)
     *
     * @param p_char the char to encode from to define the TMX tag
     * @param p_bLeads indicates whether this char belongs to the white characters
     *                 starting the string
     * @param p_dom the dom to which the generated placeholder will be added
     */
    public void makeTmx(char p_char, boolean p_bLeads, PseudoDom p_dom)
    {
        String specialChars = "\f\r\n\t";

        // Characters other than \f, \r, \n and \t pass as text. A space is the exception when it
        // is leading and TMX on leading spaces is enabled.
        if (specialChars.indexOf(p_char) < 0)
        {
            if (p_char != ' ' || !m_useTmxOnLeadingSpaces || !p_bLeads)
            {
                // Normal char that is not managed. Pass it.
                p_dom.addTranslatable(String.valueOf(p_char));

                return;
            }
        }

        TagGenerator generator = m_generator.getPlaceholderTag("unknown");

        String tmp = "";

        // Not erasable when erasable state is 0, or for leading chars in state 3
        if (m_nErasable == 0 || (p_bLeads && (m_nErasable == 3)))
            generator.setErasable(false);
        else
            generator.setErasable(true);

        // used to set equiv text on placeholder, tab, form feed and lbs
        if (p_char == '\f')
        {
            generator.setInlineType("x-formfeed");
            generator.setEquivText(" ");
            // The placeholder holds the escaped source form, for example the two chars backslash
            // and 'f', not the control character.
            tmp = "\\f";
        }
        else if (p_char == '\r')
        {
            generator.setInlineType("lb");
            generator.setEquivText(" ");
            tmp = "\\r";
        }
        else if (p_char == '\n')
        {
            generator.setInlineType("lb");
            generator.setEquivText(" ");
            tmp = "\\n";
        }
        else if (p_char == '\t')
        {
            generator.setInlineType("x-tab");
            generator.setEquivText(" ");
            tmp = "\\t";
        }
        else if (p_char == ' ' && m_useTmxOnLeadingSpaces && p_bLeads)
        {
            generator.setInlineType("x-space");
            generator.setEquivText(" ");
            tmp = "\\ ";
        }

        p_dom.addTranslatable(generator.getStart());
        p_dom.addTranslatable(tmp);
        p_dom.addTranslatable(generator.getEnd());
    }

    /**
     * Make a TMX place holder from the given string. This is most likely to be
     * used for spaces.
     * @param text
     * @param p_dom
     * @param isWhite
     */
    public void makeTmxPlaceHolder(String text, PseudoDom p_dom, boolean isWhite)
    {
        TagGenerator generator = m_generator.getPlaceholderTag("unknown");

        generator.setErasable(false);

        if (isWhite)
        {
            generator.setEquivText(" ");
        }

        p_dom.addTranslatable(generator.getStart());
        p_dom.addTranslatable(text);
        p_dom.addTranslatable(generator.getEnd());
    }

    /**
     * Make a TMX for message type place holder. It must start with '{' and end with '}'.
     * examples:
     * <p>
     *    {variable}
     *    {variable,type,style}
     *    {variable,choice,lower#text0|upper#text1}
     *    ...
     * <p>
     * @param p_str
     * @param p_dom
     */
    public void makeTmxForMsgPlaceholder(String p_str, PseudoDom p_dom)
    {
        if (StringUtils.isEmpty(p_str) ||
            !p_str.startsWith("{") || !p_str.endsWith("}"))
        {
            return;
        }
        TagGenerator generator = m_generator.getPlaceholderTag("x-variable");
        generator.setErasable(false);
        generator.setEquivText("Y");
        p_dom.addTranslatable(generator.getStart());

        int len = p_str.length();
        int i = 0;
        char aChar = p_str.charAt(i++);
        // This copies up to and including the first ','. For "{0}" the loop ends on '}' without a
        // comma and the placeholder is closed.
        while (i < len && aChar != ',')
        {
            p_dom.addTranslatable(encodeXml(aChar));
            aChar = p_str.charAt(i++);
        }
        p_dom.addTranslatable(encodeXml(aChar));

        if (aChar != ',')
        {
            p_dom.addTranslatable(generator.getEnd());
            return;

        }
        // Only choice formats get sub tags; any other type and style is copied as it stands,
        // without XML encoding.
        if (p_str.substring(i).startsWith(CHOICE))
        {
            p_dom.addTranslatable(CHOICE);
            i += CHOICE.length();
            // One pass per choice option: the limit up to '#' or '<' stays in
            // the placeholder, the text up to '|' or '}' goes into a sub tag
            while (true)
            {
                // The choice limit, for example "1#", stays in the placeholder. The text after '#'
                // or '<' goes into a sub tag.
                while (i < len && aChar != '#' && aChar != '<')
                {
                    aChar = p_str.charAt(i++);
                    p_dom.addTranslatable(encodeXml(aChar));
                }
                SubGenerator subTag = m_generator.getSubTag(m_mainFormat, null, "text", true, null);
                p_dom.addTranslatable(subTag.getStart());
                StringBuffer sub = new StringBuffer();
                while (i < len)
                {
                    aChar = p_str.charAt(i++);
                    if (aChar == '|' || aChar == '}')
                    {
                        break;
                    }
                    sub.append(encodeXml(aChar));
                    // Nested braces are copied whole with their depth tracked, so a '|' or '}'
                    // inside "{1}" does not end the option text.
                    if (aChar == '{')
                    {
                        int level =1;
                        while (i < len && level > 0)
                        {
                            aChar = p_str.charAt(i++);
                            sub.append(encodeXml(aChar));
                            if (aChar == '{')
                                level++;
                            else if (aChar == '}')
                                level--;
                        }
                    }
                }
                p_dom.addTranslatable(sub.toString());
                p_dom.addTranslatable(subTag.getEnd());
                p_dom.addTranslatable(encodeXml(aChar));
                // The closing '}' ends the format. A '|' starts the next option.
                if (aChar == '}')
                {
                    p_dom.addTranslatable(generator.getEnd());
                    return;
                }
            }
        }
        else
        {
            p_dom.addTranslatable(p_str.substring(i));
        }
        p_dom.addTranslatable(generator.getEnd());
    }

    /**
     * Sets the erasable state of this encoder.
     *
     * @param p_state the new state to set
     */
    public void setErasable(int p_state)
    {
        // Values outside 0 to 3 are ignored and leave the state unchanged.
        if ((p_state >= 0) && (p_state <= 3))
        {
            m_nErasable = p_state;
        }
    }

    /**
     * A simple internal function to convert an input characters into the proper XML
     * characters (without any CDATA section)
     * @param p_char
     * @return
     */
    private String encodeXml(char p_char)
    {
        switch (p_char)
        {
            case (char) 34: // &quot;
                return "&quot;";
            case (char) 38: // &amp;
                return "&amp;";
            case (char) 39: // &apos;
                return "&apos;";
            case (char) 60: // &lt;
                return "&lt;";
            case (char) 62: // &gt;
                return "&gt;";
            default:
                break;
        }

        return String.valueOf(p_char);
    }
}
