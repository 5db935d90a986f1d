/*
 * Holds the fields of an element-begin marker so that ElementBeginPlaceableType can write them
 * into placeable text and read them back. It is filled either through the setters one field at a
 * time, or all at once by copying an ElementBegin. Its attribute list starts empty and is appended
 * to by the add methods.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.framemaker2.elements.ElementAttribute;
import org.brarimex.filters3.framemaker2.elements.ElementBegin;
import org.brarimex.filters3.framemaker2.elements.ElementNamespace;

public class ElementBeginInfo {

    public ElementBeginInfo() {
        super();
    }

    /**
     * Copies each value from elementBegin. The attribute list here is this object's own list, but
     * the ElementAttribute objects in it are the same ones that elementBegin.getAttributes()
     * returned, so a change to one of them is seen by both.
     */
    public ElementBeginInfo(ElementBegin elementBegin) {
        this();

        setReferenced(elementBegin.getReferenced());
        setTag(elementBegin.getTag());
        setCollapsed(elementBegin.getCollapsed());
        setSpecialCase(elementBegin.getSpecialCase());
        setNamespace(elementBegin.getNamespace());
        setBannerTextProcessed(elementBegin.getBannerTextProcessed());
        setAttributeDisplay(elementBegin.getAttributeDisplay());
        setDirection(elementBegin.getDirection());
        addAllAttributes(elementBegin.getAttributes());
        setUserString(elementBegin.getUserString());
    }

    /**
     * Appends in the given order after any attributes already present and keeps duplicates. A null
     * list throws NullPointerException from ArrayList.addAll.
     */
    public void addAllAttributes(List<ElementAttribute> attributes) {
        getAttributes().addAll(attributes);
    }

    public void addAttribute(ElementAttribute attribute) {
        getAttributes().add(attribute);
    }

    public String getAttributeDisplay() {
        return _attributeDisplay;
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes affect this object.
     */
    public List<ElementAttribute> getAttributes() {
        return _attributes;
    }

    public String getBannerTextProcessed() {
        return _bannerTextProcessed;
    }

    public String getCollapsed() {
        return _collapsed;
    }

    public String getDirection() {
        return _direction;
    }

    public ElementNamespace getNamespace() {
        return _namespace;
    }

    public String getReferenced() {
        return _referenced;
    }

    public String getSpecialCase() {
        return _specialCase;
    }

    public String getTag() {
        return _tag;
    }

    public String getUserString() {
        return _userString;
    }

    public void setAttributeDisplay(String attributeDisplay) {
        _attributeDisplay = attributeDisplay;
    }

    public void setBannerTextProcessed(String bannerTextProcessed) {
        _bannerTextProcessed = bannerTextProcessed;
    }

    public void setCollapsed(String collapsed) {
        _collapsed = collapsed;
    }

    public void setDirection(String direction) {
        _direction = direction;
    }

    public void setNamespace(ElementNamespace namespace) {
        _namespace = namespace;
    }

    public void setReferenced(String referenced) {
        _referenced = referenced;
    }

    public void setSpecialCase(String specialCase) {
        _specialCase = specialCase;
    }

    public void setTag(String tag) {
        _tag = tag;
    }

    public void setUserString(String userString) {
        _userString = userString;
    }

    private String _referenced;

    private String _tag;

    private String _collapsed;

    private String _specialCase;

    /**
     * May be null; ElementBeginPlaceableType then leaves the namespace attribute out of the text.
     */
    private ElementNamespace _namespace;

    private String _bannerTextProcessed;

    private String _attributeDisplay;

    private String _direction;

    /**
     * There is no setter, so this list is never null and the add methods can always append to it.
     */
    private List<ElementAttribute> _attributes = new ArrayList<>();

    private String _userString;

}
