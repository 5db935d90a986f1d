package org.brarimex.filters3.extractor.htmlplus;

/**
 * The pieces of HTML, JSP/ASP and ColdFusion the parser reports to an HtmlHandler. The HTML pieces
 * are those of the html extractor, so its ExtractionHandler can take them. Each keeps the source
 * text it was made from.
 */
public class HtmlObjects
{
    /**
     * Each HTML class here adds nothing to its html counterpart; it only passes its arguments on.
     */
    public static class Text extends org.brarimex.filters3.extractor.html.HtmlObjects.Text
    {
        public Text(String text)
        {
            super(text);
        }
    }

    public static class Newline extends org.brarimex.filters3.extractor.html.HtmlObjects.Newline
    {
        public Newline(String text)
        {
            super(text);
        }
    }

    public static class Comment extends org.brarimex.filters3.extractor.html.HtmlObjects.Comment
    {
        public Comment(String comment)
        {
            super(comment);
        }
    }

    public static class Declaration extends org.brarimex.filters3.extractor.html.HtmlObjects.Declaration
    {
        public Declaration(String declaration)
        {
            super(declaration);
        }
    }

    public static class PI extends org.brarimex.filters3.extractor.html.HtmlObjects.PI
    {
        public PI(String instruction, String end)
        {
            super(instruction, end);
        }
    }

    public static class Script extends org.brarimex.filters3.extractor.html.HtmlObjects.Script
    {
        public Script(String text)
        {
            super(text);
        }
    }

    public static class Style extends org.brarimex.filters3.extractor.html.HtmlObjects.Style
    {
        public Style(String text)
        {
            super(text);
        }
    }

    public static class Tag extends org.brarimex.filters3.extractor.html.HtmlObjects.Tag
    {
        public Tag(String name)
        {
            super(name);
        }
    }

    public static class EndTag extends org.brarimex.filters3.extractor.html.HtmlObjects.EndTag
    {
        public EndTag(String tag, String text)
        {
            super(tag, text);
        }
    }

    public static class Attribute extends org.brarimex.filters3.extractor.html.HtmlObjects.Attribute
    {
        public Attribute(String space, String name)
        {
            super(space, name);
        }
    }

    /** A JSP/ASP block: text is its whole source text, "&lt;%" to "%&gt;". */
    public static class Xsp extends org.brarimex.filters3.extractor.html.HtmlObjects.HtmlElement
    {
        /**
         * Public and mutable, so toHtml writes whatever the field holds at the time of the call.
         */
        public String text;

        public Xsp(String text)
        {
            this.text = text;
        }

        public String toHtml()
        {
            return text;
        }
    }

    /** comment is the text between "&lt;%--" and "--%&gt;". */
    public static class XspComment extends org.brarimex.filters3.extractor.html.HtmlObjects.HtmlElement
    {
        public String comment;

        public XspComment(String comment)
        {
            this.comment = comment;
        }

        public String toHtml()
        {
            // The delimiters are added back, so comment must not hold them. For example, " note "
            // gives "<%-- note --%>".
            return "<%--" + comment + "--%>";
        }
    }

    /** comment is the text between "&lt;!---" and "---&gt;". */
    public static class CfComment extends org.brarimex.filters3.extractor.html.HtmlObjects.HtmlElement
    {
        public String comment;

        public CfComment(String comment)
        {
            this.comment = comment;
        }

        public String toHtml()
        {
            // Three dashes on each side tell it apart from a plain comment. For example, " x "
            // gives "<!--- x --->".
            return "<!---" + comment + "--->";
        }
    }

    /** The code between a java start tag and its end tag. */
    public static class Java extends org.brarimex.filters3.extractor.html.HtmlObjects.HtmlElement
    {
        public String text;

        public Java(String text)
        {
            this.text = text;
        }

        public String toHtml()
        {
            // Gives the code alone, without the java tags around it.
            return text;
        }
    }

    /** The query between a cfquery start tag and its end tag. */
    public static class CFQuery extends org.brarimex.filters3.extractor.html.HtmlObjects.HtmlElement
    {
        public String text;

        public CFQuery(String text)
        {
            this.text = text;
        }

        public String toHtml()
        {
            // Gives the query alone, without the cfquery tags around it.
            return text;
        }
    }

    /** The code between a cfscript start tag and its end tag. */
    public static class CFScript extends org.brarimex.filters3.extractor.html.HtmlObjects.HtmlElement
    {
        public String text;

        public CFScript(String text)
        {
            this.text = text;
        }

        public String toHtml()
        {
            // Gives the code alone, without the cfscript tags around it.
            return text;
        }
    }

    /** A ColdFusion start tag. tag is the tag name, text the whole source text. */
    public static class CFTag extends org.brarimex.filters3.extractor.html.HtmlObjects.HtmlElement
    {
        public String tag;
        public String text;

        public CFTag(String tag, String text)
        {
            this.tag = tag;
            this.text = text;
        }

        public String toHtml()
        {
            // Returns the whole tag as written; tag holds only the name and is not part of the
            // output.
            return text;
        }
    }
}
