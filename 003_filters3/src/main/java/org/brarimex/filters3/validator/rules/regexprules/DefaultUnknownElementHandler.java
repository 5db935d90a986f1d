/*
 * Reports each unknown element to the listener at once, giving its markup and its path; finish
 * does nothing.
 */
package org.brarimex.filters3.validator.rules.regexprules;

import org.dom4j.Element;
import org.brarimex.filters3.validator.rules.PathUtil;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * This handler provides the standard non-filter specific message.
 * 
 */
class DefaultUnknownElementHandler extends UnknownElementHandler {

	@Override
	public void handle(Element element) {
		String displayString;
		// An element whose only content is one text node is shown as its own XML, for example
		// "<b>x</b>"; any other element goes through XmlUtils.
		if (element.isTextOnly() && element.content().size() == 1) {
			displayString = element.asXML();
		} else {
			displayString = XmlUtils.elementToString(element);
		}
		speak("Unknown element " + displayString + "." + EOL + "Specify translatability status for " + PathUtil.getPath(element));
	}

	@Override
	public void finish() {
	}

}
