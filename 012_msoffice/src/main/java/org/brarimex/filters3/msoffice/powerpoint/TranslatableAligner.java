/*
 * Applies translated text back to one PowerPoint object at a time. createObjectAligner chooses an
 * aligner for the object's type; align then forwards each text holder to it with the font-mapping
 * flags, and complete finishes the object. One HyperlinkValueHelper is shared by every paragraph
 * aligner and supplies the queued hyperlink portions consumed by hyperlink objects.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IParagraph;
import com.aspose.slides.IShape;

import java.util.LinkedList;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TextHolder;

public class TranslatableAligner
{

    private Configuration _powerpointConfiguration;

    private PresentationObjectAligner _presentationObjectAligner;

    private Locale _sourceLocale;

    private Locale _targetLocale;

    /**
     * Shared across all objects this instance aligns; paragraph aligners receive it, and hyperlink
     * aligners take entries from it.
     */
    HyperlinkValueHelper _hyperlinkValueHelper;

    private boolean _defaultFontMapping;
    private boolean _customFontMapping;

    public TranslatableAligner(Locale sourceLocale, Locale targetLocale, Configuration powerpointConfiguration)
    {
        _sourceLocale = sourceLocale;
        _targetLocale = targetLocale;
        _powerpointConfiguration = powerpointConfiguration;
        _hyperlinkValueHelper = new HyperlinkValueHelper(powerpointConfiguration);
        // Both flags are read once from the configuration; getBoolean without a default requires
        // both keys to be set.
        _defaultFontMapping = getPowerpointConfiguration()
                .getBoolean("powerpoint.defaultFontMapping");
        _customFontMapping = getPowerpointConfiguration()
                .getBoolean("powerpoint.customFontMapping");
    }

    /**
     * createObjectAligner must have run for the current object first; the flags are pushed before
     * every holder.
     */
    public void align(TextHolder textHolder)
    {
        PresentationObjectAligner objectAligner = getPresentationObjectAligner();
        objectAligner.setDefaultFontMappingApplication(_defaultFontMapping);
        objectAligner.setCustomFontMappingApplication(_customFontMapping);
        objectAligner.align(textHolder);
    }

    public void complete()
    {
        getPresentationObjectAligner().complete();
    }

    private HyperlinkValueHelper getHyperlinkValueHelper()
    {
        return _hyperlinkValueHelper;
    }

    private Configuration getPowerpointConfiguration()
    {
        return _powerpointConfiguration;
    }

    private Locale getSourceLocale()
    {
        return _sourceLocale;
    }

    private Locale getTargetLocale()
    {
        return _targetLocale;
    }

    private void setPresentationObjectAligner(PresentationObjectAligner presentationObjectAligner)
    {
        _presentationObjectAligner = presentationObjectAligner;
    }

    /**
     * Replaces the current aligner, so each object needs its own call before align and complete. A
     * hyperlink object removes the first queued entry of hyperlinked portions, so hyperlink
     * objects take entries in the order they were queued. An unhandled type leaves the aligner
     * null.
     */
    void createObjectAligner(PowerPointObject powerPointObject)
    {
        switch (powerPointObject.getPowerPointObjectType())
        {
            case PARAGRAPH:
                PortionAligner portionAligner = new PortionAligner((IParagraph) (powerPointObject.getObject()),
                        getSourceLocale(), getTargetLocale(), getPowerpointConfiguration());
                portionAligner.setHyperlinkValueHelper(getHyperlinkValueHelper());
                setPresentationObjectAligner(portionAligner);
                break;
            case ALTERNATIVE_TEXT:
                setPresentationObjectAligner(new ShapeAltTextAligner((IShape) (powerPointObject.getObject())));
                break;
            case HYPERLINK:
                setPresentationObjectAligner(new HyperlinkValueAligner(
                        (LinkedList) getHyperlinkValueHelper().getHyperlinkedPortions().removeFirst()));
                break;
            default:
                setPresentationObjectAligner(null);
                break;
        }
    }

    PresentationObjectAligner getPresentationObjectAligner()
    {
        return _presentationObjectAligner;
    }
}
