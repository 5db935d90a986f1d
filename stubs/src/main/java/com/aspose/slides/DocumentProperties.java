// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import java.util.ArrayList;
import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.ooxml.POIXMLProperties;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;

/**
 * The document properties: the core, extended and custom properties of a .pptx package, or the
 * summary and document summary information of a .ppt file (which has no hyperlink base here).
 */
class DocumentProperties implements IDocumentProperties {
    private final POIXMLProperties.CoreProperties core;
    private final POIXMLProperties.ExtendedProperties extended;
    private final POIXMLProperties.CustomProperties custom;
    private final SummaryInformation summary;
    private final DocumentSummaryInformation documentSummary;

    DocumentProperties(POIXMLProperties properties) {
        core = properties.getCoreProperties();
        extended = properties.getExtendedProperties();
        custom = properties.getCustomProperties();
        summary = null;
        documentSummary = null;
    }

    DocumentProperties(SummaryInformation summary, DocumentSummaryInformation documentSummary) {
        core = null;
        extended = null;
        custom = null;
        this.summary = summary != null ? summary : new SummaryInformation();
        this.documentSummary = documentSummary != null ? documentSummary : new DocumentSummaryInformation();
    }

    public String getAuthor() {
        return core != null ? core.getCreator() : summary.getAuthor();
    }

    public void setAuthor(String value) {
        if (core != null) {
            core.setCreator(value);
        } else {
            summary.setAuthor(value);
        }
    }

    public String getCategory() {
        return core != null ? core.getCategory() : documentSummary.getCategory();
    }

    public void setCategory(String value) {
        if (core != null) {
            core.setCategory(value);
        } else {
            documentSummary.setCategory(value);
        }
    }

    public String getComments() {
        return core != null ? core.getDescription() : summary.getComments();
    }

    public void setComments(String value) {
        if (core != null) {
            core.setDescription(value);
        } else {
            summary.setComments(value);
        }
    }

    public String getCompany() {
        return extended != null ? extended.getCompany() : documentSummary.getCompany();
    }

    public void setCompany(String value) {
        if (extended != null) {
            extended.setCompany(value);
        } else {
            documentSummary.setCompany(value);
        }
    }

    public String getHyperlinkBase() {
        return extended != null ? extended.getHyperlinkBase() : null;
    }

    public void setHyperlinkBase(String value) {
        if (extended != null) {
            extended.setHyperlinkBase(value);
        }
    }

    public String getKeywords() {
        return core != null ? core.getKeywords() : summary.getKeywords();
    }

    public void setKeywords(String value) {
        if (core != null) {
            core.setKeywords(value);
        } else {
            summary.setKeywords(value);
        }
    }

    public String getManager() {
        return extended != null ? extended.getManager() : documentSummary.getManager();
    }

    public void setManager(String value) {
        if (extended != null) {
            extended.setManager(value);
        } else {
            documentSummary.setManager(value);
        }
    }

    public String getSubject() {
        return core != null ? core.getSubject() : summary.getSubject();
    }

    public void setSubject(String value) {
        if (core != null) {
            core.setSubjectProperty(value);
        } else {
            summary.setSubject(value);
        }
    }

    public String getTitle() {
        return core != null ? core.getTitle() : summary.getTitle();
    }

    public void setTitle(String value) {
        if (core != null) {
            core.setTitle(value);
        } else {
            summary.setTitle(value);
        }
    }

    private CustomProperties hpsfCustom() {
        CustomProperties properties = documentSummary.getCustomProperties();
        return properties != null ? properties : new CustomProperties();
    }

    public int getCountOfCustomProperties() {
        return custom != null ? custom.getUnderlyingProperties().sizeOfPropertyArray() : hpsfCustom().size();
    }

    public String getCustomPropertyName(int index) {
        if (custom != null) {
            return custom.getUnderlyingProperties().getPropertyArray(index).getName();
        }
        return new ArrayList<String>(hpsfCustom().nameSet()).get(index);
    }

    /** The value of a custom property (String, Integer, Double, Boolean or Date), or null. */
    public Object get_Item(String name) {
        if (custom == null) {
            return hpsfCustom().get(name);
        }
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
        if (custom == null) {
            CustomProperties properties = hpsfCustom();
            properties.put(name, value);
            documentSummary.setCustomProperties(properties);
            return;
        }
        CTProperty p = custom.getProperty(name);
        if (p == null) {
            custom.addProperty(name, value);
        } else {
            p.setLpwstr(value);
        }
    }
}
