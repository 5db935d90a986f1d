/*
 * Converts translated XLIFF (TXLF) documents back into TXML by parsing the skeleton stored in the
 * document and refilling each <segment> under <translatable> from the paragraphs, taken in order.
 * Each segment also gets its status flags, seginfo, review, comments and revisions rewritten.
 * mergeFiles calls mergeFile for each name and reports progress through the listener. mergeFile
 * checks the datatype, calls align, writes UTF-8 output named after the target locale, and can
 * move that output over the input name. Both align overloads share alignSegment, but only the
 * XliffDocument one first runs an Unmerge, kept in the unmerge field, whose updated paragraphs
 * replace the originals by id.
 */
package org.brarimex.filters3.txml.merge;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.qamodel.QAModelHelper;
import org.brarimex.foundation3.txml.ElementNames;
import org.brarimex.foundation3.xliff.PhaseHelper;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.EditorOptions;
import org.brarimex.foundation3.xliff.model.XliffAltTransTypeEnum;
import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffReview;
import org.brarimex.foundation3.xliff.model.XliffReviewGrade;
import org.brarimex.foundation3.xliff.model.XliffReviewNote;
import org.brarimex.foundation3.xliff.model.XliffSegInfoAttributeHelper;
import org.brarimex.foundation3.xliff.model.XliffSegInfoEnum;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;
import org.brarimex.foundation3.xliff.model.XliffSegmentNoteType;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.foundation3.xliff.placeables.XliffSub;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;
import org.brarimex.foundation3.xml.XmlParser;

/**
 * The "align" phase is responsible for pulling the TXLF from a near-final state
 * back into the state and format it was in before splitting and extraction.
 * <p>
 * This class makes heavy use of the dom4j library, which allows us to easily
 * modify the TXML skeleton document.
 */
public class TxmlMerger {
    /**
     * Datatypes that mergeFile accepts; a document with any other datatype makes mergeFile throw
     * before align runs.
     */
    private static final String[] s_validTypes = { "x-txml", "txml" };

    /**
     * Tag types that mapXliffTagType returns unchanged, keeping their "x-" prefix instead of
     * stripping it.
     */
    private static final String[] s_txmlExtensionTypes = { "x-img", "x-title" };

    /**
     * Compares the raw creationdate strings, so the order is chronological only as far as the
     * stored string format sorts that way; an element without the attribute makes compare throw a
     * NullPointerException.
     */
    private static final Comparator<Element> s_timestampComparator = new Comparator<Element>() {
        @Override
        public int compare(Element o1, Element o2) {
            String date1 = o1.attributeValue("creationdate");
            String date2 = o2.attributeValue("creationdate");
            return date1.compareTo(date2);
        }
    };

    /**
     * Receives progress from speak; when null, speak returns at once and nothing is reported.
     */
    private ProcessStatusListener listener;

    private Configuration configuration;

    /**
     * When true, mergeFile moves its output onto the input path with its last extension removed,
     * replacing whatever file is there.
     */
    private boolean overwriteOriginalFile;

    private boolean verbose;

    /**
     * Replaced by every call to align(XliffDocument) and consulted during that call to swap in
     * updated paragraphs by id.
     */
    private Unmerge unmerge;

    // ////////////////////////////////////////////////////////////////////////
    // Public methods
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Merges the given list of TXLF files back into their original, pre-split
     * file formats.
     */
    public void mergeFiles(List<String> filenames) {
        // Files are processed independently: any failure except a UserAbortException is reported
        // through speak with that file's index, and the loop goes on to the next file.
        int max = filenames.size();

        for (int i = 0; i < max; i++) {
            String filename = filenames.get(i);

            if (verbose) {
                speak(i, max, "Merging " + filename);
            }

            try {
                mergeFile(filename);
                // A null message marks file i as finished; the percentage is i*100/max, so with 4
                // files the third (i=2) reports 50.
                speak(i, max, null);
            } catch (UserAbortException ex) {
                // Rethrown so that a user abort stops the whole batch rather than being reported
                // as a single file's failure.
                throw ex;
            } catch (Throwable ex) {
                // Exceptions without a message are reported with their full stack trace, so the
                // listener never receives a null text for a failure.
                String message = (ex.getMessage() != null) ? ex.getMessage() : ExceptionUtils.getStackTrace(ex);
                speak(i, max, message);

                if (verbose) {
                    ex.printStackTrace();
                }
            }
        }

        // The final notice passes count 0 of max 100, so its percentage is 0.
        speak(0, 100, "Done");
    }

