/*
 * Walks an Aspose.Slides presentation in a fixed order: slide masters with their layouts, then the
 * notes master, then the slides with their notes pages. Each paragraph, and optionally each
 * hyperlink run and each shape's alternative text, is wrapped as a PowerPointObject and handed to
 * one ObjectsHandler. Configuration options read once at construction decide which parts are
 * visited, whether hidden slides and hidden shapes count, and whether notes pages follow each
 * slide or all slides. iterate stores the presentation in a field that the notes-page format check
 * reads, so the other walks rely on running inside it.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.Hyperlink;
import com.aspose.slides.IAutoShape;
import com.aspose.slides.ICell;
import com.aspose.slides.IChart;
import com.aspose.slides.IGroupShape;
import com.aspose.slides.IHyperlink;
import com.aspose.slides.ILayoutSlide;
import com.aspose.slides.IMasterLayoutSlideCollection;
import com.aspose.slides.IMasterNotesSlide;
import com.aspose.slides.IMasterNotesSlideManager;
import com.aspose.slides.IMasterSlide;
import com.aspose.slides.IMasterSlideCollection;
import com.aspose.slides.INotesSlide;
import com.aspose.slides.INotesSlideManager;
import com.aspose.slides.IParagraph;
import com.aspose.slides.IParagraphCollection;
import com.aspose.slides.IPortion;
import com.aspose.slides.IPresentation;
import com.aspose.slides.IShape;
import com.aspose.slides.IShapeCollection;
import com.aspose.slides.ISlide;
import com.aspose.slides.ISlideCollection;
import com.aspose.slides.ISmartArt;
import com.aspose.slides.ISmartArtNode;
import com.aspose.slides.ISmartArtNodeCollection;
import com.aspose.slides.ITable;
import com.aspose.slides.ITextFrame;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

/**
 * Keeps one snapshot of configuration options for its whole life; only the presentation field
 * changes, and each call to iterate overwrites it.
 */
class PresentationContentIterator {
    /**
     * Passed to PowerPointLoggerUtils whenever an expected collection, table, page or master turns
     * out to be null.
     */
    private static final Log _logger = LogFactory.getLog(PresentationContentIterator.class);

    /**
     * Set only by iterate; isPptx reads it, so it stays null until iterate has been called.
     */
    private IPresentation _presentation;
    /**
     * The two non-private constructors each set one of these callbacks and leave the other null;
     * notifyPercentage uses the writer when present, otherwise the aligner.
     */
    private PresentationWriterCallback _writerCallback;
    private PresentationAlignerCallback _alignerCallback;
    private boolean _translateSlideMasters;
    private boolean _translateNotesMaster;
    private boolean _translateSlideContent;
    private boolean _translateHiddenSlides;
    /**
     * Read by handleNotesPage; any value other than AFTER_EACH_SLIDE or AFTER_ALL_SLIDES makes
     * notes pages be skipped altogether.
     */
    private NotesPagesExtractionOrder _notesPagesExtractionOrder;
    private boolean _extractHiddenObjectsContent;
    /**
     * Already combines two options; see setConfigurationOptions.
     */
    private boolean _extractHyperLinkValue;
    /**
     * Receives every extracted object; it is built from the same callbacks, locale and
     * configuration as this iterator.
     */
    private ObjectsHandler _objectsHandler;
    private boolean _extractShapeAltText;

    /**
     * All option fields are fixed here from the configuration; their setters are private and
     * called nowhere else, so one instance always applies the same settings.
     */
    private PresentationContentIterator(PresentationWriterCallback writerCallback,
            PresentationAlignerCallback alignerCallback, Locale sourceLocale, Configuration configuration) {
        this._writerCallback = writerCallback;
        this._alignerCallback = alignerCallback;
        this._objectsHandler = ObjectsHandlerFactory.createObjectsHandler(writerCallback, alignerCallback, sourceLocale, configuration);
        setConfigurationOptions(configuration);
    }

