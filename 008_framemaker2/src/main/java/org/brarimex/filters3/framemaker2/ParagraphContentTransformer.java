/*
 * Regroups a paragraph's flat list of MIF objects into container objects: each cross-reference run
 * becomes a CrossReferenceContent, and each text-inset run becomes a TextInsetContent. The
 * regrouped list is then written back through updateContent. Each public method walks the
 * paragraph with one iterator, and it shares that iterator with a private collector. The collector
 * consumes objects up to the matching end marker, so the outer loop resumes right after the group.
 * Plain objects are buffered and flushed in order, which keeps the original sequence intact around
 * each group.
 */
package org.brarimex.filters3.framemaker2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.brarimex.filters3.framemaker2.elements.CrossReferenceContent;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.MifObjectType;
import org.brarimex.filters3.framemaker2.elements.Paragraph;
import org.brarimex.filters3.framemaker2.elements.TextInsetContent;

/**
 * The class {@link ParagraphContentTransformer} is responsible for the
 * transformation of paragraph content.
 * 
 */
public class ParagraphContentTransformer {

    /**
     * Transforms the content of a given paragraph. Creates a group containing
     * the cross reference opening MIF object, all containing MIF objects and
     * the cross reference closing MIF objects. All groups are added to the
     * paragraph.
     * 
     * @param paragraph
     *            the paragraph containing MIF objects
     */
    public void transformCrossReferenceContent(Paragraph paragraph) {
        // Paragraphs with no marker of either kind are left untouched. An end marker with no
        // opening before it passes through as an ordinary object.
        if (paragraph.containsObjectOfType(MifObjectType.CROSS_REFERENCE) || paragraph.containsObjectOfType(MifObjectType.CROSS_REFERENCE_END)) {
            Iterator<MifObject> paragraphContentIterator = paragraph.createParagraphContentIterator();
            List<MifObject> transformedContent = new ArrayList<>();
            // Holds the plain objects seen since the last group, so they can be emitted ahead of
            // the next group in their original order.
            List<MifObject> tempContent = new ArrayList<>();
            while (paragraphContentIterator.hasNext()) {
                MifObject mifObject = paragraphContentIterator.next();
                MifObjectType mifObjectType = mifObject.getObjectType();
                if (mifObjectType == MifObjectType.CROSS_REFERENCE) {
                    // Flushing first keeps the order; for example, [a, XREF, b, END, c] becomes
                    // [a, {XREF, b, END}, c].
                    transformedContent.addAll(tempContent);
                    tempContent.clear();
                    CrossReferenceContent crossReferenceContent = new CrossReferenceContent();
                    crossReferenceContent.addObject(mifObject);
                    // collect all the objects until the next
                    // MifObjectType.CROSS_REFERENCE_END is reached
                    crossReferenceContent.addObjects(collectCrossReferenceContent(paragraphContentIterator));
                    transformedContent.add(crossReferenceContent);

                } else {
                    tempContent.add(mifObject);
                }
            }
            // Objects after the last group, or the whole paragraph if no opening marker was found,
            // are appended unchanged.
            if (!tempContent.isEmpty()) {
                transformedContent.addAll(tempContent);
            }
            paragraph.updateContent(transformedContent);
        }
    }

    /**
     * Transforms the content of a given paragraph. Creates a group containing
     * the text inset opening MIF object, all containing MIF objects and the
     * text inset closing MIF objects. All groups are added to the paragraph.
     * 
     * @param paragraph
     *            the paragraph containing MIF objects
     */
    public void transformTextInsetContent(Paragraph paragraph) {
        if (paragraph.containsObjectOfType(MifObjectType.TEXT_INSET) || paragraph.containsObjectOfType(MifObjectType.TEXT_INSET_END)) {
            Iterator<MifObject> paragraphContentIterator = paragraph.createParagraphContentIterator();
            List<MifObject> transformedContent = new ArrayList<>();
            List<MifObject> tempContent = new ArrayList<>();
            while (paragraphContentIterator.hasNext()) {
                MifObject mifObject = paragraphContentIterator.next();
                MifObjectType mifObjectType = mifObject.getObjectType();
                if (mifObjectType == MifObjectType.TEXT_INSET) {
                    transformedContent.addAll(tempContent);
                    tempContent.clear();
                    TextInsetContent textInsetContent = new TextInsetContent();
                    textInsetContent.addObject(mifObject);
                    textInsetContent.addObjects(collectTextInsetContent(paragraphContentIterator));
                    // The group is kept only if the collector returned something; an opening
                    // marker that is the paragraph's last object is added alone, not wrapped.
                    if (textInsetContent.getContent().size() > 1) {
                        transformedContent.add(textInsetContent);
                    } else {
                        transformedContent.add(mifObject);
                    }
                } else if (mifObjectType == MifObjectType.TEXT_INSET_END) {
                    TextInsetContent textInsetContent = new TextInsetContent();
                    textInsetContent.addObjects(tempContent);
                    textInsetContent.addObject(mifObject);
                    if (textInsetContent.getContent().size() > 1) {
                        transformedContent.add(textInsetContent);
                    } else {
                        transformedContent.add(mifObject);
                    }
                    // The buffered objects now belong to the group, so they must not be flushed
                    // again.
                    tempContent.clear();
                } else {
                    tempContent.add(mifObject);
                }
            }
            if (!tempContent.isEmpty()) {
                transformedContent.addAll(tempContent);
            }
            paragraph.updateContent(transformedContent);
        }
    }

    /**
     * Reads up to and including the first cross-reference end marker; nested openings are not
     * counted, so the first end closes the group. The list is empty if the iterator is already
     * exhausted.
     */
    private List<MifObject> collectCrossReferenceContent(Iterator<MifObject> contentIterator) {
        List<MifObject> crossReferenceContent = new ArrayList<>();
        while (contentIterator.hasNext()) {
            MifObject mifObject = contentIterator.next();
            crossReferenceContent.add(mifObject);
            if (mifObject.getObjectType() == MifObjectType.CROSS_REFERENCE_END) {
                break;
            }
        }
        return crossReferenceContent;
    }

    /**
     * Same scan as the cross-reference collector, stopping after the first text-inset end marker.
     */
    private List<MifObject> collectTextInsetContent(Iterator<MifObject> contentIterator) {
        List<MifObject> textInsetContent = new ArrayList<>();
        while (contentIterator.hasNext()) {
            MifObject mifObject = contentIterator.next();
            textInsetContent.add(mifObject);
            if (mifObject.getObjectType() == MifObjectType.TEXT_INSET_END) {
                break;
            }
        }
        return textInsetContent;
    }

}
