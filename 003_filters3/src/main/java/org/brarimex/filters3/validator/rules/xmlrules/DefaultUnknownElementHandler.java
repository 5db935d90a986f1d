/*
 * Reports each unknown element to the listener as soon as it is handed over, naming the element,
 * its path and the ruleset identifier to update; finish has nothing to flush.
 */
package org.brarimex.filters3.validator.rules.xmlrules;

import org.dom4j.Element;
import org.brarimex.filters3.validator.rules.PathUtil;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * Default unknown element handler.
 *
 */
class DefaultUnknownElementHandler extends UnknownElementHandler {

    /**
     * {@inheritDoc}
     */
    public void handle(String schemaIdentifier, Element element) {
        String displayString;
        // An element whose only content is one text node is shown with asXML; any other element,
        // including an empty one, goes through XmlUtils.elementToString.
        if (element.isTextOnly() && element.content().size() == 1) {
            displayString = element.asXML();
        } else {
            displayString = XmlUtils.elementToString(element);
        }
        speak("Unknown element " + displayString + "." + EOL
            + "Specify translatability status for " + PathUtil.getPath(element)
            + " in schema <ruleset identifier=\"" + schemaIdentifier
            + "\">.");
    }

    /**
     * {@inheritDoc}
     */
    public void finish() {
    }
}