    /**
     * Alignment mode: with no writer callback, iterate ends without the final
     * handleXliffParagraphReaderCallback notification.
     */
    PresentationContentIterator(final PresentationAlignerCallback alignerCallback, final Locale sourceLocale,
            final Configuration configuration) {
        this(null, alignerCallback, sourceLocale, configuration);
    }

    /**
     * Writing mode: slide progress and the end-of-walk notification both go to the writer
     * callback.
     */
    PresentationContentIterator(PresentationWriterCallback writerCallback, Locale sourceLocale,
            Configuration configuration) {
        this(writerCallback, null, sourceLocale, configuration);
    }

    /**
     * Returns the first portion of each hyperlink run in the paragraph. Example with portions
     * "Visit " (no link), "our" (link A), " site" (link A), "now" (no link), "here" (link A):
     * "Visit " clears started, "our" opens a run, " site" matches A and is skipped, "now" clears
     * started, "here" opens a new run, so the result is [our, here]. Two different links side by
     * side, A then B, give two entries.
     */
    private List<IPortion> colectHyperlinkPortions(IParagraph paragraph) {
        LinkedList<IPortion> hyperlinkPortions = new LinkedList<IPortion>();
        boolean started = false;

        // Blank portions are skipped completely, so they neither extend nor break a run.
        for (IPortion portion : paragraph.getPortions()) {
            if (StringUtils.isNotBlank(portion.getText())) {
                // Uses the effective format, so a link inherited from paragraph or master
                // formatting counts too.
                Hyperlink hyperlink = (Hyperlink)portion.getPortionFormat().getEffective().getHyperlinkClick();

                // A click hyperlink without an external URL is treated like plain text and ends
                // the current run.
                if (null != hyperlink && hyperlink.getExternalUrl() != null) {
                    if (!started) {
                        hyperlinkPortions.add(portion);
                        started = true;
                        continue;
                    }
                    // Compared against the last portion added, not the portion just before; that
                    // link is known to have a non-null URL because it passed the check above.
                    IHyperlink currentHyperlink = hyperlinkPortions.getLast().getPortionFormat().getEffective().getHyperlinkClick();
                    // URL, tooltip and action type must all match to merge; tooltips go through
                    // Objects.equals so two null tooltips count as equal.
                    if (hyperlink.getExternalUrl().equals(currentHyperlink.getExternalUrl()) &&
                            Objects.equals(hyperlink.getTooltip(), currentHyperlink.getTooltip()) &&
                            hyperlink.getActionType() == currentHyperlink.getActionType()) {
                        continue;
                    }
                    hyperlinkPortions.add(portion);
                } else {
                    // Any non-blank unlinked portion ends the run, so a later portion with the
                    // same link starts a new entry.
                    started = false;
                }
            }
        }

        return hyperlinkPortions;
    }

    private PresentationAlignerCallback getAlignerCallback() {
        return _alignerCallback;
    }

    private NotesPagesExtractionOrder getNotesPagesExtractionOrder() {
        return _notesPagesExtractionOrder;
    }

    private ObjectsHandler getObjectsHandler() {
        return _objectsHandler;
    }

    private IPresentation getPresentation() {
        return _presentation;
    }

    private PresentationWriterCallback getWriterCallback() {
        return _writerCallback;
    }

    /**
     * Emits one HYPERLINK object per run start, in paragraph order, right after the paragraph's
     * own PARAGRAPH object.
     */
    private void handleHyperlinkValue(List<IPortion> hyperlinkPortions) throws XliffNotificationException {
        for (IPortion portion : hyperlinkPortions) {
            getObjectsHandler().handlePowerPointObject(
                    createPowerPointObject(PowerPointObject.PowerPointObjectType.HYPERLINK, portion));
        }
    }

