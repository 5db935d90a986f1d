/*
 * Turns JavaScript and JSON parse events into a PseudoDom: code, comments, quotes and whitespace
 * go to the skeleton, and string contents that pass the filters become translatable segments.
 * Literals joined by '.' operators build a key in m_key until a ';' or an end of line, and
 * ExtractionRules use that key to decide whether a string in the same statement is extracted.
 * Strings that look like HTML go through the extractor's "html" sub-extractor, after escaped
 * quotes in their tags are unescaped. handleStart, or setKey(StringBuffer), must run before any
 * event that uses m_key.
 */
package org.brarimex.filters3.extractor.javascript;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.ExtractorInput;
import org.brarimex.filters3.pseudodom.DocumentElement;
import org.brarimex.filters3.pseudodom.PseudoDom;
import org.brarimex.filters3.pseudodom.TranslatableElement;
import org.brarimex.foundation3.codec.JavascriptCodec;
import org.brarimex.foundation3.core.utils.Text;

public class ExtractionHandler implements ParseEvents {
	private PseudoDom m_output = null;
	private Extractor m_extractor = null;

	// when set, whitespace goes to translatable content instead of skeleton
	private boolean m_whiteToTranslatable = false;

	private ExtractionRules m_rules = null;

	private StringBuffer m_key;

	/**
	 * Matches from '<' to the first '>', skipping tags that start with "<!--" or end with "/>",
	 * "-->" or "=>"; closing tags such as "</b>" match too.
	 */
	private Pattern patternHtmlOpenTag = Pattern.compile("<(?!\\!--)([^>]+)(?<!(/|--|=))>", Pattern.CASE_INSENSITIVE);
	
	/**
	 * These flags are cleared and set by removeEscapedQuoteCharacter for each string, and are read by
	 * the HTML switch that follows it.
	 */
	private boolean isQuoteEscaped = false;

	private boolean isQuoteEscapedWithTripleEscapedCharacters = false;

	ExtractionHandler(ExtractorInput p_input, PseudoDom p_output, Extractor p_extractor, ExtractionRules p_rules)
			throws ExtractorException {
		m_output = p_output;
		m_extractor = p_extractor;
		m_rules = p_rules;
	}

	public void handleStart() {
		m_key = new StringBuffer();
	}

	public void handleFinish() {
	}

	public void handleWhite(String s) {
		// Whitespace becomes translatable only when the flag is set and the extractor is not in an
		// excluded region, followed by javascript/string attributes.
		if (m_whiteToTranslatable && !m_extractor.exclude()) {
			m_output.addTranslatable(s);
			m_output.setTranslatableAttrs("javascript", null, "string");
		} else {
			m_output.addSkeleton(s);
		}
	}

	public void handleEndOfLine(String s) {
		if (m_whiteToTranslatable && !m_extractor.exclude()) {
			m_output.addTranslatable(s);
			m_output.setTranslatableAttrs("javascript", null, "string");
		} else {
			m_output.addSkeleton(s);
		}

		// Ending the line also ends the key, so a string on the next line is not matched against
		// this line's path.
		m_key.setLength(0);
	}

	public void handleComment(String s, int commentType) {
		switch (commentType) {
		case SINGLE_LINE_COMMENT:
			m_extractor.readMetaMarkup(s.substring(2));
			break;

		case MULTI_LINE_COMMENT:
			m_extractor.readMetaMarkup(s.substring(2, s.length() - 2));
			break;

		case CRIPPLED_SINGLE_LINE_COMMENT:
			break;
		}

		m_output.addSkeleton(s);
	}

	public void handleCDO(String s) {
		m_output.addSkeleton(s);
	}

	public void handleCDC(String s) {
		m_output.addSkeleton(s);
	}

	public void handleLiteral(String s) {
		m_key.append(s);
		m_output.addSkeleton(s);
	}

