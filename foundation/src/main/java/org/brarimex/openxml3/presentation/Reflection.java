package org.brarimex.openxml3.presentation;

/** The reflection effect of a portion, kept as the XML of its a:reflection element. */
public class Reflection {
    /**
     * This stays null until set.
     */
    private String xmlString;

    public String getXmlString() {
        return xmlString;
    }

    public void setXmlString(String xmlString) {
        this.xmlString = xmlString;
    }
}