    /**
     * Merges a single TXLF file back into a TXML file.
     */
    public void mergeFile(String filename) {
        // Starting from null lets the outer finally skip dispose when the XliffDocument
        // constructor itself throws.
        XliffDocument xliffDocument = null;

        try {
            xliffDocument = new XliffDocument(new File(filename));
            if (!ArrayUtils.contains(s_validTypes, xliffDocument.getDatatype())) {
                throw new RuntimeException("File " + filename + " not extracted from TXML");
            }

            Writer writer = null;

            try {
                Document txml = align(xliffDocument);

                // The output goes next to the input, named after the target locale, so the input
                // file is never written to directly.
                String newFilename = createNewFilename(filename, xliffDocument.getTargetLocale());
                writer = new FileWriterWithEncoding(new File(newFilename), "UTF8");
                txml.write(writer);
                // Closed explicitly so the content is flushed before the optional move below;
                // closeQuietly in the finally block covers the error paths.
                writer.close();

                if (isOverwriteOriginalFile()) {
                    // Only the last extension is removed, so "foo.txml.txlf" becomes "foo.txml";
                    // that file is deleted first because Commons IO moveFile refuses an existing
                    // destination.
                    String finalFilename = FilenameUtils.removeExtension(filename);
                    FileUtils.deleteQuietly(new File(finalFilename));
                    FileUtils.moveFile(new File(newFilename), new File(finalFilename));
                }
            } catch (IOException ex) {
                // Wrapped as unchecked; within mergeFiles this is caught and reported as a failure
                // of this one file.
                throw new RuntimeException(ex);
            } finally {
                IOUtils.closeQuietly(writer);
            }
        } finally {
            if (xliffDocument != null) {
                xliffDocument.dispose();
            }
        }
    }

    /**
     * Rebuilds the TXML document from the skeleton and paragraphs of the given
     * XLIFF document.
     */
    public Document align(XliffDocument document) throws IOException {
        // Unmerge must run before the paragraph loop, because the loop asks it whether each
        // paragraph id has an updated replacement.
        unmerge = new Unmerge();

        unmerge.unmergeXliffDocument(document);

        // The skeleton text embedded in the XLIFF is parsed anew on each call, so the returned
        // Document is independent of earlier calls.
        String skeleton = XliffUtils.getSkeleton(document);
        Document result = XmlParser.parseXml(skeleton);
        Element root = result.getRootElement();

        EditorOptions editorOptions = document.getEditorOptions();

        // Add back any pristine file-level attributes that were present in the
        // original file. And add back our own LS-specific attributes.
        root.addAttribute("editoroptions", (editorOptions != null) ? editorOptions.persistToAttribute() : null);
        // In dom4j, adding an attribute with a null value removes it, so a false outforreview or a
        // null export drops the attribute instead of writing an empty one.
        root.addAttribute("qamodel", QAModelHelper.export(document.getQaModel()));
        root.addAttribute("outforreview", document.isOutForReview() ? "true" : null);
        root.addAttribute("phase-group", PhaseHelper.getPhasesAsXml(document.getHeader()));
        root.addAttribute("tool-group", PhaseHelper.getToolsAsXml(document.getHeader()));
        root.addAttribute("wordcount", String.valueOf(document.getWordCount()));

        // User attributes whose names appear in the predefined list are skipped, so they cannot
        // overwrite the values just set above.
        Map<String, String> customFileAttributes = document.getUserAttributes();
        Iterator<String> it = customFileAttributes.keySet().iterator();
        while (it.hasNext()) {
            String name = it.next();
            String value = customFileAttributes.get(name);

            if (ArrayUtils.contains(ElementNames.predefinedTxmlAttributes, name)) {
                // We've already handled this one.
            } else {
                // Try to add back any custom attributes that appeared on <txml>
                // in the original file.
                root.addAttribute(name, value);
            }
        }

        // The TXML skeleton must line up exactly with the <translatable>
        // elements in the XLIFF.
        XliffDocument.XliffParagraphIterator xliffParaIt = document.getParagraphIterator();
        // The n-th <segment> across all <translatable> elements in document order receives the
        // n-th paragraph; leftover paragraphs are ignored, while running out of paragraphs throws.
        List<Element> translatables = root.elements("translatable");

        for (Element translatable : translatables) {
            List<Element> segments = translatable.elements("segment");

            for (Element segment : segments) {
                if (xliffParaIt.hasNext()) {
                    XliffParagraph paragraph = xliffParaIt.next();
                    String id = paragraph.getId();
                    if (unmerge.isUpdated(id)) {
                        paragraph = unmerge.getUpdatedParagraph(id);
                    }

                    alignSegment(segment, paragraph);
                } else {
                    throw new RuntimeException("TXML filter needs more TXLF paragraphs to merge.");
                }
            }
        }

        Locale targetLocale = document.getTargetLocale();
        // The target locale is set after the custom attributes, so its value wins over a custom
        // attribute with the same name.
        if (targetLocale != null) {
            root.addAttribute("targetlocale", targetLocale.toString());
        }

        return result;
    }

