/*
 * Parses the input as XML and loads validation rules from the same input. It then walks every
 * element depth first and checks that each one matches a rule. Unmatched elements go to an
 * UnknownElementHandler, and parse, rule and unexpected errors are sent to the listener as
 * messages. The handler type is chosen from createReport on the first verify call and is then
 * kept, so setters should be called before verifying.
 */
package org.brarimex.filters3.validator.rules.regexprules;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.filters3.common.ExtractorInput;
import org.brarimex.filters3.extractor.regexp.ValidationRule;
import org.brarimex.filters3.extractor.regexp.ValidationRules;
import org.brarimex.filters3.validator.rules.PathUtil;
import org.brarimex.filters3.validator.rules.RulesVerifier;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.xml.XmlParser;
import org.xml.sax.InputSource;

public class RegexpRulesVerifier implements RulesVerifier {

	/**
	 * The input source 
	 */
	private ExtractorInput input;

	/**
	 * Listener of unknown elements
	 */
	private ProcessStatusListener listener;

	/**
	 * Handler for unknown elements, which gives feedback to the listener.
	 */
	private UnknownElementHandler handler;

	/**
	 * If true, then create rules in report.
	 */
	private boolean createReport = false;

	/**
	 * If true, then show debug information.
	 */
	private boolean debug = false;

	public RegexpRulesVerifier(ExtractorInput input) {
		setInput(input);
	}

	@Override
	public boolean verify() {
		Document document;
		try {
			// getInputSource throws a RuntimeException when no source is set, and the Throwable
			// catch below turns that into a message and false.
			final InputSource inputSource = getInputSource(input);
			document = XmlParser.parseInputSource(inputSource);
		} catch (final Throwable ex) {
			// if the input document is not XML, we should certainly report
			speak("Input file is not valid XML: " + ex.getMessage());
			// Returns false here, so a non-XML input does not count as passing, and the message is
			// sent.
			return false;
		}

		// standard xml is parsed, now load the rules
		final ValidationRules rules = new ValidationRules();
		try {
			// A rules failure stops the walk before any element is checked.
			rules.loadRules(input.getRules());
		} catch (final Throwable ex) {
			// invalid rules
			speak("Rules file error: " + ex.getMessage());
			return false;
		}

		// create a handler
		if (handler == null) {
			// The handler is created only once, so changing createReport after the first verify
			// has no effect.
			if (createReport) {
				handler = new ReportUnknownElementHandler();
			} else {
				handler = new DefaultUnknownElementHandler();
			}
		}

		// The listener and rules are reassigned on every call, so a kept handler always sees the
		// current ones.
		handler.setListener(listener);
		handler.setValidationRules(rules);
		boolean result;
		try {
			result = verify(document, rules);
		} catch (final Throwable ex) {
			ex.printStackTrace();
			speak("Unexpected error validating rules: " + ex.getMessage());
			result = false;
		}

		// finish runs even when the walk failed, so the report handler still sends the report it
		// collected.
		handler.finish();

		return result;
	}

	private boolean verify(Document document, ValidationRules rules) {
		final Element root = document.getRootElement();
		return verifyElement(root, rules);
	}

