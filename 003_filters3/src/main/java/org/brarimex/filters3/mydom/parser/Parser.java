/*
 * Walks one index, pos, through the source read wholly into memory: parse takes the top level,
 * parseElement and parseContent recurse through elements, and every helper starts at pos and
 * leaves it past what it consumed. Each element gets its start tag, content and end tag as nodes
 * cut from the source, so their asXML adds up to the original text. The fields hold all state and
 * parse resets them, so one instance must not run two parses at once.
 */
package org.brarimex.filters3.mydom.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.mydom.Attribute;
import org.brarimex.filters3.mydom.AttributeValue;
import org.brarimex.filters3.mydom.CDATA;
import org.brarimex.filters3.mydom.Comment;
import org.brarimex.filters3.mydom.Document;
import org.brarimex.filters3.mydom.DocumentDeclaration;
import org.brarimex.filters3.mydom.Element;
import org.brarimex.filters3.mydom.Entity;
import org.brarimex.filters3.mydom.Namespace;
import org.brarimex.filters3.mydom.Node;
import org.brarimex.filters3.mydom.ProcessingInstruction;
import org.brarimex.filters3.mydom.QName;
import org.brarimex.filters3.mydom.Text;
import org.brarimex.filters3.mydom.XmlDeclaration;
import org.brarimex.foundation3.codec.HtmlCodec;

/**
 * Reads an XML document into the mydom tree, keeping every character of the source: blanks and
 * quotes inside tags, entity references, CDATA, comments, processing instructions and the
 * document type declaration. asXML() of the result gives the source back.
 * <p>
 * Entity references are resolved from the predefined XML entities, character references, the
 * entities declared in the internal DTD subset and the HTML entities; others keep a null value.
 * A document that is not well-formed gives an IOException naming the line.
 */
public class Parser
{
    /**
     * Matches a general entity with a quoted literal: <!ENTITY prod "Widget"> gives group 1 prod
     * and group 3 Widget, closed by the quote of group 2. Parameter entities and external
     * identifiers do not match.
     */
    private static final Pattern ENTITY_DECL =
        Pattern.compile("<!ENTITY\\s+([^\\s%]+)\\s+([\"'])(.*?)\\2\\s*>", Pattern.DOTALL);

    private String src;
    private int pos;
    private Document document;
    /**
     * Filled by parseDoctype; only references read after the declaration see its entities.
     */
    private Map<String, String> declaredEntities = new HashMap<String, String>();
    private HtmlCodec htmlCodec = new HtmlCodec();

    public Document parse(Reader reader) throws IOException
    {
        src = IOUtils.toString(reader);
        pos = 0;
        // Cleared so entities of an earlier document do not resolve here.
        declaredEntities.clear();
        document = new Document();
        // A byte order mark is noted on the document instead of becoming text.
        if (src.startsWith("\uFEFF"))
        {
            document.setHasBOM(true);
            pos = 1;
        }
        // Only a blank after "<?xml" marks the declaration, so "<?xml-stylesheet ...?>" is left to
        // the loop as a processing instruction.
        if (src.startsWith("<?xml", pos) && pos + 5 < src.length() && isBlank(src.charAt(pos + 5)))
        {
            int end = indexOf("?>", pos);
            document.add(new XmlDeclaration(src.substring(pos, end + 2)));
            pos = end + 2;
        }
        while (pos < src.length())
        {
            // These markers are tested before plain '<', which would read a comment, processing
            // instruction or DOCTYPE as an element.
            if (src.startsWith("<!--", pos))
            {
                document.add(parseComment());
            }
            else if (src.startsWith("<?", pos))
            {
                document.add(parseProcessingInstruction());
            }
            else if (src.startsWith("<!DOCTYPE", pos))
            {
                document.add(parseDoctype());
            }
            else if (src.startsWith("<", pos))
            {
                if (document.getRootElement() != null)
                {
                    throw error("more than one root element");
                }
                // setDocument on the root lets getDocument of any descendant reach the document by
                // walking up.
                Element root = parseElement(null);
                root.setDocument(document);
                document.add(root);
            }
            else
            {
                // Only white space may lie between top-level items; it is kept as Text so the
                // source's line breaks survive.
                int end = src.indexOf('<', pos);
                end = end < 0 ? src.length() : end;
                String text = src.substring(pos, end);
                if (text.trim().length() > 0)
                {
                    throw error("text outside the root element");
                }
                document.add(new Text(text));
                pos = end;
            }
        }
        if (document.getRootElement() == null)
        {
            throw error("no root element");
        }
        return document;
    }

