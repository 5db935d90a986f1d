/*
 * Streams the file through SAX, counting how deep the parser is inside elements named by
 * XliffTag.SEGMENT. A "sub" element met at depth above zero sets the result. Namespace prefixes
 * are dropped before names are compared.
 */
package org.brarimex.filters3.xliff.filter;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.brarimex.foundation3.xliff.XliffTag;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Tells whether an XLIFF file holds a "sub" element inside a trans-unit, reading it as a stream
 * so that SubRelocator only runs on files that need it.
 */
public class SubChecker {

	public boolean checkSub(String fileName) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// External entities and external DTDs are not loaded, so the parse reads only the given
		// file.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = factory.newSAXParser();

		SubHandler handler = new SubHandler();
		parser.parse(new File(fileName), handler);
		return handler.found;
	}

	private static class SubHandler extends DefaultHandler {

		/**
		 * A count rather than a flag, so a unit nested in another still counts as inside until the
		 * outer one closes.
		 */
		private int unitDepth = 0;

		private boolean found = false;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			String name = localName(qName);
			if (XliffTag.SEGMENT.tag().equals(name)) {
				unitDepth++;
			} else if (unitDepth > 0 && "sub".equals(name)) {
				// Stays true once set, although parsing continues to the end of the file.
				found = true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (XliffTag.SEGMENT.tag().equals(localName(qName))) {
				unitDepth--;
			}
		}

		/**
		 * For example, "x:sub" becomes "sub". A name with no colon is returned as it is.
		 */
		private static String localName(String qName) {
			int colon = qName.indexOf(':');
			return colon < 0 ? qName : qName.substring(colon + 1);
		}
	}
}
