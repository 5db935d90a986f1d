package org.brarimex.filters3.extractor.html;

import java.util.ArrayList;
import java.util.List;

/**
 * The pieces of HTML the parser reports to an HtmlHandler. Each keeps the source text it was made
 * from, so writing them back in order gives the input again.
 */
public class HtmlObjects
{
    public abstract static class HtmlElement
    {
        /** The source text of the element. */
        public abstract String toHtml();
    }

    public static class Text extends HtmlElement
    {
        public String text;

        public Text(String text)
        {
            this.text = text;
        }

        public String toHtml()
        {
            return text;
        }
    }

    public static class Newline extends HtmlElement
    {
        public String text;

        public Newline(String text)
        {
            this.text = text;
        }

        public String toHtml()
        {
            return text;
        }
    }

    /** comment is the text between "<!--" and "-->". */
    public static class Comment extends HtmlElement
    {
        public String comment;

        public Comment(String comment)
        {
            this.comment = comment;
        }

        public String toHtml()
        {
            // comment must hold the text without its delimiters, because "<!--" and "-->" are
            // added again here.
            return "<!--" + comment + "-->";
        }
    }

    /** declaration is the text between "<!" and ">". */
    public static class Declaration extends HtmlElement
    {
        public String declaration;

        public Declaration(String declaration)
        {
            this.declaration = declaration;
        }

        public String toHtml()
        {
            // The same holds for "<!" and ">": a declaration that still carries them is written
            // with them twice.
            return "<!" + declaration + ">";
        }
    }

    /** instruction is the text between "<?" and end, which is "?>" or ">". */
    public static class PI extends HtmlElement
    {
        public String instruction;
        public String end;

        public PI(String instruction, String end)
        {
            this.instruction = instruction;
            this.end = end;
        }

        public String toHtml()
        {
            // end is kept apart because it may be "?>" or ">"; "xml version" with "?>" gives
            // "<?xml version?>".
            return "<?" + instruction + end;
        }
    }

    /** The code between a script start tag and its end tag. */
    public static class Script extends HtmlElement
    {
        public String text;

        public Script(String text)
        {
            this.text = text;
        }

        public String toHtml()
        {
            return text;
        }
    }

    /** The style sheet between a style start tag and its end tag. */
    public static class Style extends HtmlElement
    {
        public String text;

        public Style(String text)
        {
            this.text = text;
        }

        public String toHtml()
        {
            return text;
        }
    }

    /**
     * One attribute of a start tag. Its source text is space + name + equals + value, where equals
     * is null for an attribute without value and value keeps its quotes.
     */
    public static class Attribute
    {
        public String space;
        public String name;
        public String equals;
        public String value;

        public Attribute(String space, String name)
        {
            this.space = space;
            this.name = name;
        }

        /** The value without its quotes, or null. */
        public String getValue()
        {
            if (value == null)
            {
                return null;
            }
            // Cuts the same quote length from both ends. A value of "a b" in double quotes gives a
            // b; x without quotes and 'a with only an opening quote come back unchanged.
            return value.substring(getQuote().length(), value.length() - getQuote().length());
        }

        /** The quote around the value, or "" when it has none or only an opening one. */
        public String getQuote()
        {
            // At least two characters, so a lone quote is not taken as both its own opening and
            // closing quote.
            if (value != null && value.length() >= 2)
            {
                char c = value.charAt(0);
                if ((c == '"' || c == '\'') && value.charAt(value.length() - 1) == c)
                {
                    return String.valueOf(c);
                }
            }
            return "";
        }

        public String toHtml()
        {
            // equals holds the "=" with any blanks around it; when it is null the value is not
            // written.
            return space + name + (equals == null ? "" : equals + value);
        }
    }

    /**
     * A start tag. tag is its whole source text, name the tag name as written, end the closing
     * "&gt;" or "/&gt;" with the space before it.
     */
    public static class Tag extends HtmlElement
    {
        public String tag;
        public String name;
        public List<Attribute> attributes = new ArrayList<Attribute>();
        public String end;
        public boolean isEmpty;

        public Tag(String name)
        {
            this.name = name;
        }

        /** The unquoted value of the first attribute of that name (any case), or null. */
        public String getAttribute(String attrName)
        {
            for (Attribute a : attributes)
            {
                // The first attribute of that name wins; later ones with the same name are never
                // returned.
                if (attrName.equalsIgnoreCase(a.name))
                {
                    return a.getValue();
                }
            }
            return null;
        }

        public String toHtml()
        {
            // Returns the stored source text, so changing name or attributes does not change the
            // output.
            return tag;
        }
    }

    /** An end tag. tag is the tag name, text the whole source text. */
    public static class EndTag extends HtmlElement
    {
        public String tag;
        public String text;

        public EndTag(String tag, String text)
        {
            this.tag = tag;
            this.text = text;
        }

        public String toHtml()
        {
            // As with start tags, text and not tag is written back.
            return text;
        }
    }
}
