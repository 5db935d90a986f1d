// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import org.apache.poi.ooxml.POIXMLProperties;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;

/** The core, extended and custom properties of the package. */
class DocumentProperties implements IDocumentProperties {
    private final POIXMLProperties.CoreProperties core;
    private final POIXMLProperties.ExtendedProperties extended;
    private final POIXMLProperties.CustomProperties custom;

    DocumentProperties(POIXMLProperties properties) {
        core = properties.getCoreProperties();
        extended = properties.getExtendedProperties();
        custom = properties.getCustomProperties();
    }

    public String getAuthor() {
        return core.getCreator();
    }

    public void setAuthor(String value) {
        core.setCreator(value);
    }

    public String getCategory() {
        return core.getCategory();
    }

    public void setCategory(String value) {
        core.setCategory(value);
    }

    public String getComments() {
        return core.getDescription();
    }

    public void setComments(String value) {
        core.setDescription(value);
    }

    public String getCompany() {
        return extended.getCompany();
    }

    public void setCompany(String value) {
        extended.setCompany(value);
    }

    public String getHyperlinkBase() {
        return extended.getHyperlinkBase();
    }

    public void setHyperlinkBase(String value) {
        extended.setHyperlinkBase(value);
    }

    public String getKeywords() {
        return core.getKeywords();
    }

    public void setKeywords(String value) {
        core.setKeywords(value);
    }

    public String getManager() {
        return extended.getManager();
    }

    public void setManager(String value) {
        extended.setManager(value);
    }

    public String getSubject() {
        return core.getSubject();
    }

    public void setSubject(String value) {
        core.setSubjectProperty(value);
    }

    public String getTitle() {
        return core.getTitle();
    }

    public void setTitle(String value) {
        core.setTitle(value);
    }

    public int getCountOfCustomProperties() {
        return custom.getUnderlyingProperties().sizeOfPropertyArray();
    }

    public String getCustomPropertyName(int index) {
        return custom.getUnderlyingProperties().getPropertyArray(index).getName();
    }

    /** The value of a custom property (String, Integer, Double, Boolean or Date), or null. */
    public Object get_Item(String name) {
        CTProperty p = custom.getProperty(name);
        if (p == null) {
            return null;
        }
        if (p.isSetLpwstr()) {
            return p.getLpwstr();
        }
        if (p.isSetLpstr()) {
            return p.getLpstr();
        }
        if (p.isSetI4()) {
            return p.getI4();
        }
        if (p.isSetR8()) {
            return p.getR8();
        }
        if (p.isSetBool()) {
            return p.getBool();
        }
        if (p.isSetFiletime()) {
            return p.getFiletime().getTime();
        }
        return null;
    }

    public void setCustomPropertyValue(String name, String value) {
        CTProperty p = custom.getProperty(name);
        if (p == null) {
            custom.addProperty(name, value);
        } else {
            p.setLpwstr(value);
        }
    }
}