    private Element parseElement(Element parent) throws IOException
    {
        pos++;
        String name = readName();
        // The name is set by resolveNames once the attributes are read, since one of them may
        // declare its prefix.
        Element element = new Element(null);
        element.setParent(parent);
        element.addToStartTag(new Text("<" + name));
        while (true)
        {
            String blanks = readBlanks();
            if (blanks.length() > 0)
            {
                element.addToStartTag(new Text(blanks));
            }
            // An empty-element tag has no content and no end tag nodes.
            if (src.startsWith("/>", pos))
            {
                element.addToStartTag(new Text("/>"));
                pos += 2;
                resolveNames(element, name);
                return element;
            }
            if (src.startsWith(">", pos))
            {
                element.addToStartTag(new Text(">"));
                pos++;
                break;
            }
            // An attribute must follow blanks, so <a b="1"c="2"> fails at c, as does a start tag
            // cut off by end of input.
            if (blanks.length() == 0)
            {
                throw error("malformed start tag <" + name);
            }
            element.addToStartTag(parseAttribute(element));
        }
        resolveNames(element, name);
        parseContent(element);
        // parseContent stops on "</"; the end tag text, blanks before '>' included, becomes one
        // node.
        int start = pos;
        pos += 2;
        String endName = readName();
        readBlanks();
        // Names are compared as written, so <a:p> must close with </a:p>.
        if (!endName.equals(name) || !src.startsWith(">", pos))
        {
            throw error("end tag </" + endName + "> does not match <" + name + ">");
        }
        pos++;
        element.addToEndTag(new Text(src.substring(start, pos)));
        return element;
    }

    private Attribute parseAttribute(Element element) throws IOException
    {
        String name = readName();
        // From start on, the text up to the opening quote is kept: lang = "en" gives Text 'lang =
        // "', value en and Text '"'.
        int start = pos;
        readBlanks();
        if (!src.startsWith("=", pos))
        {
            throw error("attribute " + name + " without value");
        }
        pos++;
        readBlanks();
        char quote = pos < src.length() ? src.charAt(pos) : 0;
        if (quote != '"' && quote != '\'')
        {
            throw error("attribute " + name + " without quotes");
        }
        pos++;
        Attribute attr = new Attribute(new QName(name, null));
        attr.setQuote(quote);
        attr.add(new Text(name + src.substring(start, pos)));
        // The value ends at the next quote of the same kind, so the other kind may appear inside.
        int end = src.indexOf(quote, pos);
        if (end < 0)
        {
            throw error("attribute " + name + " not closed");
        }
        AttributeValue value = new AttributeValue();
        value.setParent(element);
        addTextAndEntities(value, null, src.substring(pos, end));
        attr.add(value);
        attr.add(new Text(String.valueOf(quote)));
        attr.setParent(element);
        pos = end + 1;
        // Declarations are recorded while the attributes are read, so resolveNames finds one of
        // this tag whatever the attribute order; the URI has its references resolved.
        if (name.equals("xmlns") || name.startsWith("xmlns:"))
        {
            element.addNamespace(new Namespace(name.equals("xmlns") ? "" : name.substring(6), value.getText()));
        }
        return attr;
    }

    /**
     * Gives the element and its attributes their namespaces once the declarations of the start
     * tag are known. An unprefixed attribute has no namespace.
     */
    private void resolveNames(Element element, String name)
    {
        // getNamespaceForPrefix walks up through ancestors, reachable because setParent ran before
        // the start tag was read.
        String prefix = new QName(name, null).getPrefix();
        element.setQName(new QName(name, element.getNamespaceForPrefix(prefix)));
        for (Attribute attr : element.attributes())
        {
            String attrPrefix = attr.getName().getPrefix();
            // Unprefixed attributes and namespace declarations keep the null namespace.
            if (attrPrefix.length() > 0 && !attrPrefix.equals("xmlns"))
            {
                attr.setQName(new QName(attr.getName().getQualifiedName(),
                    element.getNamespaceForPrefix(attrPrefix)));
            }
        }
    }

