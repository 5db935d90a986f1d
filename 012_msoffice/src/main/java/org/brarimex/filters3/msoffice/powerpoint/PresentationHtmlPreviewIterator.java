/*
 * Extends the content iterator so that each PowerPoint object it creates is an
 * HtmlPowerPointObject that carries HTML preview position data. Each iterate override first
 * records the slide type and slide number in one shared IteratorPositionInfo and only then
 * delegates to super. Any object built afterwards copies that recorded position into its own
 * HtmlPreviewInfo, until the next iterate call overwrites it. The aligner later reads this data
 * when it builds segment URLs.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IMasterLayoutSlideCollection;
import com.aspose.slides.IMasterNotesSlide;
import com.aspose.slides.IMasterSlide;
import com.aspose.slides.INotesSlide;
import com.aspose.slides.ISlide;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

public class PresentationHtmlPreviewIterator extends PresentationContentIterator {
    /**
     * One mutable position is shared by the whole traversal. Every iterate override overwrites it,
     * so an object always takes the most recently recorded slide.
     */
    private IteratorPositionInfo _iteratorPositionInfo;

    /**
     * Constructs {@code PresentationHtmlPreviewIterator} instance in order to provide each PowerPoint object,
     * containing translatable content, to the provided {@code alignerCallback}.
     *
     * @param alignerCallback an instance of {@link PresentationAlignerCallback}
     * @param sourceLocale    an instance of {@link Locale}
     * @param configuration   an instance of {@link Configuration}
     */
    PresentationHtmlPreviewIterator(PresentationAlignerCallback alignerCallback, Locale sourceLocale,
            Configuration configuration) {
        super(alignerCallback, sourceLocale, configuration);

        // Starts with no slide type and slide number 0 until the first iterate override runs.
        _iteratorPositionInfo = new IteratorPositionInfo();
    }

    @Override
    PowerPointObject createPowerPointObject(final PowerPointObject.PowerPointObjectType objectType,
            final Object powerPointObject) {

        final HtmlPowerPointObject pptObject = new HtmlPowerPointObject(objectType, powerPointObject);

        // The preview info is copied from the current position when the object is built. A later
        // position change does not alter objects that already exist.
        pptObject.setHtmlPreviewInfo(createHtmlPreviewInfo(getIteratorPositionInfo(), pptObject));

        return pptObject;
    }

    @Override
    void iterateNotesMaster(IMasterNotesSlide notesMaster) throws XliffNotificationException {
        IteratorPositionInfo iteratorPositionInfo = getIteratorPositionInfo();
        iteratorPositionInfo.setSlideType(HtmlPreviewInfo.SlideType.NOTES_MASTER);
        // -1 means the object belongs to no numbered slide. The masters, the layouts and the notes
        // page all use it, so only regular slides get a real number.
        iteratorPositionInfo.setSlideNumber(-1);

        super.iterateNotesMaster(notesMaster);
    }

    @Override
    void iterateNotesPage(INotesSlide notesPage) throws XliffNotificationException {
        IteratorPositionInfo iteratorPositionInfo = getIteratorPositionInfo();
        iteratorPositionInfo.setSlideType(HtmlPreviewInfo.SlideType.NOTES_PAGE);
        iteratorPositionInfo.setSlideNumber(-1);

        super.iterateNotesPage(notesPage);
    }

    @Override
    void iterateSlide(ISlide slide, int slideNumber, int slidesCount, List<INotesSlide> notesPageList)
            throws XliffNotificationException {
        IteratorPositionInfo iteratorPositionInfo = getIteratorPositionInfo();
        iteratorPositionInfo.setSlideType(HtmlPreviewInfo.SlideType.REGULAR_SLIDE);
        // The incoming index is zero-based and is stored one-based. For example, slideNumber 0
        // becomes slide 1, which matches the 1-based slide numbers that the per-slide save loop
        // uses.
        iteratorPositionInfo.setSlideNumber(slideNumber + 1);

        // Super runs only after the position is set, so objects created during this slide's
        // traversal record it.
        super.iterateSlide(slide, slideNumber, slidesCount, notesPageList);
    }

    @Override
    void iterateSlideMaster(IMasterSlide slideMaster) throws XliffNotificationException {
        IteratorPositionInfo iteratorPositionInfo = getIteratorPositionInfo();
        iteratorPositionInfo.setSlideType(HtmlPreviewInfo.SlideType.SLIDE_MASTER);
        iteratorPositionInfo.setSlideNumber(-1);

        super.iterateSlideMaster(slideMaster);
    }

    @Override
    void iterateSlideMasterLayouts(IMasterLayoutSlideCollection slideMasterLayouts) throws XliffNotificationException {
        IteratorPositionInfo iteratorPositionInfo = getIteratorPositionInfo();
        iteratorPositionInfo.setSlideType(HtmlPreviewInfo.SlideType.SLIDE_MASTER_LAYOUT);
        iteratorPositionInfo.setSlideNumber(-1);

        super.iterateSlideMasterLayouts(slideMasterLayouts);
    }

    private HtmlPreviewInfo createHtmlPreviewInfo(IteratorPositionInfo iteratorPositionInfo,
            HtmlPowerPointObject htmlPowerPointObject) {
        HtmlPreviewInfo htmlPreviewInfo = new HtmlPreviewInfo();

        htmlPreviewInfo.setSlideNumber(iteratorPositionInfo.getSlideNumber());

        HtmlPreviewInfo.SlideType slideType = iteratorPositionInfo.getSlideType();
        htmlPreviewInfo.setSlideType(slideType);

        // Masters, layouts and notes pages are excluded, and so is alternative text even on a
        // regular slide. For example, alt text of a picture on slide 2 gets slide number 2 but is
        // marked as absent from the preview file. In every other case this code leaves the flag at
        // HtmlPreviewInfo's initial value.
        if ((slideType != HtmlPreviewInfo.SlideType.REGULAR_SLIDE)
                || (htmlPowerPointObject.getPowerPointObjectType() == PowerPointObject.PowerPointObjectType.ALTERNATIVE_TEXT)) {
            htmlPreviewInfo.setExistsInHtmlPreviewFile(false);
        }

        return htmlPreviewInfo;
    }

    private IteratorPositionInfo getIteratorPositionInfo() {
        return _iteratorPositionInfo;
    }

    /**
     * Holds the position written by the iterate overrides and read by createHtmlPreviewInfo.
     */
    private class IteratorPositionInfo {
        private HtmlPreviewInfo.SlideType _slideType;
        private int _slideNumber;

        private int getSlideNumber() {
            return _slideNumber;
        }

        private HtmlPreviewInfo.SlideType getSlideType() {
            return _slideType;
        }

        private void setSlideNumber(int slideNumber) {
            _slideNumber = slideNumber;
        }

        private void setSlideType(HtmlPreviewInfo.SlideType slideType) {
            _slideType = slideType;
        }
    }
}
