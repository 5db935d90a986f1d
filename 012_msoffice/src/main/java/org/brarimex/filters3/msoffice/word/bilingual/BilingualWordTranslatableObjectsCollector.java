/*
 * Builds the object lists for a bilingual Word document by classifying each run by character style
 * and font and appending it to the current WordObjects list. Runs in the mark style act as segment
 * boundaries: an opening or closing tag moves the current list into the segments, but only when an
 * extractable run has cleared _emptySegment, and then starts a new list. collectFootnoteStart
 * saves the list, segments and empty flag and starts fresh, collectParagraphEndInFootnote files
 * each footnote paragraph, and collectFootnoteEnd restores the saved state. Start and end calls
 * must pair without nesting.
 */
package org.brarimex.filters3.msoffice.word.bilingual;

import com.aspose.words.Font;
import com.aspose.words.Footnote;
import com.aspose.words.Run;

import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.msoffice.common.SymbolHelper;
import org.brarimex.filters3.msoffice.word.PositionInfo;
import org.brarimex.filters3.msoffice.word.WordObject;
import org.brarimex.filters3.msoffice.word.WordObjects;
import org.brarimex.filters3.msoffice.word.WordObjectsCollector;
import org.brarimex.filters3.msoffice.word.WordTranslatableObjectsHandler;

public class BilingualWordTranslatableObjectsCollector extends WordObjectsCollector {

    private static final Log _logger = LogFactory.getLog(BilingualWordTranslatableObjectsCollector.class);

    /**
     * Style names whose runs become BILINGUAL_STYLE objects instead of text. They are compared
     * with equals, so case must match exactly.
     */
    private List<String> _bilingualNonTranslatableStyles = BilingualUtils.BILINGUAL_NON_TRANSLATABLE_STYLES;

    /**
     * The list currently being filled. During a footnote it is the footnote's own list, and the
     * paragraph's list waits in _tempTranslateObjects.
     */
    private WordObjects _translatableObjects;

    private WordObjects _tempTranslateObjects;

    /**
     * True while the current list holds no run that ExtractionSupport accepts. While it is true,
     * boundary tags store no segment.
     */
    private boolean _emptySegment;

    /**
     * Copy of _emptySegment kept across a footnote and restored by collectFootnoteEnd.
     */
    private boolean _tempEmptySegment;

    private boolean _emptyParagraph;

    /**
     * Finished segments of the current paragraph; each is the object list between two mark tags.
     */
    private BilingualSegmentsTranslatableObjects _segments;

    private BilingualSegmentsTranslatableObjects _tempSegments;

    private ExtractionSupport _extractionSupport;

    /**
     * Filled only by collectParagraphEndInFootnote and reset after each call, so each entry placed
     * in _footnoteSegments holds the segments of exactly one footnote paragraph.
     */
    private BilingualParagraphSegmentsTranslatableObjects _paragraphsSegments;

    private BilingualFootnoteSegmentsTranslatableObjects _footnoteSegments;

    /**
     * A run whose character style has exactly this name is a tag run; this check comes before any
     * other style check.
     */
    private String MARK_STYLE = "tw4winMark"; //$NON-NLS-1$