    private void parseContent(Element element) throws IOException
    {
        while (true)
        {
            if (pos >= src.length())
            {
                throw error("element <" + element.getName() + "> not closed");
            }
            // Stops on "</" without consuming it; parseElement checks the end tag.
            if (src.startsWith("</", pos))
            {
                return;
            }
            else if (src.startsWith("<!--", pos))
            {
                element.add(parseComment());
            }
            else if (src.startsWith("<![CDATA[", pos))
            {
                // Only the text between the markers is kept; 9 is the length of "<![CDATA[".
                int end = indexOf("]]>", pos);
                element.add(new CDATA(src.substring(pos + 9, end)));
                pos = end + 3;
            }
            else if (src.startsWith("<?", pos))
            {
                element.add(parseProcessingInstruction());
            }
            else if (src.startsWith("<", pos))
            {
                element.add(parseElement(element));
            }
            else
            {
                int end = src.indexOf('<', pos);
                end = end < 0 ? src.length() : end;
                addTextAndEntities(null, element, src.substring(pos, end));
                pos = end;
            }
        }
    }

    /**
     * Splits character data into text nodes and entity reference nodes. An '&amp;' that starts no
     * reference stays in the text.
     */
    private void addTextAndEntities(AttributeValue value, Element element, String text)
    {
        int start = 0;
        int amp = text.indexOf('&');
        StringBuffer plain = new StringBuffer();
        while (amp >= 0)
        {
            int semi = text.indexOf(';', amp);
            String name = semi < 0 ? null : text.substring(amp + 1, semi);
            // A reference needs a ';' and a character reference or a name without blank, '&', ';'
            // or '<': in "x &amp; y & z;" the second '&' stays text because its candidate name "
            // z" starts with a blank.
            if (name == null || !(name.matches("#[0-9]+|#x[0-9a-fA-F]+") || name.matches("[\\p{L}_:][^\\s&;<]*")))
            {
                // The '&' joins the plain run and the search resumes past it.
                plain.append(text, start, amp + 1);
                start = amp + 1;
            }
            else
            {
                plain.append(text, start, amp);
                // The pending text is flushed first so nodes keep source order.
                addNode(value, element, plain);
                Node entity = new Entity(name, resolveEntity(name));
                if (value != null)
                {
                    entity.setParent(value.getParent());
                    value.add(entity);
                }
                else
                {
                    element.add(entity);
                }
                start = semi + 1;
            }
            amp = text.indexOf('&', start);
        }
        plain.append(text.substring(start));
        addNode(value, element, plain);
    }

    private void addNode(AttributeValue value, Element element, StringBuffer plain)
    {
        // Empty runs, e.g. before a leading reference or between two adjacent ones, make no node.
        if (plain.length() == 0)
        {
            return;
        }
        Text node = new Text(plain.toString());
        plain.setLength(0);
        if (value != null)
        {
            node.setParent(value.getParent());
            value.add(node);
        }
        else
        {
            element.add(node);
        }
    }

    private String resolveEntity(String name)
    {
        if (name.startsWith("#"))
        {
            try
            {
                // "#x41" and "#65" both give "A"; too many digits or a code point above 0x10FFFF
                // throw IllegalArgumentException and leave the value null.
                int cp = name.startsWith("#x") ? Integer.parseInt(name.substring(2), 16)
                    : Integer.parseInt(name.substring(1));
                return new String(Character.toChars(cp));
            }
            catch (IllegalArgumentException ex)
            {
                return null;
            }
        }
        // Predefined entities come first and declared ones before HTML ones, so a DTD can redefine
        // nbsp but not amp.
        if (name.equals("amp")) { return "&"; }
        if (name.equals("lt")) { return "<"; }
        if (name.equals("gt")) { return ">"; }
        if (name.equals("quot")) { return "\""; }
        if (name.equals("apos")) { return "'"; }
        if (declaredEntities.containsKey(name))
        {
            return declaredEntities.get(name);
        }
        char ch = htmlCodec.decodeEntity("&" + name + ";");
        // A null value makes Element.textOf use the reference as written.
        return ch == HtmlCodec.NOT_AN_ENTITY ? null : String.valueOf(ch);
    }