    /**
     * Rebuilds the TXML document from the given skeleton file, taking the
     * paragraphs from the given queue until it runs empty.
     */
    public Document align(String skeletonFile, NotificationBlockingQueue<XliffParagraph> paragraphQueue,
            Locale targetLocale) {
        // Streaming variant: no Unmerge runs and no file-level attributes other than targetlocale
        // are written.
        Document result = XmlParser.parseXmlFile(skeletonFile);
        Element root = result.getRootElement();

        if (targetLocale != null) {
            root.addAttribute("targetlocale", targetLocale.toString());
        }

        List<Element> translatables = root.elements("translatable");
        for (Element translatable : translatables) {
            List<Element> segments = translatable.elements("segment");

            for (Element segment : segments) {
                // A null from the queue is treated as end of input: the document is returned at
                // once and the remaining segments keep their skeleton content.
                XliffParagraph para = paragraphQueue.get();
                if (null == para) {
                    return result;
                }
                alignSegment(segment, para);
            }
        }

        return result;
    }

    /**
     * Updates the given TXML segment in place from the given paragraph.
     */
    private void alignSegment(Element segment, XliffParagraph para) {
        // Expects a <source> child; a <target> is optional and is created below only when there is
        // target content.
        Element source = segment.element("source");
        Element target = segment.element("target");
        // The source text comes from the paragraph's original content, while the statuses further
        // down come from the paragraph's first XliffSegment.
        AbstractXliffContent.TextHolderIterator itS = para.getOriginalParagraphContent().getTextHolderIterator();

        source.clearContent();
        convertTextHoldersToTxml(itS, source);

        // Without target content an existing <target> is emptied but kept, and none is created.
        if (!hasTargetContent(para)) {
            if (target != null) {
                target.clearContent();
            }
        } else {
            // A new <target> is inserted directly after <source> in the parent's content list, so
            // it keeps its place in the TXML child order.
            if (target == null) {
                target = DocumentHelper.createElement("target");
                List<Node> parentContent = source.getParent().content();
                parentContent.add(parentContent.indexOf(source) + 1, target);
            }

            target.clearContent();
            AbstractXliffContent.TextHolderIterator itT = para.getTranslatedParagraphContent().getTextHolderIterator();
            convertTextHoldersToTxml(itT, target);
        }

        // Only the first segment of the paragraph supplies the flags, word count, seginfo, review,
        // notes and revisions written below.
        XliffSegment xliffSegment = para.getSegmentsIterator().next();

        // The four-argument BooleanUtils.toString yields "true" or null, and a null value removes
        // the attribute, so each flag appears only when set.
        String temp = BooleanUtils.toString(
                Boolean.valueOf(XliffSegmentEditStatus.AUTO_PROPAGATED.equals(xliffSegment.getEditStatus())), "true",
                null, null);
        segment.addAttribute("autoprop", temp);

        temp = BooleanUtils.toString(Boolean.valueOf(xliffSegment.isUnconfirmed()), "true", null, null);
        segment.addAttribute("unconfirmed", temp);

        temp = BooleanUtils.toString(
                Boolean.valueOf(XliffSegmentEditStatus.MODIFIED.equals(xliffSegment.getEditStatus())), "true", null,
                null);
        segment.addAttribute("modified", temp);

        temp = BooleanUtils.toString(Boolean.valueOf(xliffSegment.isLocked()), "true", null, null);
        segment.addAttribute("locked", temp);

        temp = BooleanUtils.toString(Boolean.valueOf(xliffSegment.isRepetition()), "true", null, null);
        segment.addAttribute("repetition", temp);

        int segmentWordCount = xliffSegment.getWordCount();
        // A zero or negative count leaves any word count already present in the skeleton
        // untouched.
        if (segmentWordCount > 0) {
            segment.addAttribute("wordcount", String.valueOf(segmentWordCount));
        }

        // The paragraph count goes on the enclosing <translatable>, not on the segment.
        int wordCount = para.getWordCount();
        if (wordCount > 0) {
            segment.getParent().addAttribute("wordcount", String.valueOf(wordCount));
        }

        XliffSource xliffSource = xliffSegment.getSource();
        // The timestamp is normalised in place before serialising, so the seginfo attribute always
        // carries the no-separator UTC form when the value can be parsed.
        fixSegInfos(xliffSource.getSegInfo());
        source.addAttribute("seginfo", xliffSource.getSegInfo().serialize());

        XliffTarget xliffTarget = xliffSegment.getTarget();
        if (xliffTarget != null && target != null) {
            // createdby is always removed; creator and date are taken from the target's seginfo
            // username and timestamp entries instead.
            target.addAttribute("createdby", null);
            target.addAttribute("creationid",
                    xliffTarget.getSegInfo().getSegInfoAttribute(XliffSegInfoEnum.USERNAME.getName()));
            target.addAttribute("creationdate",
                    xliffTarget.getSegInfo().getSegInfoAttribute(XliffSegInfoEnum.TIMESTAMP.getName()));
            
            // This writes the phase name into the target's own seginfo object, so the model is
            // changed as well as the output.
            xliffTarget.getSegInfo().addSegInfoAttribute(XliffSegInfoEnum.PHASENAME.getName(), xliffTarget.getPhaseName());
            fixSegInfos(xliffTarget.getSegInfo());
            target.addAttribute("seginfo", xliffTarget.getSegInfo().serialize());

            temp = BooleanUtils.toString(xliffTarget.isSecondaryTmMatch(), "true", null);
            target.addAttribute("secondary", temp);

            // Golden is set for both golden and in-context matches.
            temp = BooleanUtils.toString(Boolean.valueOf(
                    (XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(xliffTarget.getStateQualifier()))
                            || (XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(xliffTarget.getStateQualifier()))),
                    "true", null, null);
            target.addAttribute("golden", temp);

            temp = BooleanUtils.toString(
                    Boolean.valueOf(XliffTargetStateQualifierEnum.MT_SUGGESTION.equals(xliffTarget.getStateQualifier())),
                    "true", null, null);
            // The MT flag is written on <segment>, not on <target>.
            segment.addAttribute("gtmt", temp);

            int score = xliffTarget.getScore().getValue();

            // A negative score removes the attribute: -1 gives no score attribute, while 85 gives
            // score="85".
            if (score >= 0) {
                target.addAttribute("score", String.valueOf(score));
            } else {
                target.addAttribute("score", null);
            }
        }

        // Custom attributes go onto the parent <translatable>; when several segments share one
        // parent, a later segment's value for the same name replaces an earlier one.
        Map<String, String> userAttributes = para.getUserAttributes();
        Iterator<String> it = userAttributes.keySet().iterator();
        while (it.hasNext()) {
            String name = it.next();
            String value = userAttributes.get(name);

            if (ArrayUtils.contains(ElementNames.predefinedTranslatableAttributes, name)) {
                // We've already handled this one.
            } else {
                // Try to add back any custom attributes that appeared on
                // <translatable> in the original file.
                segment.getParent().addAttribute(name, value);
            }
        }

        // Get rid of old review, if any. Comments and revisions, too.
        Element oldReview = segment.element("review");
        // Old review, comments and revisions are detached so that the rebuilt ones contain only
        // what this paragraph carries.
        if (oldReview != null) {
            oldReview.detach();
        }

        Element oldComments = segment.element("comments");
        if (oldComments != null) {
            oldComments.detach();
        }

        Element oldRevisions = segment.element("revisions");
        if (oldRevisions != null) {
            oldRevisions.detach();
        }

        // Add back the new <review> element.
        XliffReview xliffReview = xliffSegment.getSegmentReview();
        if (xliffReview != null) {
            // The new <review> is appended as the last child of the segment; getCommentsElement
            // and getRevisionsElement then place their sections relative to it.
            segment.add(convertReview(xliffReview));
        }

        // Update any <comments>, sigh.
        convertNotes(xliffSegment, segment);

        // Update any <revisions>, sigh.
        convertRevisions(xliffSegment, segment);
    }