    /**
     * AFTER_EACH_SLIDE walks the notes page at once, right after its slide's shapes;
     * AFTER_ALL_SLIDES only queues it in the list that iterateSlides drains after the last slide.
     */
    private void handleNotesPage(INotesSlide notesPage, List<INotesSlide> notesPageList) throws XliffNotificationException {
        switch(getNotesPagesExtractionOrder()) {
        case AFTER_EACH_SLIDE:
            iterateNotesPage(notesPage);
            break;
        case AFTER_ALL_SLIDES:
            notesPageList.add(notesPage);
            break;
        default:
            return;
        }
    }

    /**
     * Runs for every shape that passes the hidden check, including groups, charts and tables, and
     * always before the shape's own text.
     */
    private void handleShapeAlternativeText(IShape shape) throws XliffNotificationException {
        if (isExtractShapeAltText()) {
            getObjectsHandler().handlePowerPointObject(
                    createPowerPointObject(PowerPointObject.PowerPointObjectType.ALTERNATIVE_TEXT, shape));
        }        
    }

    private boolean isExtractHiddenObjectsContent() {
        return _extractHiddenObjectsContent;
    }

    private boolean isExtractHyperLinkValue() {
        return _extractHyperLinkValue;
    }

    private boolean isExtractShapeAltText() {
        return _extractShapeAltText;
    }

    /**
     * A null shape is never extracted; a hidden shape is extracted only when hidden-object
     * extraction is on, which defaults to true.
     */
    private boolean isExtractThisShape(IShape shape) {
        if (shape != null && (isExtractHiddenObjectsContent() || !shape.getHidden())) {
            return true;
        }

        return false;
    }

    /**
     * A null slide is never extracted; a hidden slide is extracted only when hidden slides are
     * enabled, which defaults to false.
     */
    private boolean isExtractThisSlide(ISlide slide) {
        if (slide != null && (isTranslateHiddenSlides() || !slide.getHidden())) {
            return true;
        }

        return false;
    }

    /**
     * Depends on the presentation stored by iterate; calling it before that throws
     * NullPointerException.
     */
    private boolean isPptx() {
        return (getPresentation().getSourceFormat() == 1);
    }

    private boolean isTranslateHiddenSlides() {
        return _translateHiddenSlides;
    }

    private boolean isTranslateNotesMaster() {
        return _translateNotesMaster;
    }

    private boolean isTranslateSlideContent() {
        return _translateSlideContent;
    }

    private boolean isTranslateSlideMasters() {
        return _translateSlideMasters;
    }

    /**
     * Used for shapes on regular slides and for shapes nested in groups or charts anywhere outside
     * masters, whatever the file format.
     */
    private boolean isUnsupportedPlaceholderType(byte placeholderType) {
        return (placeholderType == 5);
    }

    /**
     * On notes pages the same placeholder type is excluded only when isPptx holds; for other
     * formats every notes placeholder's text is extracted.
     */
    private boolean isUnsupportedPlaceholderTypeOnNotesPage(byte placeholderType) {
        if (isPptx()) {
            return (placeholderType == 5);
        }

        return false;
    }

    /**
     * Master and layout walk: text-holder AutoShapes are skipped whatever their placeholder type,
     * while other AutoShapes, tables and SmartArt still yield text. Groups and chart user shapes
     * recurse into this same method, so nested placeholders stay skipped.
     */
    private void iterateMasterShapes(IShapeCollection shapes) throws XliffNotificationException {
        if (shapes != null) {
            for (IShape shape : shapes) {
                if (!isExtractThisShape(shape)) {
                    continue;
                }

                handleShapeAlternativeText(shape);

                // The branches are checked in this order and the first match wins; shapes of other
                // kinds contribute only their alternative text.
                if (shape instanceof IGroupShape) {
                    IGroupShape groupShape = (IGroupShape)shape;
                    iterateMasterShapes(groupShape.getShapes());
                } else if (shape instanceof IChart) {
                    IChart chart = (IChart)shape;
                    IGroupShape userShapes = chart.getUserShapes();
                    if (userShapes != null) {
                        iterateMasterShapes(userShapes.getShapes());
                    }
                } else if (shape instanceof ITable) {
                    iterateTable((ITable)shape);
                } else if (shape instanceof ISmartArt) {
                    ISmartArt smartArt = (ISmartArt)shape;
                    iterateSmartArtNodes(smartArt.getAllNodes());
                } else if (shape instanceof IAutoShape && !shape.isTextHolder()) {
                    IAutoShape autoShape = (IAutoShape)shape;
                    ITextFrame textFrame = autoShape.getTextFrame();
                    if (textFrame != null) {
                        iterateParagraphs(textFrame.getParagraphs());
                    }
                }
            }
        }
    }

