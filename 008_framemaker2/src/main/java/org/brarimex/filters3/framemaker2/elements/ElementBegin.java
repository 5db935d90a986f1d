/*
 * Holds the properties of an element-start record and writes them back out as a bracketed text
 * block. Each property is a string set by its setter, except the namespace, which is an
 * ElementNamespace, and the attribute list, which grows through addAttribute.
 * getStringRepresentation reads everything through the getters in a fixed order, so nothing has to
 * be set before it is called. The record always reports itself as not extractable.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.extraction.ExtractionSupport;

public class ElementBegin implements MifObject {

    private String _referenced;
    private String _tag;
    private String _collapsed;
    private String _specialCase;
    private ElementNamespace _namespace;
    private String _bannerTextProcessed;
    private String _attributeDisplay;
    private String _direction;
    /**
     * Created empty with the object and has no setter, so getAttributes never returns null;
     * entries keep the order in which addAttribute appended them, and that is also their output
     * order.
     */
    private List<ElementAttribute> _attributes = new ArrayList<ElementAttribute>();
    private String _userString;

    public void addAttribute(ElementAttribute elementAttribute) {
        getAttributes().add(elementAttribute);
    }

    /**
     * @return the attributeDisplay
     */
    public String getAttributeDisplay() {
        return _attributeDisplay;
    }

    /**
     * @return the attributes
     */
    public List<ElementAttribute> getAttributes() {
        // Returns the stored list itself, not a copy, so adding to or clearing the result changes
        // what getStringRepresentation writes.
        return this._attributes;
    }

    /**
     * @return the bannerTextProcessed
     */
    public String getBannerTextProcessed() {
        return _bannerTextProcessed;
    }

    /**
     * @return the collapsed
     */
    public String getCollapsed() {
        return _collapsed;
    }

    /**
     * @return the direction
     */
    public String getDirection() {
        return _direction;
    }

    /**
     * @return the namespace
     */
    public ElementNamespace getNamespace() {
        return _namespace;
    }

    public MifObjectType getObjectType() {
        return MifObjectType.ELEMENT_BEGIN;
    }

    /**
     * @return the referenced
     */
    public String getReferenced() {
        return _referenced;
    }

    /**
     * @return the specialCase
     */
    public String getSpecialCase() {
        return _specialCase;
    }

    /**
     * Opens with "<ElementBegin", writes one line per property that has a value, and closes with
     * ">". For example, with only the tag set to Title and no attributes the result is
     * "<ElementBegin \n<ETag Title>\n<Attributes \n>\n>".
     */
    public String getStringRepresentation() {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<ElementBegin \n");
        final String referenced = getReferenced();
        // isNotBlank skips null, empty and whitespace-only values alike, so a property set to " "
        // drops its line just as null does; the same check guards every string property below.
        if (StringUtils.isNotBlank(referenced)) {
            stringBuilder.append("<ElementReferenced " + referenced + ">\n");
        }
        final String tag = getTag();
        if (StringUtils.isNotBlank(tag)) {
            stringBuilder.append("<ETag " + tag + ">\n");
        }
        final String collapsed = getCollapsed();
        if (StringUtils.isNotBlank(collapsed)) {
            stringBuilder.append("<Collapsed " + collapsed + ">\n");
        }
        final String specialCase = getSpecialCase();
        if (StringUtils.isNotBlank(specialCase)) {
            stringBuilder.append("<SpecialCase " + specialCase + ">\n");
        }
        final ElementNamespace namespace = getNamespace();
        // The namespace block comes from ElementNamespace.getStringRepresentation and gets its
        // trailing line break here, since that method ends without one.
        if (namespace != null) {
            stringBuilder.append(namespace.getStringRepresentation() + "\n");
        }
        final String bannerTextProcessed = getBannerTextProcessed();
        if (StringUtils.isNotBlank(bannerTextProcessed)) {
            stringBuilder.append("<BannerTextProcessed " + bannerTextProcessed + ">\n");
        }
        final String attributeDisplay = getAttributeDisplay();
        if (StringUtils.isNotBlank(attributeDisplay)) {
            stringBuilder.append("<AttributeDisplay " + attributeDisplay + ">\n");
        }
        final String direction = getDirection();
        if (StringUtils.isNotBlank(direction)) {
            stringBuilder.append("<ElemDir " + direction + ">\n");
        }
        final List<ElementAttribute> attributes = getAttributes();
        // The list is never null, so the Attributes wrapper is written every time, even with no
        // entries; each attribute contributes its own representation on its own line.
        if (attributes != null) {
            stringBuilder.append("<Attributes \n");
            for (final ElementAttribute elementAttribute : attributes) {
                stringBuilder.append(elementAttribute.getStringRepresentation());
                stringBuilder.append("\n");
            }
            stringBuilder.append(">\n");
        }
        final String userString = getUserString();
        if (StringUtils.isNotBlank(userString)) {
            stringBuilder.append("<UserString " + userString + ">\n");
        }
        // Closes the block opened at the start; the result ends without a line break.
        stringBuilder.append(">");
        return stringBuilder.toString();
    }

    /**
     * @return the tag
     */
    public String getTag() {
        return _tag;
    }

    /**
     * @return the userString
     */
    public String getUserString() {
        return _userString;
    }

    /**
     * Always false, whatever the ExtractionSupport holds.
     */
    public boolean isExtractable(final ExtractionSupport extractionSupport) {
        return false;
    }

    /**
     * @param attributeDisplay the attributeDisplay to set
     */
    public void setAttributeDisplay(final String attributeDisplay) {
        this._attributeDisplay = attributeDisplay;
    }

    /**
     * @param bannerTextProcessed the bannerTextProcessed to set
     */
    public void setBannerTextProcessed(final String bannerTextProcessed) {
        this._bannerTextProcessed = bannerTextProcessed;
    }

    /**
     * @param collapsed the collapsed to set
     */
    public void setCollapsed(final String collapsed) {
        this._collapsed = collapsed;
    }

    /**
     * @param direction the direction to set
     */
    public void setDirection(final String direction) {
        this._direction = direction;
    }

    /**
     * @param namespace the namespace to set
     */
    public void setNamespace(final ElementNamespace namespace) {
        this._namespace = namespace;
    }

    /**
     * @param referenced the referenced to set
     */
    public void setReferenced(final String referenced) {
        this._referenced = referenced;
    }

    /**
     * @param specialCase the specialCase to set
     */
    public void setSpecialCase(final String specialCase) {
        this._specialCase = specialCase;
    }

    /**
     * @param tag the tag to set
     */
    public void setTag(final String tag) {
        this._tag = tag;
    }

    /**
     * @param userString the userString to set
     */
    public void setUserString(final String userString) {
        this._userString = userString;
    }
}
