/*
 * Walks a presentation as a PresentationVisitor in one of two modes, writer or aligner, chosen by
 * which public constructor is used. Portions are fed to a collector that is replaced after every
 * paragraph. At each paragraph end the collected objects go to the active callback, unless the
 * list is empty or the collector reports an empty paragraph. Configuration flags can skip hidden
 * slides, slide content, master slides, notes slides and notes masters, and can mark hyperlink
 * portions as not translatable. In writer mode a new slide is started lazily, just before the
 * first paragraph that has content, and the callback is told when the presentation ends.
 */
package org.brarimex.filters3.msoffice.pptx;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.openxml3.presentation.MasterSlide;
import org.brarimex.openxml3.presentation.NotesMasterSlide;
import org.brarimex.openxml3.presentation.NotesSlide;
import org.brarimex.openxml3.presentation.Paragraph;
import org.brarimex.openxml3.presentation.Portion;
import org.brarimex.openxml3.presentation.Presentation;
import org.brarimex.openxml3.presentation.PresentationVisitor;
import org.brarimex.openxml3.presentation.Slide;

public class PresentationIterator extends PresentationVisitor {
    private final static Log _logger = LogFactory.getLog(PresentationIterator.class);
    
    /**
     * Exactly one of the two callbacks is set by each public constructor, and the writer callback
     * takes precedence wherever both are checked.
     */
    private PresentationWriterCallback _writerCallback;
    private PresentationAlignerCallback _alignerCallback;
    private PresentationTranslatableObjectsCollector _translatableObjectsCollector;
    /**
     * Running count over the whole presentation, never reset; the first paragraph visited is
     * number 1 because the counter is incremented before use.
     */
    private int _paragraphCounter;
    private Locale _sourceLocale;
    private boolean _translateNotesPages;
    private boolean _translateNotesMasterSlides;
    /**
     * Tracks whether the writer callback has already been told to start a slide for the current
     * slide; it is reset at each slide start in writer mode.
     */
    private boolean _pageStarted;
    private boolean _translateMasterSlide;
    private boolean _translateHiddenSlide;
    private boolean _translateSlideContent;
    private Configuration _officeConfiguration;
    private boolean _translateHyperlink;
    
    
    public PresentationIterator(PresentationAlignerCallback alignerCallback, Locale sourceLocale, Configuration officeConfiguration) {
        this(null, alignerCallback, sourceLocale, officeConfiguration);
    }
    
    public PresentationIterator(PresentationWriterCallback writerCallback, Locale sourceLocale, Configuration officeConfiguration) {
        this(writerCallback, null, sourceLocale, officeConfiguration);
    }
    
    /**
     * Reads every flag once, so later configuration changes have no effect except through
     * setTranslateHyperlink. Defaults are translate everything except hidden slides. The
     * configuration is kept so that each new collector is built with it.
     */
    private PresentationIterator(PresentationWriterCallback writerCallback, PresentationAlignerCallback alignerCallback, Locale sourceLocale, Configuration officeConfiguration) {
        this._writerCallback = writerCallback;
        this._alignerCallback = alignerCallback;
        this._sourceLocale = sourceLocale;
        _translatableObjectsCollector = new PresentationTranslatableObjectsCollector(sourceLocale, officeConfiguration);
        _translateNotesPages = officeConfiguration.getBoolean("powerpoint.translateNotesPage", true);
        _translateMasterSlide = officeConfiguration.getBoolean("powerpoint.translateMasterSlides", true);
        _translateNotesMasterSlides = officeConfiguration.getBoolean("powerpoint.translateNotesMasterSlides", true);
        _translateHiddenSlide = officeConfiguration.getBoolean("powerpoint.translateHiddenSlides", false);
        _translateSlideContent = officeConfiguration.getBoolean("powerpoint.translateSlideContent", true);
        _translateHyperlink = officeConfiguration.getBoolean("powerpoint.translateHyperlinkText", true);
        _officeConfiguration = officeConfiguration;
        this.setParagraphCounter(0);
    }

    public boolean isTranslateHyperlink() {
        return _translateHyperlink;
    }

    public void setTranslateHyperlink(boolean translateHyperlink) {
        _translateHyperlink = translateHyperlink;
    }
    
    @Override
    public int visitMasterSlideStart(MasterSlide masterSlide) throws Exception {
        // Returns 1 without delegating to the superclass when master slides are excluded.
        if (!isTranslateMasterSlide()) {
            return 1;
        }
        
        return super.visitMasterSlideStart(masterSlide);
    }
    
    @Override
    public int visitNotesMasterSlideStart(NotesMasterSlide notesMasterSlide) {
        if (!isTranslateNotesMasterSlides()) {
            return 1;
        }
        
        PresentationWriterCallback writerCallback = getWriterCallback();
        // Starts a slide for the notes master when none is started. This path does not set
        // _pageStarted, so a later paragraph with content still calls addPage.
        if ((writerCallback != null) && (!isPageStarted())) {
            writerCallback.startNewSlide();
        }
        
        return super.visitNotesMasterSlideStart(notesMasterSlide);
    }
    
    @Override
    public int visitNotesSlideStart(NotesSlide notesSlide) throws Exception {
        if (!isTranslateNotesPages()) {
            return 1;
        }
        
        PresentationWriterCallback writerCallback = getWriterCallback();
        // Same as for notes masters: the slide is started here without marking the page as
        // started.
        if ((writerCallback != null) && (!isPageStarted())) {
            writerCallback.startNewSlide();
        }
        
        return super.visitNotesSlideStart(notesSlide);
    }