    /**
     * Same dispatch as iterateShapes, but top-level text holders follow the notes-page placeholder
     * rule. Groups and chart user shapes recurse into iterateShapes, so shapes nested inside them
     * follow the regular-slide rule instead.
     */
    private void iterateNotesPageShapes(IShapeCollection shapes) throws XliffNotificationException {
        if (shapes != null) {
            for (IShape shape : shapes) {
                if (!isExtractThisShape(shape)) {
                    continue;
                }

                handleShapeAlternativeText(shape);

                if (shape instanceof IGroupShape) {
                    IGroupShape groupShape = (IGroupShape)shape;
                    iterateShapes(groupShape.getShapes());
                } else if (shape instanceof IChart) {
                    IChart chart = (IChart)shape;
                    IGroupShape userShapes = chart.getUserShapes();
                    if (userShapes != null) {
                        iterateShapes(userShapes.getShapes());
                    }
                } else if (shape instanceof ITable) {
                    iterateTable((ITable)shape);
                } else if (shape instanceof ISmartArt) {
                    ISmartArt smartArt = (ISmartArt)shape;
                    iterateSmartArtNodes(smartArt.getAllNodes());
                } else if (shape instanceof IAutoShape && (
                        !shape.isTextHolder() ||
                        !isUnsupportedPlaceholderTypeOnNotesPage(shape.getPlaceholder().getType())
                        )) {
                    IAutoShape autoShape = (IAutoShape)shape;
                    ITextFrame textFrame = autoShape.getTextFrame();
                    if (textFrame != null) {
                        iterateParagraphs(textFrame.getParagraphs());
                    }
                }
            }
        }
    }

    /**
     * For each paragraph, the PARAGRAPH object goes to the handler first and its hyperlink runs
     * follow, so a paragraph's links always come directly after its text.
     */
    private void iterateParagraphs(IParagraphCollection paragraphs) throws XliffNotificationException {
        if (paragraphs != null) {
            for (IParagraph paragraph : paragraphs) {
                // Hyperlink values also require FiltersVersion.isVersionUnderFifteenFileAligning
                // to be false; the check is evaluated again for every paragraph.
                boolean extractHyperlinkValue = isExtractHyperLinkValue() && !FiltersVersion.isVersionUnderFifteenFileAligning();
                // Stays null when hyperlink extraction is off; it is then never read.
                List<IPortion> hyperlinkPortions = null;
                
                if (extractHyperlinkValue) {
                    hyperlinkPortions = colectHyperlinkPortions(paragraph);
                }
                
                getObjectsHandler().handlePowerPointObject(
                        createPowerPointObject(PowerPointObject.PowerPointObjectType.PARAGRAPH, paragraph));

                if (extractHyperlinkValue) {
                    handleHyperlinkValue(hyperlinkPortions);
                }
            }
        }
    }