	/**
	 * Looks up a rule in a fixed order and the first match wins: an attribute path with its value,
	 * then the single text child with its value, then the full element path, then the bare element
	 * name.
	 */
	@SuppressWarnings("unchecked")
	private boolean verifyElement(Element element, ValidationRules rules) {

		boolean result = true;

		String path = null;
		String value = null;

		ValidationRule rule = null;

		// merge adjacent text nodes before checking the content
		element.normalize();

		final List<Attribute> attributes = element.attributes();
		// The first attribute whose path and value match a rule decides the element; the remaining
		// attributes are not checked.
		for (int i = 0, max = attributes.size(); i < max; i++) {
			final Attribute attr = attributes.get(i);
			path = PathUtil.getPath(attr);
			value = attr.getValue();
			rule = rules.getElementRule(path, value);
			if (debug) {
				System.err.println("Attr=" + path + " = " + value);
				System.err.println("Rule=" + rule);
			}
			if (rule != null) {
				break;
			}
		}

		// This step is tried only when normalize has left exactly one text-only content node.
		if (rule == null && element.isTextOnly() && element.content().size() == 1) {
			final Node node = element.content().get(0);
			path = PathUtil.getPath(node);
			value = node.getText();
			rule = rules.getElementRule(path, value);
			if (debug) {
				System.err.println("Text=" + path + " = " + value);
				System.err.println("Rule=" + rule);
			}
		}

		if (rule == null) {
			path = PathUtil.getPath(element);
			rule = rules.getElementRule(path);
			if (debug) {
				System.err.println("Path=" + path);
				System.err.println("Rule=" + rule);
			}
		}
		if (rule == null) {
			// A bare name such as "b" matches an element of that name anywhere in the document.
			path = element.getName();
			rule = rules.getElementRule(path);
			if (debug) {
				System.err.println("Name=" + path);
				System.err.println("Rule=" + rule);
			}
		}

		// An unknown element makes the result false, but its children are still visited, so every
		// unknown element reaches the handler.
		if (rule == null) {
			handler.handle(element);
			result = false;
		} else if (rule.isContainsXml()) {
			// The element's trimmed text is parsed as a separate document and checked against the
			// same rules; that check's outcome replaces this element's result.
			final String xml = element.getText().trim();
			try {
				final Document doc = XmlParser.parseXml(xml);
				result = verify(doc, rules);
			} catch (final Throwable ex) {
				speak("Embedded XML Fragment could not be parsed: " + ex.getMessage());
				result = false;
			}
		}

		//verify next level of xml
		final List<Element> children = element.elements();
		for (int i = 0, max = children.size(); i < max; i++) {
			final Element child = children.get(i);
			// Because &= does not short-circuit, each child is verified even after an earlier
			// failure.
			result &= verifyElement(child, rules);
		}

		return result;
	}

	private InputSource getInputSource(ExtractorInput input) {
		InputSource is = null;
		// Sources are tried in order: bytes, then file, then string.
		if (input.getInputBytes() != null) {
			is = new InputSource(new ByteArrayInputStream(input.getInputBytes()));
		} else if (input.getInputFile() != null) {
			try {
				is = new InputSource(new FileInputStream(input.getInputFile()));
			} catch (final IOException ex) {
				throw new RuntimeException("invalid source url " + input.getInputFile(), ex);
			}
		} else if (input.getInputString() != null) {
			is = new InputSource(new StringReader(input.getInputString()));
		} else {
			throw new RuntimeException("no input source");
		}
		return is;
	}
	
	private void speak(String message) {
		if (listener != null) {
			try {
				// Messages always carry 0, 0 as progress values, and exceptions thrown by the
				// listener are swallowed.
				listener.listen(0, 0, message);
			} catch (final Throwable ignore) {
			}
		}
	}

	@Override
	public String getReport() {
		// A report exists only after verify has created a report handler; otherwise this returns
		// null.
		if (handler == null) {
			return null;
		}
		if (handler instanceof ReportUnknownElementHandler) {
			return ((ReportUnknownElementHandler) handler).getReport();
		}
		return null;
	}
	
	/**
	 * @return the input
	 */
	public ExtractorInput getInput() {
		return input;
	}

	/**
	 * @param input
	 *            the input to set
	 */
	@Override
	public void setInput(ExtractorInput input) {
		this.input = input;
	}

	/**
	 * @return the listener
	 */
	public ProcessStatusListener getListener() {
		return listener;
	}

	/**
	 * @param listener
	 *            the listener to set
	 */
	@Override
	public void setListener(ProcessStatusListener listener) {
		this.listener = listener;
	}

	/**
	 * @return the debug
	 */
	public boolean isDebug() {
		return debug;
	}

	/**
	 * @param debug the debug to set
	 */
	@Override
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * @return the createReport
	 */
	public boolean isCreateReport() {
		return createReport;
	}

	/**
	 * @param createReport the createReport to set
	 */
	@Override
	public void setCreateReport(boolean createReport) {
		this.createReport = createReport;
	}
}
