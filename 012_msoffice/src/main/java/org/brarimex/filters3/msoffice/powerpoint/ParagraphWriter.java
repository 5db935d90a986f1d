package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IParagraph;
import com.aspose.slides.IPortion;
import com.aspose.slides.IPortionCollection;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;

/**
 * Writes one paragraph by splitting its portions first and then passing each portion to a shared
 * portion writer, which accumulates the translatable content.
 */
public class ParagraphWriter implements PresentationObjectWriter
{
    private PortionSplitter _portionSplitter;
    private PortionWriter   _portionWriter;

    /**
     * Create new instance of paragraph writer.
     * Creates new instance of portion splitter and portion writer.
     */
    public ParagraphWriter( Configuration powerpointConfiguration, Locale sourceLocale )
    {
        _portionWriter = new PortionWriter( powerpointConfiguration, sourceLocale );
        _portionSplitter = new PortionSplitter();
    }

    /**
     * Returns translatable content, containing all placeables and text.
     */
    public TranslatableContentBuilder.TranslatableContent getTranslatableContent()
    {
        // Content builds up across write calls until reset is called.
        return getPortionWriter().getTranslatableContent();
    }

    /**
     * Resets all data, stored in writer
     */
    public void reset()
    {
        getPortionWriter().reset();
    }

    /**
     * Writes IParagraph object of PowerPoint document.
     * 
     * @param  powerPointObject
     *            PowerPoint object to write.
     */
    public void write( PowerPointObject powerPointObject )
    {
        PortionWriter writer = getPortionWriter();

        // The wrapped object must be an IParagraph; any other type fails here with a
        // ClassCastException.
        IParagraph paragraph = (IParagraph) powerPointObject.getObject();
        IPortionCollection portionCollection = paragraph.getPortions();

        PortionSplitter splitter = getPortionSplitter();
        // Splitting must happen before the loop, because it changes the collection that the loop
        // then walks.
        splitter.splitPortions( portionCollection );

        // Portions are written in collection order, so the translatable content keeps the
        // paragraph's text order.
        for ( IPortion portion : portionCollection )
        {
            writer.writePortion( portion );
        }
    }

    /**
     * Returns portion splitter.
     * 
     * @return portion splitter.
     */
    private PortionSplitter getPortionSplitter()
    {
        return _portionSplitter;
    }

    /**
     * Returns portion writer.
     * 
     * @return portion writer.
     */
    private PortionWriter getPortionWriter()
    {
        return _portionWriter;
    }
}