    /**
     * Regular slide walk. Groups and chart user shapes recurse here, tables and SmartArt go to
     * their own walkers, and an AutoShape yields paragraphs unless it is a text holder with the
     * excluded placeholder type. A shape without a text frame yields no paragraphs.
     */
    private void iterateShapes(IShapeCollection shapes) throws XliffNotificationException {
        if (shapes != null) {
            for (IShape shape : shapes) {
                if (!isExtractThisShape(shape)) {
                    continue;
                }

                handleShapeAlternativeText(shape);

                if (shape instanceof IGroupShape) {
                    IGroupShape groupShape = (IGroupShape)shape;
                    iterateShapes(groupShape.getShapes());
                } else if (shape instanceof IChart) {
                    IChart chart = (IChart)shape;
                    IGroupShape userShapes = chart.getUserShapes();
                    if (userShapes != null) {
                        iterateShapes(userShapes.getShapes());
                    }
                } else if (shape instanceof ITable) {
                    iterateTable((ITable)shape);
                } else if (shape instanceof ISmartArt) {
                    ISmartArt smartArt = (ISmartArt)shape;
                    iterateSmartArtNodes(smartArt.getAllNodes());
                } else if (shape instanceof IAutoShape && (
                        !shape.isTextHolder() ||
                        !isUnsupportedPlaceholderType(shape.getPlaceholder().getType())
                        )) {
                    IAutoShape autoShape = (IAutoShape)shape;
                    ITextFrame textFrame = autoShape.getTextFrame();
                    if (textFrame != null) {
                        iterateParagraphs(textFrame.getParagraphs());
                    }
                }
            }
        }
    }

    /**
     * A null slide is only logged; through iterateSlide this branch is not reached, because
     * isExtractThisSlide already rejects null.
     */
    private void iterateSlideContent(ISlide slide) throws XliffNotificationException {
        if (slide != null) {
            iterateShapes(slide.getShapes());
        } else {
            PowerPointLoggerUtils.logNullRegularSlide(_logger);
        }
    }

    /**
     * Each master is followed directly by its own layouts, so a layout's text always comes right
     * after its master's text.
     */
    private void iterateSlideMasters(IMasterSlideCollection slideMasters) throws XliffNotificationException {
        if (slideMasters != null) {
            for (IMasterSlide slideMaster : slideMasters) {
                iterateSlideMaster(slideMaster);
                iterateSlideMasterLayouts(slideMaster.getLayoutSlides());
            }
        } else {
            PowerPointLoggerUtils.logNullSlideMastersCollection(_logger);
        }
    }

    /**
     * Slides are passed by zero-based index together with the total, for progress. A null
     * collection does nothing, without logging or progress calls.
     */
    private void iterateSlides(ISlideCollection slides) throws XliffNotificationException {
        if (slides != null) {
            // Starts empty and is filled only in AFTER_ALL_SLIDES mode.
            List<INotesSlide> notesPageList = new ArrayList<INotesSlide>(0);
            int slidesSize = slides.size();
            for (int i = 0; i < slidesSize; i++) {
                iterateSlide(slides.get_Item(i), i, slidesSize, notesPageList);
            }

            // Queued notes pages are walked in slide order after every slide, so with
            // AFTER_ALL_SLIDES all notes text comes after all slide text.
            if (!notesPageList.isEmpty()) {
                for (INotesSlide notesPage : notesPageList) {
                    iterateNotesPage(notesPage);
                }
            }
        }
    }

    /**
     * Visits every node returned by getAllNodes; nodes without a text frame are skipped.
     */
    private void iterateSmartArtNodes(ISmartArtNodeCollection smartArtNodes) throws XliffNotificationException {
        if (smartArtNodes != null) {
            for (ISmartArtNode smartArtNode : smartArtNodes) {
                ITextFrame textFrame = smartArtNode.getTextFrame();
                if (textFrame != null) {
                    iterateParagraphs(textFrame.getParagraphs());
                }
            }
        } else {
            PowerPointLoggerUtils.logNullSmartArtNodesCollection(_logger);
        }
    }