    /**
     * Converts an XLIFF review to a TXML <review> element, usually for adding
     * to a <segment>.
     */
    private Element convertReview(XliffReview xliffReview) {
        // Builds a detached <review>; every attribute whose getter returns null is left off,
        // because dom4j removes an attribute set to null.
        List<XliffReviewGrade> xliffGrades = xliffReview.getGrades();
        XliffReviewNote xliffNote = xliffReview.getNote();
        Element result = DocumentHelper.createElement("review");

        result.addAttribute("creationid", xliffReview.getFrom());
        result.addAttribute("creationdate", UTC.valueOfNoSeparators(xliffReview.getTimestamp()));
        result.addAttribute("phase-name", xliffReview.getPhaseName());
        result.addAttribute("tool-name", xliffReview.getToolName());
        result.addAttribute("tool-version", xliffReview.getToolVersion());

        // The <grades> wrapper is written only when there is at least one grade, so an empty grade
        // list leaves no empty element.
        if (CollectionUtils.isNotEmpty(xliffGrades)) {
            Element grades = result.addElement("grades");

            int max = xliffGrades.size();
            for (int i = 0; i < max; i++) {
                XliffReviewGrade xliffGrade = xliffGrades.get(i);
                Element grade = grades.addElement("grade");

                grade.addAttribute("grade", xliffGrade.getGrade());
                grade.addAttribute("score", xliffGrade.getScore());
            }
        }

        if (xliffNote != null) {
            // A review note becomes a single <comment> of type "text" inside the review, separate
            // from the segment-level <comments> section.
            Element comment = result.addElement("comment").addText(xliffNote.getNote());

            comment.addAttribute("creationid", xliffNote.getFrom());
            comment.addAttribute("creationdate", UTC.valueOfNoSeparators(xliffNote.getTimestamp()));
            comment.addAttribute("type", "text");
        }

        return result;
    }

