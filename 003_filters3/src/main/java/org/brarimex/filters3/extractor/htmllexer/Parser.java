/*
 * Cuts a page into markup and text nodes and reports each one to a handler, in page order, between
 * handleStart and handleFinish. parse reads the page, indexes its line starts, then jumps from one
 * "<" to the next. At each one, readMarkup decides what kind of markup starts there, readTag and
 * readAttributes split tags into entries, and place gives every node its offsets, line and column.
 * The cursor m_pos is state shared by these methods, each of which moves it only when it succeeds;
 * text between recognised markup is collected by offset and reported as one Text node.
 */
package org.brarimex.filters3.extractor.htmllexer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.brarimex.filters3.common.ExtractorInput;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Attribute;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Node;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Remark;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Tag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Text;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.DoctypeTag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.JspTag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.ProcessingInstructionTag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.ScriptTag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.StyleTag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.util.ParserException;

/**
 * A small HTML lexer. It cuts the page into nodes that together are the page, character for
 * character, and reports each to the handler: comments, declarations (&lt;!...&gt;), processing
 * instructions, JSP/ASP blocks (&lt;% %&gt;), start and end tags, script and style elements (start
 * tag, code and end tag in one node) and the text between them. A "&lt;" that opens no markup,
 * or markup the page does not close, is text.
 */
public class Parser
{
    /**
     * Source of the page; read tries its bytes first, then its file, then its string.
     */
    private ExtractorInput m_input;

    private HtmlHandler m_handler;

    /**
     * The page being cut, without a leading byte order mark; every offset, line and column refers
     * to this string.
     */
    private String m_page;

    /**
     * Scan cursor into m_page. readMarkup, until and readAttributes move it past what they read
     * and leave it alone when they return null or -1, so parse can fall back to treating the "<"
     * as text.
     */
    private int m_pos;

    /** offsets where lines start */
    private int[] m_lineStarts;

    /**
     * The handler is not set here; setHandler must come before parse, which calls the handler
     * without a null check.
     */
    public Parser(ExtractorInput p_input)
    {
        m_input = p_input;
    }

    public void setHandler(HtmlHandler p_handler)
    {
        m_handler = p_handler;
    }

    public void parse() throws ParserException
    {
        m_page = read();
        // Dropping the mark before indexLines keeps it out of the first text node and out of every
        // offset.
        if (m_page.startsWith("\ufeff"))
        {
            m_page = m_page.substring(1);
        }
        indexLines();
        m_pos = 0;
        m_handler.handleStart();
        // Start of text not yet reported; it only moves past nodes, so a run of text, including
        // any "<" that opened no markup, becomes a single Text node.
        int textStart = 0;
        while (m_pos < m_page.length())
        {
            int lt = m_page.indexOf('<', m_pos);
            if (lt < 0)
            {
                break;
            }
            m_pos = lt;
            Node node = readMarkup();
            if (node == null)
            {
                // Not markup: step one past this "<" and leave it in the pending text, so "a < b"
                // stays one text node.
                m_pos = lt + 1;
                continue;
            }
            // Text before the node is reported first so the handler sees the page in order.
            if (textStart < lt)
            {
                reportText(textStart, lt);
            }
            report(node);
            // For script and style m_pos is already past the end tag, so their code is never
            // reported as text.
            textStart = m_pos;
        }
        if (textStart < m_page.length())
        {
            reportText(textStart, m_page.length());
        }
        m_handler.handleFinish();
    }

    private String read() throws ParserException
    {
        try
        {
            // Charset.forName throws IllegalArgumentException for a bad or unsupported codeset
            // name, which is caught below together with read errors.
            if (m_input.getInputBytes() != null)
            {
                return new String(m_input.getInputBytes(), Charset.forName(m_input.getCodeset()));
            }
            if (m_input.getInputFile() != null)
            {
                return new String(Files.readAllBytes(Paths.get(m_input.getInputFile())),
                        Charset.forName(m_input.getCodeset()));
            }
            if (m_input.getInputString() != null)
            {
                return m_input.getInputString();
            }
        }
        catch (IOException | IllegalArgumentException ex)
        {
            throw new ParserException("cannot read " + m_input.getInputFile() + ": " + ex.getMessage(), ex);
        }
        // Reached only when all three sources are null.
        throw new ParserException("no input source", null);
    }

    private void report(Node node)
    {
        // ScriptTag and StyleTag are tested before Tag because readTag returns them as Tags;
        // tested later they would reach handleStartTag.
        if (node instanceof ScriptTag)
        {
            m_handler.handleScript((ScriptTag) node);
        }
        else if (node instanceof StyleTag)
        {
            m_handler.handleStyle((StyleTag) node);
        }
        else if (node instanceof Tag)
        {
            if (((Tag) node).isEndTag())
            {
                m_handler.handleEndTag((Tag) node);
            }
            else
            {
                m_handler.handleStartTag((Tag) node);
            }
        }
        else if (node instanceof Remark)
        {
            m_handler.handleComment((Remark) node);
        }
        else if (node instanceof DoctypeTag)
        {
            m_handler.handleDeclaration((DoctypeTag) node);
        }
        else if (node instanceof ProcessingInstructionTag)
        {
            m_handler.handlePI((ProcessingInstructionTag) node);
        }
        else if (node instanceof JspTag)
        {
            m_handler.handleXsp((JspTag) node);
        }
    }

