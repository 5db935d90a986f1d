package org.brarimex.filters3.mydom.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.brarimex.filters3.mydom.Attribute;
import org.brarimex.filters3.mydom.Document;
import org.brarimex.filters3.mydom.Element;
import org.brarimex.filters3.mydom.Entity;
import org.brarimex.filters3.mydom.Node;
import org.brarimex.filters3.mydom.ProcessingInstruction;
import org.brarimex.filters3.pseudodom.PIAttribute;
import org.junit.jupiter.api.Test;

class ParserTest
{
    private static final String SOURCE = "\uFEFF<?xml version=\"1.0\"?>\r\n"
        + "<!DOCTYPE doc [\n  <!ENTITY prod \"Shop\">\n  <!ENTITY c '>'>\n]>\n"
        + "<?xml-stylesheet href=\"a.css\" type = 'text/css' alternate?>\n"
        + "<doc xmlns=\"urn:d\" xmlns:x=\"urn:x\">\n"
        + "  <!-- a comment -->\n"
        + "  <title lang = 'en'  >Fish &amp; chips &prod; &#169;&#x20AC;&nbsp;&zzz;</title>\n"
        + "  <x:item x:id=\"1\" note=\"a &quot;b&quot; &lt; c\"/>\n"
        + "  <p><![CDATA[<b>raw</b>]]>A &amp;nbsp; B</p >\n"
        + "</doc>\n";

    private static Document parse(String xml) throws IOException
    {
        return new Parser().parse(new StringReader(xml));
    }

    @Test
    void givesTheSourceBackUnchanged() throws Exception
    {
        Document doc = parse(SOURCE);
        assertTrue(doc.isHasBOM());
        assertEquals(SOURCE, doc.asXML());
        assertEquals("<?xml version=\"1.0\"?>", doc.getXmlDecl().asXML());
        assertEquals("doc", doc.getRootElement().getName().getName());
    }

    @Test
    void resolvesEntitiesAndSplitsTags() throws Exception
    {
        Element root = parse(SOURCE).getRootElement();
        Element title = root.elements().get(0);
        assertEquals("Fish & chips Shop \u00A9\u20AC\u00A0&zzz;", title.getText());
        Entity unknown = (Entity) title.content().get(title.content().size() - 1);
        assertEquals("zzz", unknown.getName());
        assertNull(unknown.getValue());

        List<Node> start = title.getStartTagContent();
        assertEquals("<title", start.get(0).asXML());
        Attribute lang = (Attribute) start.get(2);
        assertEquals('\'', lang.getQuote());
        assertEquals("en", lang.getValue().getText());
        assertEquals("  >", start.get(3).asXML() + start.get(4).asXML());
        assertEquals("</title>", title.getEndTagContent().get(0).asXML());

        Element item = root.elements().get(1);
        assertTrue(item.getEndTagContent().isEmpty(), "empty-element tag");
        assertEquals("a \"b\" < c", item.attribute("note").getValue().getText());
        assertEquals("urn:x", item.getName().getNamespace().getURI());
        assertEquals("/doc/x:item", item.getPath());

        Element p = root.elements().get(2);
        assertEquals("<b>raw</b>A &nbsp; B", p.getText());
        assertEquals("</p >", p.getEndTagContent().get(0).asXML());
    }

    @Test
    void readsTheDataOfAProcessingInstructionAsAttributes() throws Exception
    {
        ProcessingInstruction pi = (ProcessingInstruction) parse(SOURCE).content().stream()
            .filter(n -> n instanceof ProcessingInstruction).findFirst().get();
        assertEquals("xml-stylesheet", pi.getTarget());
        Map<String, PIAttribute> attrs = pi.getPIAttributes();
        assertEquals(List.of("href", "type", "alternate"), List.copyOf(attrs.keySet()));
        assertEquals("text/css", attrs.get("type").getValue());
        assertEquals("type = 'text/css'", attrs.get("type").getOriginal());
        assertNull(attrs.get("alternate"));
    }

    @Test
    void selectsNodesByXPath() throws Exception
    {
        Document doc = parse(SOURCE);
        assertEquals("title", ((Element) doc.selectSingleNode("/doc/title")).getName().getName(),
            "an unprefixed name finds elements of the default namespace");
        assertEquals(1, doc.selectNodes("//x:item").size());
        assertEquals("1", ((Attribute) doc.selectSingleNode("//x:item/@x:id")).getValue().getText());
        Element title = doc.getRootElement().elements().get(0);
        assertEquals("en", ((Attribute) title.selectSingleNode("@lang")).getValue().getText());
        assertEquals(3, doc.selectNodes("/doc/*").size());
        assertTrue(doc.selectNodes("//@*").stream().noneMatch(n -> ((Attribute) n).getName().getName().startsWith("xmlns")));
        assertNull(doc.selectSingleNode("//missing"));
        assertThrows(RuntimeException.class, () -> doc.selectNodes("//["));
    }

    @Test
    void refusesMalformedDocuments()
    {
        IOException ex = assertThrows(IOException.class, () -> parse("<a>\n<b>\n</a>"));
        assertTrue(ex.getMessage().contains("line 3"), ex.getMessage());
        assertThrows(IOException.class, () -> parse("<a>open"));
        assertThrows(IOException.class, () -> parse("<a/><b/>"));
        assertThrows(IOException.class, () -> parse("<a x=1/>"));
        assertThrows(IOException.class, () -> parse("<!-- only a comment -->"));
        assertThrows(IOException.class, () -> parse("text<a/>"));
    }
}
