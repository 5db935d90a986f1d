/*
 * Aligns a paragraph by first running its content objects through a paragraph content filter,
 * which splits them into leading, main and trailing lists. Setup stores that split, runs the
 * superclass setup, and then appends the leading objects to the aligned content. Completion
 * appends the trailing objects before the superclass completion runs. The text inset and
 * cross-reference iterators walk only the main list, so setUp must come before complete or either
 * iterator initializer.
 */
package org.brarimex.filters3.framemaker2.aligners.paragraph.impl;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.IteratorUtils;
import org.brarimex.filters3.framemaker2.aligners.paragraph.AbstractParagraphAligner;
import org.brarimex.filters3.framemaker2.elements.Font;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.MifObjectType;
import org.brarimex.filters3.framemaker2.elements.Paragraph;
import org.brarimex.filters3.framemaker2.elements.content.FilteredObjectContent;
import org.brarimex.filters3.framemaker2.elements.content.ObjectContentFilterFactory;
import org.brarimex.filters3.framemaker2.elements.content.filter.ObjectContentFilter;

public class FilteredParagraphAligner extends AbstractParagraphAligner {

    /**
     * One filter instance is created with the aligner and reused for every paragraph set up on it.
     */
    private ObjectContentFilter _paragraphContentFilter = ObjectContentFilterFactory
            .createParagraphContentFilter();

    private FilteredObjectContent _filtereObjectContent;

    @Override
    public void complete() {
        // Trailing objects are appended ahead of whatever the superclass completion does with the
        // aligned content.
        alignTrailingContent(getFilteredObjectContent().getTrailingContent());
        super.complete();
    }

    public FilteredObjectContent getFilteredObjectContent() {
        return _filtereObjectContent;
    }

    public void setFiltereObjectContent(FilteredObjectContent filtereObjectContent) {
        _filtereObjectContent = filtereObjectContent;
    }

    @Override
    public void setUp(MifObject mifObject) {
        // Stored before the superclass setup, since the overridden iterator initializers read it
        // and would fail on a null value if they ran earlier.
        setFiltereObjectContent(filterContent((Paragraph) mifObject));

        super.setUp(mifObject);

        alignLeadingContent(getFilteredObjectContent().getLeadingContent());
    }

    @Override
    protected void initCrossReferenceContentIterator() {
        // Only main-list objects of this type are collected, so leading and trailing objects are
        // never offered by this iterator.
        initCrossReferenceContentIterator(getFilteredObjectContent().getMainContent().stream()
                .filter(o -> o.getObjectType() == MifObjectType.CROSS_REFERENCE_CONTENT)
                .collect(Collectors.toList()).iterator());
    }

    @Override
    protected void initTextInsetContentIterator() {
        initTextInsetContentIterator(getFilteredObjectContent().getMainContent().stream()
                .filter(o -> o.getObjectType() == MifObjectType.TEXT_INSET_CONTENT)
                .collect(Collectors.toList()).iterator());
    }

    void alignTrailingContent(List<MifObject> trailingContent) {
        for (MifObject object : trailingContent) {
            addToAlignedContent(object);
        }
    }

    private void alignLeadingContent(List<MifObject> leadingContent) {
        for (MifObject object : leadingContent) {
            // A font among the leading objects also becomes the aligned font; with several fonts,
            // the last one in the list wins.
            if (MifObjectType.FONT == object.getObjectType()) {
                getFontPropertiesAligner().setAlignedFont((Font) object);
            }
            addToAlignedContent(object);
        }
    }

    private FilteredObjectContent filterContent(Paragraph paragraph) {
        // The paragraph's content iterator is drained into a list first because the filter takes a
        // whole list.
        return getParagraphContentFilter().filterContent(
                IteratorUtils.toList(paragraph.createParagraphContentIterator()));
    }

    private ObjectContentFilter getParagraphContentFilter() {
        return _paragraphContentFilter;
    }
}