    /**
     * Converts the XLIFF notes of the given segment to TXML <comment> elements
     * and adds them to the <comments> section of the TXML segment.
     */
    private void convertNotes(XliffSegment xliffSegment, Element segment) {
        List<XliffSegmentNote> notes = xliffSegment.getSegmentNotes();

        // A null or empty note list returns before getCommentsElement is called, so no <comments>
        // section is created.
        if (CollectionUtils.isEmpty(notes)) {
            return;
        }

        ArrayList<Element> txmlNotes = new ArrayList<Element>();

        int max = notes.size();
        for (int i = 0; i < max; i++) {
            XliffSegmentNote note = notes.get(i);
            String from = note.getFrom();
            Date timestamp = note.getTimestamp();
            String text = note.getNote();
            // IMPORTANT maps to "important" and QUESTION to "question"; every other note type
            // stays "text".
            String type = "text";

            if (note.getSegmentNoteType().equals(XliffSegmentNoteType.IMPORTANT)) {
                type = "important";
            } else if (note.getSegmentNoteType().equals(XliffSegmentNoteType.QUESTION)) {
                type = "question";
            }

            // Comments are built detached first, so addNotes can drop duplicates before anything
            // is attached to the segment.
            txmlNotes.add(DocumentHelper.createElement("comment").addAttribute("creationid", from)
                    .addAttribute("creationdate", UTC.valueOfNoSeparators(timestamp)).addAttribute("type", type)
                    .addText(text));
        }

        addNotes(segment, txmlNotes);
    }

    /**
     * addNotes() - Add each given note to the proper <comments> section of the
     * given segment.
     */
    private void addNotes(Element segment, List<Element> txmlNotes) {
        // The <comments> section is found or created before the duplicate check, so later notes
        // are compared against those added earlier in this same call.
        Element comments = getCommentsElement(segment);

        int max = txmlNotes.size();
        for (int i = 0; i < max; i++) {
            Element txmlNote = txmlNotes.get(i);

            if (!hasNote(comments, txmlNote)) {
                comments.add(txmlNote);
            }
        }

        // If every note turned out to be a duplicate, the new wrapper is removed again so that no
        // empty <comments> element remains.
        if (comments.elements("comment").size() == 0) {
            comments.detach();
        }
    }