    /**
     * @param extractionSupport
     * @param officeConfiguration
     */
    public BilingualWordTranslatableObjectsCollector(ExtractionSupport extractionSupport,
                                                     Configuration officeConfiguration) {

        super(extractionSupport, officeConfiguration);

        this._extractionSupport = extractionSupport;

        this._translatableObjects = new WordObjects();

        this._segments = new BilingualSegmentsTranslatableObjects();

        this._paragraphsSegments = new BilingualParagraphSegmentsTranslatableObjects();

        this._footnoteSegments = new BilingualFootnoteSegmentsTranslatableObjects();
        // Starting empty means a closing tag seen before any text stores nothing.
        this.setEmptySegment(Boolean.TRUE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.brarimex.filters3.msoffice.word.WordObjectsCollector#collectFootnoteEnd(com.aspose.words.
     * Footnote)
     */
    @Override
    public void collectFootnoteEnd(Footnote footnote) {

        // Update the pointer back to the original list of translatable objects, previously stored in
        // "_tempTranslateObjects".
        // Same thing regarding the _segments.
        this.setTranslatableObjects(this.getTempTranslateObjects());
        // Restores the list and segments references saved at the footnote start. Footnote objects
        // reach _footnoteSegments only through collectParagraphEndInFootnote, so anything
        // collected after its last call is dropped here.
        this.setSegments(this.getTempSegments());
        this.setEmptySegment(this._tempEmptySegment);

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.brarimex.filters3.msoffice.word.WordObjectsCollector#collectFootnoteStart(com.aspose.words.
     * Footnote)
     */
    @Override
    public void collectFootnoteStart(Footnote footnote) {

        WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.FOOTNOTE);

        // The position is the footnote's index in the list: with three objects already collected
        // it is 3, the slot the add below gives it.
        int position = this.getWordObjects().size();

        translatableObject.setFootnote(footnote);

        translatableObject.setPositionInfo(new PositionInfo(position));

        // Added to the paragraph's list before that list is saved, so the restored list contains
        // the footnote after it ends. The footnote does not clear _emptySegment.
        this.addToTranslatableObjects(translatableObject);

        // set current translateable objects to temp, we will surely set a new translateable object
        // list for footnote

        this.setTempTranslateObjects(this.getWordObjects());
        this.setTempSegments(this.getSegments());
        // Saved before resetSegments, which forces the flag back to true.
        this._tempEmptySegment = this.isEmptySegment();

        // Must follow the saves above. The reset replaces the list reference, so the saved
        // reference keeps the paragraph's objects.
        this.resetTranslatableObjects();
        this.resetSegments();

    }

