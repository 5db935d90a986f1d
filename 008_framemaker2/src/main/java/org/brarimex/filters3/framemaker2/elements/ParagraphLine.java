/*
 * Groups the MIF objects of one paragraph line in read order, and keeps a set of their object
 * types for quick membership checks. Queries filter the content by one type or by several, always
 * keeping line order. A line counts as extractable as soon as any child is.
 * getStringRepresentation wraps the children in a ParaLine tag with one child per line.
 * updateContent replaces the content by re-adding each object, so the type set is refreshed for
 * the new objects.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import org.brarimex.filters3.extraction.ExtractionSupport;

/**
 * This class represents line that belong to MIF document paragraph.
 * 
 */
public class ParagraphLine implements MifObject {

    private List<MifObject> _lineContent;

    /**
     * Filled alongside the list by addToLineContent, so the contains methods answer without
     * scanning the content.
     */
    private Set<MifObjectType> _containedObjectTypes;

    public ParagraphLine() {
        _containedObjectTypes = new HashSet<>();
        _lineContent = new ArrayList<>();
    }

    /**
     * Updates both the list and the type set. Adding through getLineContent().add directly would
     * bypass the set.
     */
    public void addToLineContent(final MifObject mifObject) {

        getLineContent().add(mifObject);
        getContainedObjectTypes().add(mifObject.getObjectType());
    }

    public void clearContent() {

        getLineContent().clear();
    }

    public boolean containsObjectOfType(final MifObjectType mifObjectType) {
        return getContainedObjectTypes().contains(mifObjectType);
    }

    public boolean containsObjectsOfTypes(final MifObjectType[] mifObjectTypeArr) {

        // True when any of the given types has been added. An empty array gives false.
        return IntStream.range(0, mifObjectTypeArr.length)
                .anyMatch(i -> getContainedObjectTypes().contains(mifObjectTypeArr[i]));
    }

    public List<MifObject> getLineContent() {
        return _lineContent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.filters3.framemaker2.elements.MifObject#getObjectType()
     */
    @Override
    public MifObjectType getObjectType() {
        return MifObjectType.PARAGRAPH_LINE;
    }

    /*
     * This method return elements line with respect to certain MifObjectType.
     */
    public List<MifObject> getObjects(final MifObjectType objectType) {

        List<MifObject> mifObjects = new ArrayList<>();

        // Enum constants compare by identity, so == is enough here.
        for (MifObject mifObject : getLineContent()) {
            if (mifObject.getObjectType() == objectType) {
                mifObjects.add(mifObject);
            }
        }

        return mifObjects;
    }

    public List<MifObject> getObjects(final MifObjectType[] objectTypes) {

        List<MifObject> objects = new ArrayList<>();

        for (MifObject mifObject : getLineContent()) {
            // An object is added once, even if its type appears twice in the array, and the result
            // keeps line order.
            if (IntStream.range(0, objectTypes.length).anyMatch(i -> mifObject.getObjectType().equals(objectTypes[i]))) {
                objects.add(mifObject);
            }
        }

        return objects;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.filters3.framemaker2.elements.MifObject#getStringRepresentation()
     */
    @Override
    public String getStringRepresentation() {

        StringBuilder stringBuilder = new StringBuilder();
        // Two children yield a ParaLine opening line, one line per child with its representation,
        // then a closing bracket.
        stringBuilder.append("<").append("ParaLine").append(" ").append("\n");

        for (MifObject mifObject : getLineContent()) {
            stringBuilder.append(mifObject.getStringRepresentation()).append("\n");
        }

        stringBuilder.append(">");

        return stringBuilder.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.filters3.framemaker2.elements.MifObject#isExtractable(org.brarimex.filters3.extraction.ExtractionSupport)
     */
    @Override
    public boolean isExtractable(final ExtractionSupport extractionSupport) {

        // Returns at the first extractable child. An empty line gives false.
        for (MifObject mifObject : getLineContent()) {
            if (mifObject.isExtractable(extractionSupport)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {

        // Unlike getStringRepresentation, this output has no ParaLine wrapper.
        StringBuilder builder = new StringBuilder();

        for (MifObject mifObject : getLineContent()) {
            builder.append(mifObject.getStringRepresentation()).append("\n");
        }

        return builder.toString();
    }

    /**
     * Each object goes through addToLineContent, so its type is recorded in the set.
     */
    public void updateContent(final List<MifObject> updatedLineContentList) {
        clearContent();

        for (MifObject mifObject : updatedLineContentList) {
            addToLineContent(mifObject);
        }
    }

    private Set<MifObjectType> getContainedObjectTypes() {
        return _containedObjectTypes;
    }

}
