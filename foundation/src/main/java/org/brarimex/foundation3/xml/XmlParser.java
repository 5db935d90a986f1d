package org.brarimex.foundation3.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Parses XML into dom4j documents. External DTDs and entities are not read (they resolve to
 * nothing), so documents that name a DTD which is not at hand still parse. Parse errors are
 * thrown as RuntimeException.
 */
public final class XmlParser {
    private XmlParser() {
    }

    public static Document parseXmlFile(String filename) {
        // Read by URI, so the parser takes the encoding from the byte order mark or the
        // declaration.
        return parseInputSource(new InputSource(new File(filename).toURI().toString()));
    }

    /**
     * @param encoding the Java or IANA encoding to read the file in, overriding its declaration
     */
    public static Document parseXmlFile(String filename, String encoding) {
        // The reader decides the decoding, so the encoding in the file's own declaration is not
        // used.
        try (Reader reader = new InputStreamReader(new FileInputStream(filename), encoding)) {
            InputSource source = new InputSource(reader);
            // Gives the parser the file's location, as the one-argument form does, while the text
            // comes from the reader.
            source.setSystemId(new File(filename).toURI().toString());
            return parseInputSource(source);
        } catch (IOException ex) {
            // Only opening or reading the file fails here; parse errors come from parseInputSource
            // as RuntimeException.
            throw new RuntimeException("Cannot read " + filename + ": " + ex.getMessage(), ex);
        }
    }

    public static Document parseXml(String xml) {
        return parseInputSource(new InputSource(new StringReader(xml)));
    }

    public static Document parseInputStream(InputStream in) {
        return parseInputSource(new InputSource(in));
    }

    /**
     * Parses XML content that need not have a single root (text and elements).
     *
     * @return a "fragment" element holding the content
     */
    public static Element parseXmlFragment(String xml) {
        // The wrapper root lets several top-level elements and text parse together. The xml must
        // not carry its own XML declaration or DOCTYPE, because these cannot follow the wrapper's
        // start tag.
        return parseXml("<fragment>" + xml + "</fragment>").getRootElement();
    }

    /**
     * Parses XLIFF content (for example the inside of a target) in the XLIFF namespace.
     *
     * @param xml the content
     * @param namespaceDeclaration the namespace declaration, for example
     *            xmlns="urn:oasis:names:tc:xliff:document:1.2"
     * @return a "target" element in that namespace holding the content
     */
    public static Element parseXliffFragment(String xml, String namespaceDeclaration) {
        // namespaceDeclaration goes into the start tag as it is, so it must be a complete
        // attribute such as xmlns="...".
        return parseXml("<target " + namespaceDeclaration + ">" + xml + "</target>").getRootElement();
    }

    public static Document parseInputSource(InputSource source) {
        SAXReader reader = new SAXReader();
        // Every external DTD or entity reads as empty, so a missing DTD does not fail the parse.
        // Entities declared only in such a DTD are then undeclared, and a reference to one is a
        // parse error.
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        try {
            return reader.read(source);
        } catch (DocumentException ex) {
            // Wrapped as unchecked, so callers need not handle DocumentException; the cause is
            // kept.
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }
}