    /**
     * Closes the current paragraph of a footnote and adds its segments to the footnote segments.
     */
    public void collectParagraphEndInFootnote() {

        // A paragraph with no extractable run adds no segment, but its segments collection is
        // still filed, even if it is empty.
        if (!(this.isEmptySegment())) {
            this.getSegments().add(this.getWordObjects().getWordObjects());
        }

        this.getParagraphsSegments().add(this.getSegments());

        // Nesting is footnote segments, then paragraph segments, then segments, then object lists.
        this.getFootnoteSegments().add(this.getParagraphsSegments());

        this.resetTranslatableObjects();
        this.resetSegments();
        // Reset so the next footnote paragraph starts its own paragraph segments.
        this.resetParagraphSegments();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.brarimex.filters3.msoffice.word.WordObjectsCollector#collectRun(com.aspose.words.Run,
     * org.brarimex.filters3.msoffice.word.WordTranslatableObjectsHandler)
     */
    @Override
    public void collectRun(Run run,
                           WordTranslatableObjectsHandler translatableObjectsHandler) throws Exception {

        WordObject translatableObject;
        Font font = run.getFont();

        // Mark-style runs, bilingual styles and symbols are routed away, in that order, before the
        // extractability test, so none of them can clear _emptySegment.
        if (font.getStyleName().equals(MARK_STYLE)) {
            this.handleMarkStyleRun(run);
            return;
        }

        // The first equal name wins, and the run becomes a BILINGUAL_STYLE object.
        for (String bilingualStyle : this.getBilingualNonTranslatableStyles()) {
            if (font.getStyleName().equals(bilingualStyle)) {
                this.handleBilingualNonTranslatableStyleRun(run);
                return;
            }
        }

        String runText = run.getText();

        // handle symbol run.
        if (this.isSymbol(run)) {
            // isSymbol has already appended a SYMBOL object when it returns true.
            return;
        }

        // Runs that are not extractable are still appended below; they only leave the segment
        // marked empty.
        boolean isTranslatable = this.getExtractionSupport().isExtractable(runText);

        if (isTranslatable) {
            this.setEmptySegment(false);
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("BilingualWordTranslatableObjectsCollector.1"), //$NON-NLS-1$
                                        runText));
        }

        translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.RUN);

        translatableObject.setRun(run);

        this.addToTranslatableObjects(translatableObject);

    }

    /**
     * Getter for _extractionSupport.
     * 
     * @return Returns the _extractionSupport.
     */
    @Override
    public ExtractionSupport getExtractionSupport() {

        return _extractionSupport;
    }

    /**
     * Returns the _segments.
     * 
     * @return the _segments.
     */
    public BilingualSegmentsTranslatableObjects getSegments() {

        return _segments;
    }

    /**
     * Method to return the WordObjects. Note that if the footnote is started to be collected, this
     * will return the all footnotes' objects of the paragraph (in the collection of them, each
     * again contains text blocks, that may contains objects - footnote-runs, fields etc
     * 
     * @return
     */
    @Override
    public WordObjects getWordObjects() {

        return this._translatableObjects;
    }

    /**
     * @return the _emptyParagraph
     */
    public boolean isEmptyParagraph() {

        return this._emptyParagraph;
    }

    /**
     * @param emptyParagraph
     *            the _emptyParagraph to set
     */
    public void setEmptyParagraph(boolean emptyParagraph) {

        this._emptyParagraph = emptyParagraph;
    }

    /**
     * @param tempSegments
     *            the _tempSegments to set
     */
    public void setTempSegments(BilingualSegmentsTranslatableObjects tempSegments) {

        this._tempSegments = tempSegments;
    }

    private void addToTranslatableObjects(WordObject translatableObject) {

        this.getWordObjects().add(translatableObject);

    }

    /**
     * @return the _bilingualNonTranslatableStyles
     */
    private List<String> getBilingualNonTranslatableStyles() {

        return _bilingualNonTranslatableStyles;
    }

    /**
     * @return the _paragraphsSegments
     */
    private BilingualParagraphSegmentsTranslatableObjects getParagraphsSegments() {

        return this._paragraphsSegments;
    }

    /**
     * @return the _tempSegments
     */
    private BilingualSegmentsTranslatableObjects getTempSegments() {

        return _tempSegments;
    }

    /**
     * @return the _tempTranslateObjects
     */
    private WordObjects getTempTranslateObjects() {

        return this._tempTranslateObjects;
    }

    private void handleBilingualNonTranslatableStyleRun(Run run) {

        WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.BILINGUAL_STYLE);
        translatableObject.setRun(run);
        // The position is the index the object receives on the add below.
        int position = this.getWordObjects().size();
        translatableObject.setPositionInfo(new PositionInfo(position));
        this.addToTranslatableObjects(translatableObject);

    }

    private void handleClosingMarkStyleTag(Run run) {

        // Only a segment with extractable text gets the closing tag and is stored; otherwise its
        // objects, opening tag included, are discarded by the reset below. For example,
        // [OPENING_TAG, RUN "Hello"] followed by a closing run is stored as [OPENING_TAG, RUN,
        // CLOSING_TAG].
        if (!(this.isEmptySegment())) {
            WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.CLOSING_TAG);
            translatableObject.setRun(run);
            this.getWordObjects().add(translatableObject);
            // Stores the current list's contents; resetTranslatableObjects then gives later
            // objects a new WordObjects, so they do not go into this segment.
            this.getSegments().add(this.getWordObjects().getWordObjects());
        }

        this.resetTranslatableObjects();
        this.setEmptySegment(Boolean.TRUE);

    }

    private void handleMarkStyleRun(Run run) {

        WordObject translatableObject;

        // The patterns are tried in this order, and the first one found decides. A run matching
        // neither tag pattern nor the inner pattern adds nothing.
        Matcher openingMatcher = BilingualUtils.OPENING_Tw4WinMARK_Tag.matcher(run.getText());
        if (openingMatcher.find()) {
            this.handleOpeningMarkTag(run);
            return;
        }

        Matcher ClosingMatcher = BilingualUtils.CLOSING_Tw4WinMARK_Tag.matcher(run.getText());
        if (ClosingMatcher.find()) {
            this.handleClosingMarkStyleTag(run);
            return;
        }

        Matcher closingOpeningMatcher = BilingualUtils.CLOSING_OPENING_Tw4WinMARK_Tag.matcher(run.getText());
        if (closingOpeningMatcher.find()) {
            this.handleClosingMarkStyleTag(run);
            return;
        }

        Matcher innerMatcher = BilingualUtils.INNER_Tw4WinMARK_Tag.matcher(run.getText());
        if (innerMatcher.find()) {
            translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.INNER_TAG);
            translatableObject.setRun(run);
            // An inner tag is kept only when an integer is found, and its first match becomes the
            // score: a match of 85 gives 85. Without a match the object is dropped. A match too
            // large for an int makes Integer.valueOf throw NumberFormatException.
            translatableObject.setTmScore(-1);

            Matcher intMatcher = BilingualUtils.INT_PATTERN.matcher(run.getText());
            if (intMatcher.find()) {
                int tmScore = Integer.valueOf(intMatcher.group());
                translatableObject.setTmScore(tmScore);
                this.addToTranslatableObjects(translatableObject);
            }

        }

    }

    private void handleOpeningMarkTag(Run run) {

        WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.OPENING_TAG);
        translatableObject.setRun(run);

        // Stores the previous segment before the new one starts, so an opening tag also ends any
        // unclosed segment that had extractable text.
        if (!(this.isEmptySegment())) {
            this.getSegments().add(this.getWordObjects().getWordObjects());
        }

        this.resetTranslatableObjects();

        // Added after the reset, so the opening tag is the first object of the new segment.
        this.getWordObjects().add(translatableObject);
        this.setEmptySegment(Boolean.TRUE);

    }

    /**
     * use to check whether or not the current run contains Symbol characters.
     * 
     * @param run
     * @return true if the font name of the specified run is Symbol. false otherwise.
     */
    private boolean isSymbol(Run run) {

        Font font = run.getFont();

        boolean isSymbol;

        try {
            // Wraps the checked exception the font name getter may throw.
            isSymbol = SymbolHelper.isSymbol(font.getName());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // A symbol run is appended here as a SYMBOL object, so callers must not add it again.
        if (isSymbol) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(org.brarimex.filters3.msoffice.word.Messages.getString("WordTranslatableObjectsCollector.10")); //$NON-NLS-1$
            }
            WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.SYMBOL);
            translatableObject.setRun(run);
            this.addToTranslatableObjects(translatableObject);
            return true;
        }

        return false;
    }

    /**
     * @param segments
     *            the _segments to set
     */
    private void setSegments(BilingualSegmentsTranslatableObjects segments) {

        this._segments = segments;
    }

    /**
     * @param tempTranslateObjects
     *            the _tempTranslateObjects to set
     */
    private void setTempTranslateObjects(WordObjects tempTranslateObjects) {

        this._tempTranslateObjects = tempTranslateObjects;
    }

    /**
     * Method to set the WordObjects. Used before starting the footnote collection, in order to
     * retrieve back the original WordObjects after the footnotes collection is over and continue
     * using the original run
     * 
     * @param translatableObjects
     */
    private void setTranslatableObjects(WordObjects translatableObjects) {

        this._translatableObjects = translatableObjects;

    }

    /**
     * @return the _footnoteSegments
     */
    protected BilingualFootnoteSegmentsTranslatableObjects getFootnoteSegments() {

        return this._footnoteSegments;
    }

    /**
     * @return Returns the _emptySegment.
     */
    protected boolean isEmptySegment() {

        return this._emptySegment;
    }

    protected void resetFootnoteSegments() {

        // A new instance, so collections handed out earlier keep their contents.
        this._footnoteSegments = new BilingualFootnoteSegmentsTranslatableObjects();

    }

    protected void resetParagraphSegments() {

        this._paragraphsSegments = new BilingualParagraphSegmentsTranslatableObjects();

    }

    protected void resetSegments() {

        this._segments = new BilingualSegmentsTranslatableObjects();
        // Resetting segments also marks the segment empty.
        this.setEmptySegment(Boolean.TRUE);

    }

    /**
     * Reset the translatable objects collector.
     */
    @Override
    protected void resetTranslatableObjects() {

        // Replaces rather than clears the list, which the footnote save and segment storage rely
        // on, because the saved or stored list keeps its objects.
        this.setEmptyParagraph(true);
        this._translatableObjects = new WordObjects();

    }

    /**
     * @param emptySegment
     *            the _emptySegment to set
     */
    protected void setEmptySegment(boolean emptySegment) {

        this._emptySegment = emptySegment;
    }
}