    private void reportText(int start, int end)
    {
        Text text = new Text(m_page.substring(start, end));
        place(text, start, end);
        m_handler.handleText(text);
    }

    /**
     * Reads the markup at m_pos (a "&lt;") and moves m_pos past it; null, m_pos unchanged, when
     * it is no markup.
     */
    private Node readMarkup()
    {
        int start = m_pos;
        Node node;
        // "<!--" and "<![CDATA[" are checked before "<!", which would also match them and end at
        // the first ">" inside.
        if (m_page.startsWith("<!--", start))
        {
            // until returns -1 when "-->" never comes, so an unclosed comment is left as text
            // instead of swallowing the rest of the page.
            int end = until("-->", start + 4);
            node = (end < 0) ? null : new Remark(m_page.substring(start, end));
        }
        else if (m_page.startsWith("<![CDATA[", start))
        {
            int end = until("]]>", start + 9);
            node = (end < 0) ? null : new DoctypeTag(m_page.substring(start, end));
        }
        else if (m_page.startsWith("<!", start))
        {
            int end = until(">", start + 2);
            node = (end < 0) ? null : new DoctypeTag(m_page.substring(start, end));
        }
        else if (m_page.startsWith("<?", start))
        {
            // Ends at the first ">", which also covers "?>".
            int end = until(">", start + 2);
            node = (end < 0) ? null : new ProcessingInstructionTag(m_page.substring(start, end));
        }
        else if (m_page.startsWith("<%", start))
        {
            int end = until("%>", start + 2);
            node = (end < 0) ? null : new JspTag(m_page.substring(start, end));
        }
        else
        {
            return readTag();
        }
        if (node != null)
        {
            // until has already set m_pos to the offset after the end delimiter.
            place(node, start, m_pos);
        }
        return node;
    }

    /** the offset after the next delim from the given offset, also set as m_pos; -1 if none */
    private int until(String delim, int from)
    {
        int at = m_page.indexOf(delim, from);
        if (at < 0)
        {
            return -1;
        }
        m_pos = at + delim.length();
        return m_pos;
    }

    private Tag readTag()
    {
        int start = m_pos;
        List<Attribute> attributes = readAttributes(start + 1);
        if (attributes == null)
        {
            return null;
        }
        Tag tag = new Tag(attributes);
        String name = tag.getTagName().toLowerCase(Locale.ROOT);
        // Script and style bodies are not lexed: everything up to the matching end tag becomes one
        // node, so a "<" inside the code is never read as markup.
        if (!tag.isEndTag() && (name.equals("script") || name.equals("style")))
        {
            int startTagEnd = m_pos;
            String code = "";
            Tag endTag;
            int endTagStart = m_page.length();
            // A self-closed start tag such as <script src="a.js"/> has no code; its end tag is
            // virtual and zero-width right after it.
            if (tag.isEmptyXmlTag())
            {
                endTagStart = startTagEnd;
                endTag = Tag.virtualTag();
                place(endTag, startTagEnd, startTagEnd);
            }
            else
            {
                endTag = null;
                int from = startTagEnd;
                while (endTag == null)
                {
                    // Case-insensitive, so "</SCRIPT>" ends a script; a candidate counts only if
                    // it parses as a tag whose name matches, otherwise the search goes on two
                    // characters further.
                    int at = indexOfIgnoreCase("</" + name, from);
                    if (at < 0)
                    {
                        break;
                    }
                    List<Attribute> endAttributes = readAttributes(at + 1);
                    if ((endAttributes != null) && new Tag(endAttributes).getTagName().equalsIgnoreCase(name))
                    {
                        endTagStart = at;
                        endTag = new Tag(endAttributes);
                        // readAttributes has set m_pos after this end tag, so parse resumes behind
                        // the whole element.
                        place(endTag, at, m_pos);
                    }
                    from = at + 2;
                }
                // No end tag: the code runs to page end, the virtual end tag sits there at zero
                // width, and m_pos equal to the page length ends parse's loop.
                if (endTag == null)
                {
                    // the code runs to the end of the page
                    endTag = Tag.virtualTag();
                    place(endTag, endTagStart, endTagStart);
                    m_pos = endTagStart;
                }
                code = m_page.substring(startTagEnd, endTagStart);
            }
            Tag element = name.equals("script") ? new ScriptTag(attributes, code, endTag)
                    : new StyleTag(attributes, code, endTag);
            // The element node spans only its start tag; the end tag carries its own position.
            place(element, start, startTagEnd);
            return element;
        }
        place(tag, start, m_pos);
        return tag;
    }