    private Comment parseComment() throws IOException
    {
        // The search for "-->" starts after "<!--", so "<!---->" is an empty comment.
        int end = indexOf("-->", pos + 4);
        Comment comment = new Comment(src.substring(pos + 4, end));
        pos = end + 3;
        return comment;
    }

    private ProcessingInstruction parseProcessingInstruction() throws IOException
    {
        int start = pos;
        // readName stops at '?', so "<?pi?>" has target pi and empty data.
        int end = indexOf("?>", pos);
        pos += 2;
        String target = readName();
        // Blanks after the target are dropped from the data but kept in the source text.
        String data = src.substring(pos, end).replaceFirst("^\\s+", "");
        pos = end + 2;
        return new ProcessingInstruction(target, data, src.substring(start, pos));
    }

    /**
     * The document type declaration up to its closing '&gt;', past an internal subset, its
     * comments and quoted strings; the general entities declared in the subset with a literal
     * value are remembered.
     */
    private DocumentDeclaration parseDoctype() throws IOException
    {
        int start = pos;
        char quote = 0;
        int depth = 0;
        // A '>' ends the declaration only outside quotes and outside the internal subset, whose
        // depth the brackets count; a comment is skipped with pos left on its '>' for the loop's
        // pos++.
        for (; pos < src.length(); pos++)
        {
            char ch = src.charAt(pos);
            if (quote != 0)
            {
                if (ch == quote) { quote = 0; }
            }
            else if (src.startsWith("<!--", pos)) { pos = indexOf("-->", pos + 4) + 2; }
            else if (ch == '"' || ch == '\'') { quote = ch; }
            else if (ch == '[') { depth++; }
            else if (ch == ']') { depth--; }
            else if (ch == '>' && depth == 0)
            {
                pos++;
                String decl = src.substring(start, pos);
                Matcher matcher = ENTITY_DECL.matcher(decl);
                while (matcher.find())
                {
                    declaredEntities.put(matcher.group(1), matcher.group(3));
                }
                return new DocumentDeclaration(decl);
            }
        }
        throw error("document type declaration not closed");
    }

    private String readName() throws IOException
    {
        int start = pos;
        while (pos < src.length())
        {
            char ch = src.charAt(pos);
            // Anything before a blank, > / = < ? or a quote counts as a name.
            if (isBlank(ch) || ch == '>' || ch == '/' || ch == '=' || ch == '<' || ch == '?'
                || ch == '"' || ch == '\'')
            {
                break;
            }
            pos++;
        }
        // An empty name, as in "< a>" or "</>", is an error.
        if (pos == start)
        {
            throw error("name expected");
        }
        return src.substring(start, pos);
    }

    private String readBlanks()
    {
        int start = pos;
        while (pos < src.length() && isBlank(src.charAt(pos)))
        {
            pos++;
        }
        return src.substring(start, pos);
    }

    private int indexOf(String what, int from) throws IOException
    {
        // A missing closing marker becomes a parse error instead of an index of -1.
        int index = src.indexOf(what, from);
        if (index < 0)
        {
            throw error("`" + what + "' expected");
        }
        return index;
    }

    private static boolean isBlank(char ch)
    {
        // Only these four count, so a non-breaking space belongs to a name or text.
        return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
    }

    private IOException error(String message)
    {
        int line = 1;
        for (int i = 0; i < pos && i < src.length(); i++)
        {
            if (src.charAt(i) == '\n')
            {
                line++;
            }
        }
        // Returned rather than thrown so callers write throw error(...), which the compiler sees
        // as ending the branch.
        return new IOException("XML parse error at line " + line + ": " + message);
    }
}