	/**
	 * Every branch writes the key to the skeleton unchanged, at most in three pieces; the filters
	 * only decide how it is split.
	 */
	public void handleJSONKey(String s) {
		s = Text.removeCRNL(s);

		// skip empty strings
		int len = s.length();
		if (len > 2 && !m_extractor.exclude() && isExtractable(s)) {
			String text = JavascriptCodec.decodeString(s.substring(1, len - 1));

			if (Text.isBlank(text)) {
				m_output.addSkeleton(s);
				return;
			}

			// save the quote
			m_output.addSkeleton(s.substring(0, 1));

			// JSON keys are never translatable; the text goes to the skeleton as written, between the
			// original quotes.
			m_output.addSkeleton(s.substring(1, len - 1));

			// save the quote
			m_output.addSkeleton(s.substring(len - 1, len));
		} else {
			m_output.addSkeleton(s);
		}
	}

	public void handleString(String s) {
		s = Text.removeCRNL(s);

		// skip empty strings
		int len = s.length();
		// len > 2 sends "" and '' straight to the skeleton, as happens for excluded regions and
		// filtered strings.
		if (len > 2 && !m_extractor.exclude() && isExtractable(s)) {
			String text = JavascriptCodec.decodeString(s.substring(1, len - 1));

			if (Text.isBlank(text)) {
				m_output.addSkeleton(s);
				return;
			}

			// save the quote
			m_output.addSkeleton(s.substring(0, 1));

			String key = m_key.toString();

			// hint this is a HTML text segment we can switch to the HTML extractor
			int pos;
			// HTML only when the first '>' comes after the first '<': "<b>x</b>" switches, while
			// "a<b" and "x>y<b>" stay plain.
			if ((pos = text.indexOf('<')) != -1 && text.indexOf('>') > pos) {
				if (!this.isKeyExtractable(key)) {
					// A key the rules reject keeps the raw, still-encoded text in the skeleton.
					m_output.addSkeleton(s.substring(1, len - 1));
				} else {
					// Sets the quote flags that switchToHtml reads, so it must run just before the
					// switch.
					text = removeEscapedQuoteCharacter(text);

					try {
						switchToHtml(text);
					} catch (ExtractorException ex) {
						// fall through to behave normally
						m_output.addTranslatable(JavascriptCodec.encodeStringForXliff(text));
						m_output.setTranslatableAttrs("javascript", null, "string");
					}
				}
			} else {
				if (!isKeyExtractable(key)) {
					m_output.addSkeleton(s.substring(1, len - 1));
				} else {
					m_output.addTranslatable(JavascriptCodec.encodeStringForXliff(text));
					m_output.setTranslatableAttrs("javascript", null, "string");
				}
			}

			// save the quote
			m_output.addSkeleton(s.substring(len - 1, len));
		} else {
			m_output.addSkeleton(s);
		}
	}

	public void handleKeyword(String s) {
		m_output.addSkeleton(s);
	}

	public void handleOperator(String s) {
		// ';' ends the key; '.' is appended only after a literal has started it, and operators
		// such as '=' leave it as is, so in "a.b = 'x'" the string is checked against "a.b".
		if (StringUtils.equals(";", s)) {
			m_key.setLength(0);
		} else if (m_key.length() > 0) {
			// sequence like v.style..v.visibility=\"visible\"";
			if (StringUtils.equals(".", s)) {
				m_key.append(s);
			}
		}

		m_output.addSkeleton(s);
	}

	/**
	 * True for a key listed under translatablekeys (compared lower-cased), for extraction mode
	 * "all", or for a key listed exactly, case included, under translatabletext_javascript.
	 */
	private boolean isKeyExtractable(String key) {
		return m_rules.isTranslatableJSONKey(key) || m_rules.doExtractJavacriptTextAll()
				|| (!m_rules.doExtractJavacriptTextAll() && m_rules.doExtractJavascriptKey(key));
	}

	/**
	 * Tests the raw text between the quotes, before decoding; the image-name check is
	 * case-sensitive, so "a.PNG" is still extractable.
	 */
	private boolean isExtractable(String s) {
		if (s.length() < 2) {
			return false;
		}

		String temp = s.substring(1, s.length() - 1);

		// not extraction support?
		if (!m_extractor.getExtractionSupport().isExtractable(temp)) {
			return false;
		}

		// magic patterns
		if ("undefined".equals(temp) || "\"".equals(temp) || "'".equals(temp) || "'>".equals(temp) || ":".equals(temp)
				|| "-".equals(temp) || "&".equals(temp) || temp.indexOf("script") >= 0) {
			return false;
		}

		// skip image file names
		if (temp.endsWith(".gif") || temp.endsWith(".jpg") || temp.endsWith(".png")) {
			return false;
		}

		return true;
	}

