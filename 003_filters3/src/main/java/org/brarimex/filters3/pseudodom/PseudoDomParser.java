package org.brarimex.filters3.pseudodom;

import java.util.Properties;

/**
 * Lightweight tag scanner, not a full XML parser: it does not handle comments, CDATA, entities or
 * a '>' inside quoted attribute values. It keeps working state in fields, so one instance must not
 * parse two strings at once.
 */
public class PseudoDomParser {

	PseudoDomHandler m_handler;
	
	int m_maxLen;
	int m_start;
	int m_end;

	StringBuffer m_tagName;
	StringBuffer m_attrName;
	StringBuffer m_attrValue;
	Properties m_attributes;

	public PseudoDomParser(PseudoDomHandler p_handler) {
		m_handler = p_handler;
	}
	
	/**
	 * Buffers are created once and reused across parses; only the positions and the length are
	 * reset here.
	 */
	private void init(String xml) {
		if (m_tagName == null) {
			m_tagName = new StringBuffer(32);
		}

		if (m_attrName == null) {
			m_attrName = new StringBuffer(32);
		}

		if (m_attrValue == null) {
			m_attrValue = new StringBuffer(32);
		}

		if (m_attributes == null) {
			m_attributes = new Properties();
		}

		m_end = 0;
		m_start = 0;
		m_maxLen = xml.length();
	}

	private void reset() {
		m_tagName.setLength(0);
		m_attrName.setLength(0);
		m_attrValue.setLength(0);
		m_attributes.clear ();
	}

	
	/**
	 * Splits the input into text runs and tags, reporting each to the handler. Text between two
	 * tags is reported as one handleText call; empty runs are skipped. A '<' with no closing '>'
	 * throws a RuntimeException, and so does a tag cut short so that a charAt runs past the end.
	 */
	public void parse(String p_xml) {
		
		init(p_xml);
		
		m_handler.handleStart();
	
		boolean bInTag = false;

		int i = 0;

		try {
	
			for (; i < m_maxLen; i ++) {

				char ch = p_xml.charAt(i);

				if (bInTag) {
					if (ch == '>') {

						// Process the tag
						m_end = i + 1;
						processTag(p_xml, m_start, m_end);
						bInTag = false;
	
						// reset the start position
						m_start = m_end = i + 1;
					}
				}
				else {
					if (ch == '<') {

						// Is there any text to process?
						m_end = i;
	
						// Adjacent tags such as "<a><b>" leave start equal to end, so no empty
						// text is reported.
						if (m_start < m_end) {
							m_handler.handleText(p_xml.substring(m_start, m_end));
						}
	
						// reset the start position
						bInTag = true;
						m_end = i;
						m_start = i;
					}
				}
			}
	
			// Trailing text after the last tag is flushed here; being still inside a tag at the
			// end means an unclosed '<'.
			if (i > m_start) {
				if (bInTag) {
					throw new RuntimeException("invalid XML string `" + p_xml + "'");
				}
	
				m_end   = m_maxLen;
				m_handler.handleText(p_xml.substring(m_start, m_end));
			}
	
		} catch (IndexOutOfBoundsException ex) {
			throw new RuntimeException("invalid XML string `" + p_xml + "'", ex);
		}

		m_handler.handleStop();
		
		// Clears the buffers only after a successful parse; an exception leaves them dirty until
		// the next run.
		reset();
	}
	
	private int eatWhitespaces(String p_xml, int p_index) {
		int i = p_index;
		for (; i < m_maxLen && Character.isWhitespace(p_xml.charAt(i)); i ++) { 
		}
		return i;
	}

	/**
	 * Parses one tag spanning p_min (the '<') up to p_max (just past the '>'). For example "<a
	 * x=\"1\"/>" gives name "a", attribute x=1, and is reported as a start tag followed by an end
	 * tag.
	 */
	private void processTag(String p_xml, int p_min, int p_max) {
	
		// Whitespace right after '<' is allowed, so "< /a>" is read as an end tag.
		int i = eatWhitespaces(p_xml, p_min + 1);
	
		char ch = p_xml.charAt(i);
	
		boolean bEndTag = ch == '/';
		if (bEndTag) {
			i ++;
			ch = p_xml.charAt(i);
		}
	
		// read the tag name
		for (; !Character.isWhitespace(ch) && ch != '>' && ch != '/'; i ++, ch = p_xml.charAt(i)) {
			m_tagName.append(ch);
		}
	
		boolean bEmptyTag = ch == '/';
		if (bEmptyTag) {
			// process empty tag
			m_attributes = new Properties ();
			i ++;
			ch = p_xml.charAt(i);
		}
	
		if (!bEndTag && !bEmptyTag) {
			
			// read the attributes
			m_attributes = new Properties ();
			while (i < p_max) {
	
				// read the attribute name
				i = eatWhitespaces(p_xml, i);
				ch = p_xml.charAt(i);
	
				if (ch == '>') { // end of tag
					break;
				}
				
				// Guards against whitespace that runs up to the closing '>' boundary.
				if (i >= p_max) {
					break;
				}
				
				if (ch == '/') { // empty tag
					bEmptyTag = true;
					break;
				}
	
				for (; !Character.isWhitespace(ch) && ch != '='; i ++, ch = p_xml.charAt(i)) {
					m_attrName.append(ch);
				}
	
				// eat whitespaces
				i = eatWhitespaces(p_xml, i);
				ch = p_xml.charAt(i);
	
				// no equal sign found
				if (ch != '=') {
					throw new RuntimeException("invalid XML string `" + p_xml + "'");
				}
	
				// read the attribute value
				for (; ch != '"'; i ++, ch = p_xml.charAt(i)) {
				}
	
				for (i ++, ch = p_xml.charAt(i); ch != '"'; i ++, ch = p_xml.charAt(i)) {
					m_attrValue.append(ch);
				}
	
				i ++;
	
				m_attributes.put(m_attrName.toString(), m_attrValue.toString());
				m_attrName.setLength(0);
				m_attrValue.setLength(0);
			}
		}

		String tag = m_tagName.toString();
		m_tagName.setLength(0);
		
		// process the tag
		if (bEndTag) {
			// End tags reach this point with m_attributes still
			// holding the set from the previous start tag.
			m_handler.handleEndTag(tag, p_xml.substring(p_min, p_max));
		}
		else 
		if (bEmptyTag) {
			// an empty tag is reported as a start tag followed by an end tag
			m_handler.handleStartTag(tag, m_attributes, p_xml.substring(p_min, i) + ">");
			m_handler.handleEndTag(tag, "</" + tag + ">");
		}
		else {
			m_handler.handleStartTag(tag, m_attributes, p_xml.substring(p_min, p_max));
		}
	}	
	
}
