/*
 * Checks the text codecs through fixed examples. Each assertion pins what one encoder or decoder
 * yields for a short input: XML and HTML entities, Java properties, message formats and Unicode
 * escapes, and JavaScript, CSS and Visual Basic strings. The tests share no state, and every codec
 * is built fresh. Where a CodesetChecker is given, it names the encoding whose missing characters
 * must stay escaped.
 */
package org.brarimex.foundation3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.brarimex.foundation3.codec.CodesetChecker;
import org.brarimex.foundation3.codec.CssCodec;
import org.brarimex.foundation3.codec.HtmlCodec;
import org.brarimex.foundation3.codec.JavaMessageFormatCodec;
import org.brarimex.foundation3.codec.JavaPropertiesCodec;
import org.brarimex.foundation3.codec.JavaPropertiesTextCodec;
import org.brarimex.foundation3.codec.JavaUnicodeCodec;
import org.brarimex.foundation3.codec.JavascriptCodec;
import org.brarimex.foundation3.codec.VisualBasicCodec;
import org.brarimex.foundation3.codec.XmlCodec;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;
import org.junit.jupiter.api.Test;

class CodecTest {

    @Test
    void xmlAndHtml() {
        XmlCodec xml = new XmlCodec();
        // The five XML entities and the hex reference decode, but &nbsp; is left as written.
        assertEquals("a <b> & 'c' \u00e9 &nbsp;", xml.decode("a &lt;b&gt; &amp; &apos;c&apos; &#xE9; &nbsp;"));
        // Full encoding escapes both kinds of quote, while the single-quote variant below leaves
        // the double quote plain.
        assertEquals("&lt;&quot;&apos;", XmlUtils.encodeXmlEntitiesFull("<\"'"));
        assertEquals("\"&apos;", XmlUtils.encodeXmlEntitiesSingleQuote("\"'"));
        // the whole element, as SDLXLIFF merging parses it back alone
        org.dom4j.Element g = XmlParser.parseXml("<x:g xmlns:x=\"urn:x\" id=\"3\"><x:mrk mtype=\"seg\">a</x:mrk></x:g>")
                .getRootElement();
        // The prefix and the xmlns declaration go from the element and its child, and the
        // attributes stay.
        assertEquals("<g id=\"3\"><mrk mtype=\"seg\">a</mrk></g>", XmlUtils.asXmlNoNamespace(g));

        HtmlCodec html = new HtmlCodec();
        // The named entity for é and &nbsp; are produced, yet the angle brackets of <b> are left
        // unescaped.
        assertEquals("caf&eacute;&nbsp;<b>", html.encode("caf\u00e9\u00a0<b>"));
        // An unknown name such as &bogus; passes through unchanged, while &amp; and &lt; decode.
        assertEquals("caf\u00e9\u00a0\u20ac & &bogus; <", html.decode("caf&eacute;&nbsp;&#8364; &amp; &bogus; &lt;"));
        assertEquals('\u00e9', html.decodeEntity("&eacute;"));
        // An unknown entity is reported through the NOT_AN_ENTITY value instead of a character.
        assertEquals(HtmlCodec.NOT_AN_ENTITY, html.decodeEntity("&bogus;"));
        // a character the target encoding lacks stays an entity
        assertEquals("&#8364; \u00e9", html.decodeString("&#8364; &eacute;", new CodesetChecker("ISO-8859-1")));
    }

    @Test
    void javaProperties() {
        JavaPropertiesCodec props = new JavaPropertiesCodec();
        props.setCodesetChecker(new CodesetChecker("ISO-8859-1"));
        assertEquals("a\\\\b\\n\u00e9\\u20AC=x", props.encode("a\\b\n\u00e9\u20ac=x"));
        // A backslash at line end joins the next line and drops its leading spaces, so "x " meets
        // "next". The escape \= decodes to a plain =.
        assertEquals("a\\b\n\u20ac=x next", props.decode("a\\\\b\\n\\u20ac\\=x \\\n    next"));

        JavaPropertiesTextCodec text = new JavaPropertiesTextCodec();
        assertEquals("\\ \\ a b\\=c\\:d\\#\\!\\u00E9", text.encode("  a b=c:d#!\u00e9"));

        JavaMessageFormatCodec msg = new JavaMessageFormatCodec();
        assertEquals("it''s {0}\\n", msg.encode("it's {0}\n"));
        assertEquals("it's {0}\n", msg.decode("it''s {0}\\n"));

        JavaUnicodeCodec unicode = new JavaUnicodeCodec();
        // The backslash-n already in the input is plain text, so encoding leaves it alone.
        assertEquals("\\u00E9\\n", unicode.encode("\u00e9\\n"));
        assertEquals("\u00e9\\n\\\\u0041", unicode.decode("\\u00e9\\n\\\\u0041"));
    }

    @Test
    void scriptsAndStyles() {
        assertEquals("say \"hi\"\n\u00e9\u00e9\uD83D\uDE00 ab q", JavascriptCodec.decodeString("say \\\"hi\\\"\\n\\xe9\\u00e9\\u{1F600} a\\\nb \\q"));
        assertEquals("a &lt; b", JavascriptCodec.encodeStringForXliff("a < b"));

        CssCodec css = new CssCodec();
        // The single space after a hex escape is swallowed, both for \e9 and for the full
        // six-digit \0000e9, so the two spaces that follow leave one.
        assertEquals("\u00e9t\u00e9 \"x\"", CssCodec.decodeString("\\e9 t\\0000e9  \\\"x\\\""));
        // A backslash-newline inside a quoted token is removed, and the quotes stay.
        assertEquals("'ab'", CssCodec.cleanupStringToken("'a\\\nb'"));
        // \A gives a newline and takes the following space with it, and \' gives an apostrophe.
        assertEquals("it's\nx", css.decode("it\\'s\\A x"));

        VisualBasicCodec vb = new VisualBasicCodec();
        // Doubled quotes collapse to one.
        assertEquals("say \"hi\"", vb.decode("say \"\"hi\"\""));
    }
}