    /**
     * Visits cells row by row. get_Item takes the column first, then the row.
     */
    private void iterateTable(ITable table) throws XliffNotificationException {
        if (table != null) {
            int rowsNumber = table.getRows().size();
            int columnsNumber = table.getColumns().size();

            boolean filtersVersionOverTwelve = !FiltersVersion.isVersionUnderThirteenFileAligning();
            
            for (int rowIndex = 0; rowIndex < rowsNumber; rowIndex++) {
                for (int columnIndex = 0; columnIndex < columnsNumber; columnIndex++) {
                    ICell cell = table.get_Item(columnIndex, rowIndex);
                    // On newer versions a merged cell is read only at its top-left origin.
                    // Example: a cell spanning columns 0 and 1 of row 0 is read at (0,0), while at
                    // (1,0) its first column 0 differs from 1, so it is skipped. On older versions
                    // every grid position is read without this test.
                    if (!filtersVersionOverTwelve || (columnIndex == cell.getFirstColumnIndex() && rowIndex == cell.getFirstRowIndex())) {
                        ITextFrame textFrame = cell.getTextFrame();
                        if (textFrame != null) {
                            iterateParagraphs(textFrame.getParagraphs());
                        }
                    }
                }
            }
        } else {
            PowerPointLoggerUtils.logNullTable(_logger);
        }
    }

    /**
     * The slide number is the zero-based index from iterateSlides; the writer callback takes
     * priority over the aligner callback.
     */
    private void notifyPercentage(int currentSlde, int slidesNumber)
            throws XliffNotificationException {
        PresentationWriterCallback writerCallback = getWriterCallback();
        PresentationAlignerCallback alignerCallback = getAlignerCallback();
        if (writerCallback != null) {
            writerCallback.handleSlide(currentSlde, slidesNumber);
        } else {
            alignerCallback.handleSlide(currentSlde, slidesNumber);
        }
    }

    /**
     * Defaults: masters on, notes master off, slide content on, hidden slides off, notes after
     * each slide, hidden objects on, alt text off.
     */
    private void setConfigurationOptions(Configuration configuration) {
        setTranslateSlideMasters(configuration.getBoolean("powerpoint.translateMasterSlides", true));
        setTranslateNotesMaster(configuration.getBoolean("powerpoint.translateNotesMasterSlides", false));
        setTranslateSlideContent(configuration.getBoolean("powerpoint.translateSlideContent", true));
        setTranslateHiddenSlides(configuration.getBoolean("powerpoint.translateHiddenSlides", false));

        // When the option is missing, the string value of AFTER_EACH_SLIDE is used, then mapped
        // back to the enum.
        String notesPageExtractionTypeString = configuration.getString("powerpoint.translateNotesPage",
                NotesPagesExtractionOrder.AFTER_EACH_SLIDE.value());
        setNotesPagesExtractionOrder(NotesPagesExtractionOrder.getType(notesPageExtractionTypeString));

        setExtractHiddenObjectsContent(configuration.getBoolean("powerpoint.extractHiddenObjectsContent", true));
        setExtractShapeAltText(configuration.getBoolean("powerpoint.extractShapeAltText", false));
        // Both options must be true: translateHyperlinkValue defaults to false and
        // translateHyperlinkText to true, so for example value=true with text=false leaves
        // hyperlink extraction off.
        setExtractHyperLinkValue(
                configuration.getBoolean("powerpoint.translateHyperlinkValue", false)
                && configuration.getBoolean("powerpoint.translateHyperlinkText", true));
    }

    private void setExtractHiddenObjectsContent(boolean extractHiddenObjectsContent) {
        _extractHiddenObjectsContent = extractHiddenObjectsContent;
    }

    private void setExtractHyperLinkValue(boolean extractHyperLinkValue) {
        _extractHyperLinkValue = extractHyperLinkValue;
    }

    private void setExtractShapeAltText(boolean extractShapeAltText) {
        _extractShapeAltText= extractShapeAltText;
    }

    private void setNotesPagesExtractionOrder(NotesPagesExtractionOrder notesPagesExtractionOrder) {
        _notesPagesExtractionOrder = notesPagesExtractionOrder;
    }

    private void setPresentation(IPresentation presentation) {
        _presentation = presentation;
    }

    private void setTranslateHiddenSlides(boolean translateHiddenSlides) {
        _translateHiddenSlides = translateHiddenSlides;
    }

    private void setTranslateNotesMaster(boolean translateNotesMaster) {
        _translateNotesMaster = translateNotesMaster;
    }