    @Override
    public int visitParagraphEnd(Paragraph paragraph) throws Exception {
        if (_logger.isDebugEnabled()) {
            _logger.debug(Messages.getString("PresentationIterator.0")); //$NON-NLS-1$
        }
        // Must run before the superclass call so that the objects collected for this paragraph are
        // handed over and the collector is replaced before the next paragraph begins.
        handleTranslatableObjects(paragraph);
        return super.visitParagraphEnd(paragraph);
    }

    @Override
    public int visitParagraphStart(Paragraph paragraph) throws Exception {
        // Incremented even in modes with no callback, so numbering stays continuous across every
        // visited paragraph.
        incrementParagraphCounter();
        if (_logger.isDebugEnabled()) {
            _logger.debug(Messages.getString("PresentationIterator.2")); //$NON-NLS-1$
        }
        PresentationWriterCallback writerCallback = getWriterCallback();
        PresentationAlignerCallback alignerCallback = getAlignerCallback();
        int currentParagraph = getParagraphCounter();
        if (writerCallback != null) {
            writerCallback.startParagraph(currentParagraph);
        } else if (alignerCallback != null) {
            alignerCallback.startParagraph(currentParagraph);
        }
        return super.visitParagraphStart(paragraph);
    }

    @Override
    public int visitPortion(Portion portion) throws Exception {
        // With hyperlink translation turned off, a portion that has a link is collected with
        // FALSE; every other portion is collected with TRUE.
        if (!isTranslateHyperlink()) {
            if (portion.getLink() != null) {
                this.getTranslatableObjectsCollector().collectPortion(portion, Boolean.FALSE);
                return super.visitPortion(portion);
            }
        }    
        this.getTranslatableObjectsCollector().collectPortion(portion, Boolean.TRUE);
        return super.visitPortion(portion);
    }

    @Override
    public int visitPresentaionEnd(Presentation presentation) throws Exception {
        PresentationWriterCallback writerCallback = getWriterCallback();
        if (writerCallback != null) {
            // Called only in writer mode, after the whole presentation has been visited.
            writerCallback.handleXliffParagraphReaderCallback();
        }
        return super.visitPresentaionEnd(presentation);
    }

    @Override
    public int visitSlideStart(Slide slide) throws Exception {
        // The page flag is cleared before the skip check, so a skipped slide also resets it.
        if (getWriterCallback() != null) {
            this.setPageStarted(false);
        }
        if (skipThisSlide(slide)) {
            return 1;
        }
        return super.visitSlideStart(slide);
    }

    /**
     * Starts a slide on the writer callback and records it, so later paragraphs on the same slide
     * do not start another one.
     */
    private void addPage(PresentationWriterCallback writerCallback) {
        writerCallback.startNewSlide();
        this.setPageStarted(true);
    }

    private PresentationAlignerCallback getAlignerCallback() {
        return this._alignerCallback;
    }

    private int getParagraphCounter() {
        return _paragraphCounter;
    }
   
    private Locale getSourceLocale() {
        return this._sourceLocale;
    }

    private PresentationTranslatableObjectsCollector getTranslatableObjectsCollector() {
        return this._translatableObjectsCollector;
    }

    private PresentationWriterCallback getWriterCallback() {
        return this._writerCallback;
    }

    /**
     * For example, a paragraph whose collector reports an empty paragraph is not passed on, but
     * the collector is still replaced, so nothing carries over into the next paragraph.
     */
    private void handleTranslatableObjects(Paragraph paragraph) throws XliffNotificationException {
        PresentationTranslatableObjectsCollector translatableObjectsCollector = this.getTranslatableObjectsCollector();
        List<TranslatableObject> translatableObjects = translatableObjectsCollector.getTranslatableObjects();
        if (!translatableObjects.isEmpty() && !isEmptyParagraph()) {
            PresentationWriterCallback writerCallback = getWriterCallback();
            PresentationAlignerCallback alignerCallback = getAlignerCallback();
            if (writerCallback != null) {
                if (!isPageStarted()) {
                    addPage(writerCallback);
                }
                writerCallback.handle(translatableObjects);
            } else if (alignerCallback != null) {
                alignerCallback.handle(paragraph, translatableObjects);
            }
        }
        resetTranslatableObjectsCollector();
    }

    private void incrementParagraphCounter() {
        _paragraphCounter++;
    }

    private boolean isEmptyParagraph() {
        return this.getTranslatableObjectsCollector().isEmptyParagraph();
    }
    
    private boolean isPageStarted() {
        return this._pageStarted;
    }
    
    private boolean isTranslateHiddenSlide() {
        return _translateHiddenSlide;
    }

    private boolean isTranslateMasterSlide() {
        return _translateMasterSlide;
    }
      
    private boolean isTranslateNotesMasterSlides() {
        return _translateNotesMasterSlides;
    }
 
    private boolean isTranslateNotesPages() {
        return _translateNotesPages;
    }
 
    /**
     * A new collector is built rather than cleared, so the list handed to a callback is not
     * changed by later portions.
     */
    private void resetTranslatableObjectsCollector() {
        this._translatableObjectsCollector = new PresentationTranslatableObjectsCollector(this.getSourceLocale(), this._officeConfiguration);
    }

    private void setPageStarted(boolean pageStarted) {
        this._pageStarted = pageStarted;
    }

    private void setParagraphCounter(int paragraphCounter) {
        _paragraphCounter = paragraphCounter;
    }
   
    /**
     * With the defaults a hidden slide is skipped; turning off slide content skips every slide,
     * hidden or not.
     */
    private boolean skipThisSlide(Slide slide) {
        return (slide.isHidden() && (!isTranslateHiddenSlide())) || (!translateSlideContent());
    }
    
    private boolean translateSlideContent() {
        return _translateSlideContent;
    }


}