    private int indexOfIgnoreCase(String what, int from)
    {
        // Linear scan with regionMatches, since String has no case-insensitive indexOf.
        for (int i = from; i + what.length() <= m_page.length(); i++)
        {
            if (m_page.regionMatches(true, i, what, 0, what.length()))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads a tag's entries from the offset after its "&lt;" and sets m_pos after its "&gt;";
     * null when no tag starts there (no letter, or "/" and a letter, after the "&lt;") or the
     * page ends before the tag does.
     */
    private List<Attribute> readAttributes(int from)
    {
        int i = from;
        int length = m_page.length();
        int nameStart = i;
        // An end tag's "/" is skipped for the letter test but stays in the name, because nameStart
        // was taken before it.
        if ((i < length) && (m_page.charAt(i) == '/'))
        {
            i++;
        }
        // A "<" followed by a blank, digit or other non-letter is no tag; null leaves it as text,
        // as in "a <3".
        if ((i >= length) || !Character.isLetter(m_page.charAt(i)))
        {
            return null;
        }
        while ((i < length) && !isNameEnd(i))
        {
            i++;
        }
        List<Attribute> attributes = new ArrayList<Attribute>();
        attributes.add(new Attribute(m_page.substring(nameStart, i), null, null, '\0'));
        while (i < length)
        {
            char c = m_page.charAt(i);
            if (c == '>')
            {
                m_pos = i + 1;
                return attributes;
            }
            // Checked before the name branch so "/>" ends the tag and adds a "/" entry instead of
            // being read as an attribute name.
            if (m_page.startsWith("/>", i))
            {
                attributes.add(new Attribute("/", null, null, '\0'));
                m_pos = i + 2;
                return attributes;
            }
            if (Character.isWhitespace(c))
            {
                // A run of blanks becomes its own entry with no name.
                int blankStart = i;
                while ((i < length) && Character.isWhitespace(m_page.charAt(i)))
                {
                    i++;
                }
                attributes.add(new Attribute(null, null, m_page.substring(blankStart, i), '\0'));
                continue;
            }
            // a name: up to blank, "=", ">" or "/>" (a lone "/" in the tag is a name too)
            int attrStart = i;
            // The first character is taken unconditionally, so a stray "=" or lone "/" becomes a
            // one-character name and the loop always moves on.
            i++;
            while ((i < length) && !isNameEnd(i) && (m_page.charAt(i) != '='))
            {
                i++;
            }
            String name = m_page.substring(attrStart, i);
            int j = i;
            while ((j < length) && Character.isWhitespace(m_page.charAt(j)))
            {
                j++;
            }
            // No "=" after the name, blanks allowed: an attribute without value; i stays at the
            // name end so the blanks become their own entry.
            if ((j >= length) || (m_page.charAt(j) != '='))
            {
                attributes.add(new Attribute(name, null, null, '\0'));
                continue;
            }
            j++;
            while ((j < length) && Character.isWhitespace(m_page.charAt(j)))
            {
                j++;
            }
            // The assignment keeps the "=" with the blanks around it. For <a href = "x"> the
            // entries are "a", " ", then href with assignment " = ", value x and quote '"', and
            // m_pos lands after ">".
            String assignment = m_page.substring(i, j);
            if (j >= length)
            {
                // An "=" with nothing after it means the page ends inside the tag.
                return null;
            }
            char quote = m_page.charAt(j);
            String value;
            if ((quote == '"') || (quote == '\''))
            {
                // A quoted value may hold ">" and blanks; without its closing quote the whole tag
                // is rejected.
                int close = m_page.indexOf(quote, j + 1);
                if (close < 0)
                {
                    return null;
                }
                value = m_page.substring(j + 1, close);
                i = close + 1;
            }
            else
            {
                // Unquoted value: up to the next blank or ">"; '\0' marks it as having no quote.
                quote = '\0';
                i = j;
                while ((i < length) && !Character.isWhitespace(m_page.charAt(i)) && (m_page.charAt(i) != '>'))
                {
                    i++;
                }
                value = m_page.substring(j, i);
            }
            attributes.add(new Attribute(name, assignment, value, quote));
        }
        // The page ended before ">" or "/>".
        return null;
    }

    private boolean isNameEnd(int i)
    {
        char c = m_page.charAt(i);
        // "/" ends a name only as part of "/>", so a name like a/b is read whole.
        return Character.isWhitespace(c) || (c == '>') || m_page.startsWith("/>", i);
    }

    private void indexLines()
    {
        // Grows by doubling; entry n is the offset where line n, counted from 0, starts, and entry
        // 0 is always 0.
        int[] starts = new int[16];
        int count = 0;
        starts[count++] = 0;
        for (int i = 0; i < m_page.length(); i++)
        {
            if (m_page.charAt(i) == '\n')
            {
                if (count == starts.length)
                {
                    starts = Arrays.copyOf(starts, count * 2);
                }
                starts[count++] = i + 1;
            }
        }
        m_lineStarts = Arrays.copyOf(starts, count);
    }

    private void place(Node node, int start, int end)
    {
        int startLine = line(start);
        int endLine = line(end);
        // Columns are offsets from the start of their line, counted from 0.
        node.setPosition(start, end, startLine, start - m_lineStarts[startLine], endLine, end - m_lineStarts[endLine]);
    }

    private int line(int offset)
    {
        int found = Arrays.binarySearch(m_lineStarts, offset);
        return (found >= 0) ? found : -found - 2;
    }
}