	/**
	 * The html extractor's elements are appended in order; within translatable elements only
	 * String content is rewritten, each single quote becoming a double quote.
	 */
	private void switchToHtml(String input) throws ExtractorException {
		PseudoDom output = m_extractor.switchExtractor("html", input);

		Iterator<DocumentElement> it = output.iterator();
		while (it.hasNext()) {
			DocumentElement element = it.next();
			if (element instanceof TranslatableElement) {
				TranslatableElement transElement = (TranslatableElement) element;
				List<Object> contents = transElement.getContent();
				int max = contents.size();
				Object content;
				String str;
				for (int i = 0; i < max; i++) {
					content = contents.get(i);
					if (content instanceof String) {
						str = (String) content;

						StringBuffer sb = new StringBuffer();

						for (char c : str.toCharArray()) {
							if (c == '\'') {
								// isQuoteEscaped takes precedence: the quote becomes \", with only
								// the triple flag \\\", and with neither a bare ".
								if (isQuoteEscaped) {
									sb.append("\\").append("\"");
									continue;
								} else if (isQuoteEscapedWithTripleEscapedCharacters) {
									// \\\"escaped\\\"content
									sb.append("\\").append("\\").append("\\").append("\"");
									continue;
								} else {
									sb.append("\"");
									continue;
								}
							}
							sb.append(c);
						}

						contents.set(i, sb.toString());
					}
				}
			}

			m_output.addDocumentElement(element);
		}
	}

	/*
	 * This method searches for occurrences of HTML open tags and after it removes the escape character from all quote
	 * characters
	 * (\" -> " and \\\" -> ")
	 */
	private String removeEscapedQuoteCharacter(String text) {
		// Both flags are reset for each string and stay set once any tag in it needed them.
		isQuoteEscaped = false;
		isQuoteEscapedWithTripleEscapedCharacters = false;
		StringBuffer stringBuffer = new StringBuffer();
		Matcher matcher = patternHtmlOpenTag.matcher(text);
		int pos = 0;
		while (matcher.find(pos)) {
			if (matcher.start() > pos) {
				stringBuffer.append(text.substring(pos, matcher.start()));
			}
			String groupText = matcher.group();
			StringBuffer subGroupText = new StringBuffer();
			char[] cArray = groupText.toCharArray();
			for (int i = 0; i < cArray.length; i++) {
				// i > 3 keeps the i - 3 lookback in bounds. In <a href=\"x\"> one backslash is
				// dropped before each quote; after three backslashes all three go; after exactly
				// two nothing changes.
				if (i > 3 && (cArray[i] == '"' || cArray[i] == '\'')) {
					if (cArray[i - 1] == '\\' &&
							cArray[i - 2] == '\\' &&
							cArray[i - 3] == '\\') {
						subGroupText.setLength(subGroupText.length() - 3);
						isQuoteEscapedWithTripleEscapedCharacters = true;
					} else if (cArray[i - 1] == '\\' && cArray[i - 2] != '\\') {
						subGroupText.setLength(subGroupText.length() - 1);
						isQuoteEscaped = true;
					}
					subGroupText.append(cArray[i]);
				} else {
					subGroupText.append(cArray[i]);
				}
			}
			stringBuffer.append(subGroupText);
			pos = matcher.end();
		}
		if (pos < text.length()) {
			stringBuffer.append(text.substring(pos));
		}
		return stringBuffer.toString();
	}

	/**
	 * Stores the given buffer itself, so later appends and clears act on the caller's buffer.
	 */
	public void setKey(StringBuffer p_key) {
		this.m_key = p_key;
	}

	/**
	 * Needs an existing buffer from handleStart or setKey(StringBuffer).
	 */
	public void setKey(String p_key) {
		m_key.setLength(0);
		m_key.append(p_key);
	}

	public String getKey() {
		return m_key.toString();
	}
}
