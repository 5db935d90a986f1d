package org.brarimex.filters3.validator.rules.xmlrules;

import org.dom4j.Element;
import org.brarimex.filters3.extractor.xml2.XmlValidationRules;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;

/**
 * Unknown Element Handler
 * 
 *
 */
abstract class UnknownElementHandler {

    /**
     * Platform line separator, so report text matches the local convention.
     */
    protected static transient String EOL = System
        .getProperty("line.separator");

    private XmlValidationRules rules;
    private ProcessStatusListener listener;

    /**
     * The validation rules.
     */
    public void setValidationRules(XmlValidationRules rules) {
        this.rules = rules;
    }

    /**
     * Set the status listener to report errors back on.
     */
    public void setListener(ProcessStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Send msg to the listener.
     * 
     * @param msg
     *            to send
     */
    protected void speak(String msg) {
        // Without a listener, messages are dropped silently.
        if (listener != null) {
            // Listener failures are swallowed so reporting can never abort validation.
            try {
                listener.listen(0, 0, msg);
            } catch (Throwable ex) {
                // ignore
            }
        }
    }

    /**
     * Callback to handle unknown element.
     * 
     * @param schemaIdentifier
     * @param element
     */
    public abstract void handle(String schemaIdentifier, Element element);

    /**
     * Called to indicate processing has been completed.
     */
    public abstract void finish();

    public XmlValidationRules getValidationRules() {
        return rules;
    }
}