    /**
     * <p>
     * hasNote() - Tells whether the given note has any matching <comment> in
     * the given <comments> section.
     * 
     * @param commentsElement
     *            The <comments> element itself. It contains <comment>
     *            sub-elements.
     * @param txmlNote
     *            A <comment> element.
     */
    private boolean hasNote(Element commentsElement, Element txmlNote) {
        // Two comments match only if creationid, creationdate, type (an absent type counts as
        // "text") and text are all equal; for example, two identical notes from the same author at
        // the same time collapse into one.
        List<Element> comments = commentsElement.elements("comment");

        int max = comments.size();
        for (int i = 0; i < max; i++) {
            Element comment = comments.get(i);

            if (comment.attributeValue("creationid").equals(txmlNote.attributeValue("creationid"))
                    && comment.attributeValue("creationdate").equals(txmlNote.attributeValue("creationdate"))
                    && comment.attributeValue("type", "text").equals(txmlNote.attributeValue("type", "text"))
                    && comment.getText().equals(txmlNote.getText())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Find an existing <comments> element in the given segment, or create it at
     * an appropriate position.
     */
    private Element getCommentsElement(Element segment) {
        Element result = segment.element("comments");

        if (result != null) {
            return result;
        }

        // Only element children are scanned, while the insertion below uses the content index,
        // which also counts text nodes; segment.indexOf returns that content index, so the two
        // agree.
        List<Element> children = segment.elements();
        Element victim = null;
        boolean hadSource = false;

        // Insert after the first <ws> following <source>, otherwise after the
        // last <source>, <target> or <review>.
        int max = children.size();
        for (int i = 0; i < max; i++) {
            Element child = children.get(i);
            String childName = child.getName();

            // A <ws> counts only after a <source> and ends the scan, so for children source, ws,
            // target the comments go right after that ws, before the target.
            if (childName.equals("ws") && hadSource) {
                victim = child;
                break;
            }

            // Otherwise the last <source>, <target> or <review> wins; for children source, target,
            // review the comments go after the review.
            if (childName.equals("source")) {
                victim = child;
                hadSource = true;
            } else if (childName.equals("target")) {
                victim = child;
            } else if (childName.equals("review")) {
                victim = child;
            }
        }

        result = DocumentHelper.createElement("comments");
        // When no child qualifies, victim stays null; indexOf then finds nothing and returns -1,
        // so the section is inserted at the start of the segment.
        segment.content().add(segment.indexOf(victim) + 1, result);

        return result;
    }

    /**
     * Converts the revision alt-translations of the given segment to TXML
     * <revision> elements and adds them to the <revisions> section of the TXML
     * segment.
     */
    private void convertRevisions(XliffSegment xliffSegment, Element txmlSegment) {
        ArrayList<Element> txmlRevisions = new ArrayList<Element>();
        // Every alternative translation is examined, but only the two revision types handled below
        // produce a <revision>.
        List<XliffAltTranslation> altTranss = xliffSegment.getAllSegmentRevision();
        int max = altTranss.size();

        for (int i = 0; i < max; i++) {
            XliffAltTranslation altTrans = altTranss.get(i);
            String username = altTrans.getUserName();
            Date timestamp = altTrans.getTimestamp();
            String phaseName = altTrans.getPhaseName();
            String type = null;

            // Username and timestamp leave the seginfo because they are written as the revision's
            // own attributes; this edits the alternative translation's seginfo in place.
            altTrans.getSegInfo().removeSegInfoAttribute(XliffSegInfoEnum.TIMESTAMP.getName());
            altTrans.getSegInfo().removeSegInfoAttribute(XliffSegInfoEnum.USERNAME.getName());
            altTrans.getSegInfo().addSegInfoAttribute(XliffSegInfoEnum.PHASENAME.getName(), phaseName);
            
            Element tempSource = null;
            Element tempTarget = null;

            // Different segment revisions are converted to different TXML markup.
            if (XliffAltTransTypeEnum.PREVIOUS_SOURCE_VERSION.getType().equals(altTrans.getAltTransType())) {
                type = "sourcetarget";

                tempSource = DocumentHelper.createElement("source");
                tempTarget = DocumentHelper.createElement("target");

                AbstractXliffContent.TextHolderIterator it = altTrans.getSource().getTextHolderIterator();
                convertTextHoldersToTxml(it, tempSource);
                tempSource.addAttribute("creationid", altTrans.getSource().getUserName());
                tempSource.addAttribute("creationdate", UTC.valueOfNoSeparators(altTrans.getSource().getTimestamp()));

                it = altTrans.getTarget().getTextHolderIterator();
                convertTextHoldersToTxml(it, tempTarget);
                tempTarget.addAttribute("creationid", altTrans.getTarget().getUserName());
                tempTarget.addAttribute("creationdate", UTC.valueOfNoSeparators(altTrans.getTarget().getTimestamp()));
                // In the source-and-target case the score is written only when the alternative
                // translation has one.
                if (altTrans.getScore() != null) {
                    tempTarget.addAttribute("score", String.valueOf(altTrans.getScore().getValue()));
                }

            } else if (XliffAltTransTypeEnum.PREVIOUS_VERSION.getType().equals(altTrans.getAltTransType())) {
                type = "target";

                tempTarget = DocumentHelper.createElement("target");
                AbstractXliffContent.TextHolderIterator it = altTrans.getTarget().getTextHolderIterator();
                convertTextHoldersToTxml(it, tempTarget);
                tempTarget.addAttribute("creationid", altTrans.getTarget().getUserName());
                tempTarget.addAttribute("creationdate", UTC.valueOfNoSeparators(altTrans.getTarget().getTimestamp()));
                tempTarget.addAttribute("score", String.valueOf(altTrans.getTarget().getScore().getValue()));
            } else {
                continue;
            }

            // Built detached so that addRevisions can check for duplicates before attaching it.
            Element revision = DocumentHelper.createElement("revision").addAttribute("creationid", username)
                    .addAttribute("creationdate", UTC.valueOfNoSeparators(timestamp)).addAttribute("type", type)
                    .addAttribute("seginfo", altTrans.getSegInfo().serialize());

            if (tempSource != null) {
                revision.add(tempSource);
            }

            if (tempTarget != null) {
                revision.add(tempTarget);
            }

            // Add any per-phase review.
            XliffReview xliffReview = altTrans.getReview();
            // A review attached to the revision is nested inside that <revision>, not added at
            // segment level.
            if (xliffReview != null) {
                revision.add(convertReview(xliffReview));
            }

            txmlRevisions.add(revision);
        }

        // Called even when no revisions were built; addRevisions then creates the wrapper and
        // removes it again.
        addRevisions(txmlSegment, txmlRevisions);
    }

    /**
     * addRevisions() - Add each given revision to the proper <revisions>
     * section of the given segment.
     */
    private void addRevisions(Element txmlSegment, List<Element> txmlRevisions) {
        // The <revisions> section is found or created before the duplicate check, so revisions in
        // this list are also checked against each other.
        Element revisions = getRevisionsElement(txmlSegment);

        int max = txmlRevisions.size();
        for (int i = 0; i < max; i++) {
            Element txmlRevision = txmlRevisions.get(i);

            if (!hasRevision(revisions, txmlRevision)) {
                revisions.add(txmlRevision);
            }
        }

        // An empty wrapper is detached; otherwise all revisions are renumbered after every call,
        // not only the ones added now.
        if (revisions.elements("revision").size() == 0) {
            revisions.detach();
        } else {
            assignRevisionIDs(revisions);
        }
    }

    /**
     * Tells whether the given revision already exists in the given <revisions>
     * section.
     * 
     * @param revisionsElement
     *            The <revisions> element itself. It contains <revision>
     *            sub-elements.
     * @param txmlRevision
     *            A <revision> element.
     */
    private boolean hasRevision(Element revisionsElement, Element txmlRevision) {
        // Revisions are treated as the same when creationid, creationdate and type all match;
        // their text is not compared.
        List<Element> revisions = revisionsElement.elements("revision");

        int max = revisions.size();
        for (int i = 0; i < max; i++) {
            Element revision = revisions.get(i);

            if (revision.attributeValue("creationid").equals(txmlRevision.attributeValue("creationid"))
                    && revision.attributeValue("creationdate").equals(txmlRevision.attributeValue("creationdate"))
                    && revision.attributeValue("type").equals(txmlRevision.attributeValue("type"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * <p>
     * <b>getRevisionsElement</b> - Find an existing <revisions> element in the
     * given segment, or create it at an appropriate position.
     */
    private Element getRevisionsElement(Element txmlSegment) {
        Element result = txmlSegment.element("revisions");

        if (result != null) {
            return result;
        }

        // Unlike getCommentsElement, a <ws> after <source> does not end the scan; the scan ends at
        // the first <comments> instead.
        List<Element> children = txmlSegment.elements();
        Element victim = null;
        boolean hadSource = false;

        // Insert after the first <comments>, otherwise after the last <ws>
        // following <source>, <source>, <target> or <review>.
        int max = children.size();
        for (int i = 0; i < max; i++) {
            Element child = children.get(i);
            String childName = child.getName();

            // For children source, ws, target, ws the last ws is chosen; for source, target,
            // comments, review the section goes right after comments.
            if (childName.equals("ws") && hadSource) {
                victim = child;
            }
            else if (childName.equals("source")) {
                victim = child;
                hadSource = true;
            } else if (childName.equals("target")) {
                victim = child;
            } else if (childName.equals("review")) {
                victim = child;
            } else if (childName.equals("comments")) {
                victim = child;
                break;
            }
        }

        result = DocumentHelper.createElement("revisions");
        // A null victim gives index -1 here as well, so the section is inserted at the start of
        // the segment.
        txmlSegment.content().add(txmlSegment.indexOf(victim) + 1, result);

        return result;
    }

    /**
     * <p>
     * <b>assignRevisionIDs</b> - Sorts the <revision> elements of the given
     * <revisions> element by creation date and numbers their "id" attributes
     * starting with 1.
     */
    private void assignRevisionIDs(Element revisionsElement) {
        // The list is copied before clearContent so that the revisions are still held when the
        // wrapper is emptied.
        ArrayList<Element> revisions = new ArrayList<Element>(revisionsElement.elements("revision"));
        // Collections.sort is stable, so revisions with equal creationdate strings keep their
        // document order.
        Collections.sort(revisions, s_timestampComparator);
        // Removes all content of the wrapper, including any text nodes or non-revision elements,
        // before the revisions are added back in sorted order.
        revisionsElement.clearContent();

        int max = revisions.size();
        for (int i = 0; i < max; i++) {
            Element revision = revisions.get(i);
            // Numbering restarts at 1 on each call; three revisions sorted by date get ids "1",
            // "2" and "3" regardless of any ids they had before.
            revision.addAttribute("id", String.valueOf(i + 1));
            revisionsElement.add(revision);
        }
    }

    /**
     * <p>
     * <b>convertTextHoldersToTxml</b> - Convert the given content tokens into
     * TXML, add resulting parts to the given parent root element.
     */
    private void convertTextHoldersToTxml(AbstractXliffContent.TextHolderIterator it, Element result) {
        // Plain text holders become text nodes of the parent; placeables become <ut> elements,
        // interleaved in token order.
        while (it.hasNext()) {
            TextHolder holder = it.next();

            if (holder instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable) holder;

                // Empty placeables are dropped completely, so they leave no <ut> behind.
                if (tag.isEmpty()) {
                    continue;
                }

                Element ut = DocumentHelper.createElement("ut");
                ut.addAttribute("type", mapXliffTagType(tag.getType().getType()));
                // The placeable's index becomes the "x" attribute of the <ut>.
                ut.addAttribute("x", tag.getIndex());
                convertTagTextHoldersToTxml(tag, ut);
                result.add(ut);
            } else {
                result.addText(holder.getText());
            }
        }
    }

    /**
     * <p>
     * <b>convertTagTextHoldersToTxml</b> - Convert the given tag into TXML,
     * adding the appropriate child elements to the given root. XLIFF tag types
     * and datatypes are prefixed with "x-". They must be stripped before adding
     * them to TXML.
     */
    private void convertTagTextHoldersToTxml(TypedPlaceable tag, Element ut) {
        // The tag's own content is walked token by token, so <sub> elements and text keep their
        // relative order inside the <ut>.
        PlaceableContentBuilder.PlaceableContent content = tag.getContent();
        ListIterator<TextHolder> contentIt = content.contentIterator();

        while (contentIt.hasNext()) {
            TextHolder tagHolder = contentIt.next();

            if (tagHolder instanceof XliffSub) {
                XliffSub subHolder = (XliffSub) tagHolder;
                Element sub = DocumentHelper.createElement("sub");
                sub.addAttribute("subId", subHolder.getSubId());
                // A null type or datatype removes the attribute, while an empty string maps to
                // "unknown" through the map methods.
                sub.addAttribute("type", (subHolder.getType() == null) ? null : mapXliffTagType(subHolder.getType()));
                sub.addAttribute("datatype",
                        (subHolder.getDatatype() == null) ? null : mapXliffDataType(subHolder.getDatatype()));
                ut.content().add(sub);
            } else {
                ut.addText(tagHolder.getText());
            }
        }
    }

    /**
     * Looks only at the first segment: false when it has no target or the target yields no text
     * holders at all.
     */
    private boolean hasTargetContent(XliffParagraph para) {
        XliffSegment segment = para.getSegmentsIterator().next();
        XliffTarget target = segment.getTarget();

        if (target == null) {
            return false;
        }

        return target.getTextHolderIterator().hasNext();
    }

    /**
     * Null or empty gives "unknown"; "x-img" and "x-title" are kept as they are; "x-bold" becomes
     * "bold"; a type without the prefix is returned unchanged.
     */
    private String mapXliffTagType(String type) {
        if (StringUtils.isEmpty(type)) {
            return "unknown";
        }

        if (ArrayUtils.contains(s_txmlExtensionTypes, type)) {
            return type;
        }

        if (type.startsWith("x-")) {
            return type.substring(2);
        }

        return type;
    }

    /**
     * Same as mapXliffTagType but with no exceptions: "x-html" becomes "html", and null or empty
     * gives "unknown".
     */
    private String mapXliffDataType(String datatype) {
        if (StringUtils.isEmpty(datatype)) {
            return "unknown";
        }

        if (datatype.startsWith("x-")) {
            return datatype.substring(2);
        }

        return datatype;
    }

    /**
     * Strips two extensions and reinserts the middle one: with a null locale "foo.txml.txlf"
     * becomes "foo-xx.txml", and an input with a single extension such as "foo.txlf" yields
     * "foo-fr." with an empty extension.
     */
    private String createNewFilename(String filename, Locale locale) {
        String result = FilenameUtils.removeExtension(filename);
        String basename = FilenameUtils.removeExtension(result);
        String extension = FilenameUtils.getExtension(result);

        // Name the output after the target locale, e.g. foo.txml.txlf becomes
        // foo-fr.txml.
        if (locale == null) {
            result = basename + "-xx." + extension;
        } else {
            result = basename + "-" + locale + "." + extension;
        }

        return result;
    }

    /**
     * <p>
     * <b>fixSegInfos</b> - Rewrites the timestamp attribute in 'seginfos' in
     * the UTC format without separators, if it can be parsed.
     */
    private void fixSegInfos (XliffSegInfoAttributeHelper helper) {
        // A blank or missing timestamp is left alone; otherwise the no-separator format is tried
        // first and the no-timezone format second.
        Map<String, String> attrs = helper.getSegInfoAttributes();
        String timestamp = attrs.get(XliffSegInfoEnum.TIMESTAMP.getName());
        
        if (StringUtils.isNotBlank(timestamp)) {
            Date date = UTC.parseNoSeparators(timestamp);
            if (date == null) {
                date = UTC.parseNoTimezone(timestamp);
            }
            
            // A value neither parser accepts stays as it was; a parsed one is written back in the
            // no-separator form, so both input formats end up the same.
            if (date != null) {
                helper.addSegInfoAttribute(XliffSegInfoEnum.TIMESTAMP.getName(),
                        UTC.valueOfNoSeparators(date));
            }
        }
    }

    private void speak(int count, int max, String message) {
        if (listener == null) {
            return;
        }

        // The integer cast happens before the division, so the result truncates: count 3 of max 8
        // gives 300/8 = 37; max 0 gives 0.
        int percentage = (max == 0) ? 0 : (int) (count * 100.00) / max;

        try {
            // An IOException from the listener becomes a UserAbortException, which mergeFiles
            // rethrows to stop the whole batch.
            listener.listen(count, percentage, message);
        } catch (IOException ex) {
            throw new UserAbortException();
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Begin: Accessors/Mutators
    // ////////////////////////////////////////////////////////////////////////

    public ProcessStatusListener getListener() {
        return listener;
    }

    public void setListener(ProcessStatusListener listener) {
        this.listener = listener;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isOverwriteOriginalFile() {
        return overwriteOriginalFile;
    }

    public void setOverwriteOriginalFile(boolean overwriteOriginalFile) {
        // Read by mergeFile after each output file is written, so a change applies to files merged
        // afterwards.
        this.overwriteOriginalFile = overwriteOriginalFile;
    }

    // ////////////////////////////////////////////////////////////////////////
    // End: Accessors/Mutators
    // ////////////////////////////////////////////////////////////////////////
}