    private void setTranslateSlideContent(boolean translateSlideContent) {
        _translateSlideContent = translateSlideContent;
    }

    private void setTranslateSlideMasters(boolean translateSlideMasters) {
        _translateSlideMasters = translateSlideMasters;
    }

    /**
     * Every PowerPointObject handed to the handler is created here.
     */
    PowerPointObject createPowerPointObject(PowerPointObject.PowerPointObjectType objectType, Object object) {
        return new PowerPointObject(objectType, object);
    }

    /**
     * Stores the presentation first, because isPptx reads it during the notes-page walk. Masters
     * and the notes master are optional, and the slide walk always runs.
     */
    void iterate(IPresentation presentation) throws XliffNotificationException {
        setPresentation(presentation);

        if (isTranslateSlideMasters()) {
            iterateSlideMasters(presentation.getMasters());
        }

        if (isTranslateNotesMaster()) {
            IMasterNotesSlideManager notesMasterManager = presentation.getMasterNotesSlideManager();
            if (notesMasterManager != null) {
                iterateNotesMaster(notesMasterManager.getMasterNotesSlide());
            }
        }

        // Runs even when slide content is off, since progress and notes pages are driven from the
        // slide loop.
        iterateSlides(presentation.getSlides());

        // Notifies only after everything, queued notes pages included, has been handed to the
        // handler.
        PresentationWriterCallback writerCallback = getWriterCallback();
        if (writerCallback != null) {
            writerCallback.handleXliffParagraphReaderCallback();
        }
    }

    /**
     * A null notes master is only logged; its shapes use the master rule, which skips all text
     * holders.
     */
    void iterateNotesMaster(IMasterNotesSlide notesMaster) throws XliffNotificationException {
        if (notesMaster != null) {
            iterateMasterShapes(notesMaster.getShapes());
        } else {
            PowerPointLoggerUtils.logNullNotesMaster(_logger);
        }
    }

    /**
     * A null notes page is only logged.
     */
    void iterateNotesPage(INotesSlide notesPage) throws XliffNotificationException {
        if (notesPage != null) {
            iterateNotesPageShapes(notesPage.getShapes());
        } else {
            PowerPointLoggerUtils.logNullNotesPage(_logger);
        }
    }

    /**
     * Skipped slides produce no progress call and no notes page.
     */
    void iterateSlide(ISlide slide, int slideNumber, int slidesCount, List<INotesSlide> notesPageList) throws XliffNotificationException {
        if (isExtractThisSlide(slide)) {
            notifyPercentage(slideNumber, slidesCount);
            // Resets the handler's page-started flag before any object of this slide, or of its
            // AFTER_EACH_SLIDE notes page, reaches the handler.
            getObjectsHandler().setPageStarted(false);

            if (isTranslateSlideContent()) {
                iterateSlideContent(slide);
            }

            // Notes are handled even when slide content is off; a slide whose manager returns null
            // has no notes page to hand on.
            INotesSlideManager notesSlideManager = slide.getNotesSlideManager();
            if (notesSlideManager != null) {
                handleNotesPage(notesSlideManager.getNotesSlide(), notesPageList);
            }
        }
    }

    /**
     * A null master is skipped without logging, unlike the other null cases.
     */
    void iterateSlideMaster(IMasterSlide slideMaster) throws XliffNotificationException {
        if (slideMaster != null) {
            iterateMasterShapes(slideMaster.getShapes());
        }
    }

    /**
     * Each layout's shapes use the master rule, so text-holder placeholders on layouts are
     * skipped.
     */
    void iterateSlideMasterLayouts(IMasterLayoutSlideCollection slideMasterLayouts) throws XliffNotificationException {
        if (slideMasterLayouts != null) {
            for (ILayoutSlide slideMasterLayout : slideMasterLayouts) {
                iterateMasterShapes(slideMasterLayout.getShapes());
            }
        } else {
            PowerPointLoggerUtils.logNullSlideMasterLayoutsCollection(_logger);
        }
    }
}
