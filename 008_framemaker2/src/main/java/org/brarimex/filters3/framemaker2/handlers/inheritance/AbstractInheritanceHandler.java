/*
 * Base class for the font-inheritance handlers. It holds a paragraph catalog and a font catalog,
 * both keyed by tag, and offers lookups into them plus a merge that copies a Font's set properties
 * onto another Font. Subclasses build a resolved font by calling overwriteFontProperties once per
 * source, so a later source wins for any property it defines and leaves the rest alone.
 */
package org.brarimex.filters3.framemaker2.handlers.inheritance;

import java.util.Map;

import org.brarimex.filters3.framemaker2.elements.Font;
import org.brarimex.filters3.framemaker2.elements.ParagraphFormat;

public abstract class AbstractInheritanceHandler
{

    private Map<String, Font> _fontCatalog;

    private Map<String, ParagraphFormat> _paragraphCatalog;

    /**
     * Only the references are stored, so later changes to either catalog map are seen by these
     * lookups.
     */
    AbstractInheritanceHandler( Map<String, ParagraphFormat> paragraphCatalog, Map<String, Font> fontCatalog )
    {
        _paragraphCatalog = paragraphCatalog;
        _fontCatalog = fontCatalog;
    }

    private Map<String, Font> getFontCatalog()
    {
        return _fontCatalog;
    }

    private Map<String, ParagraphFormat> getParagraphCatalog()
    {
        return _paragraphCatalog;
    }

    Font getFontFromFontCatalog( String tag )
    {
        Font font = getFontCatalog().get( tag );

        return font;
    }

    /**
     * Returns the Font held on the paragraph format with this tag, or null when the paragraph
     * catalog has no entry for the tag.
     */
    Font getFontFromParagraphCatalog( String tag )
    {
        ParagraphFormat paragraphFormat = getParagraphCatalog().get( tag );

        if ( paragraphFormat != null )
        {
            Font font = paragraphFormat.getParagraphFormatFont();

            return font;
        }

        return null;
    }

    // A property is empty when missing or given as the empty MIF string `'
    boolean isPropertyEmpty( String property )
    {
        return property == null || property.equals( "`\'" ) ? true : false;
    }

    /**
     * Copies only weight, angle, underlining, position and strike; the tag is never touched. A
     * null or `' value in incomingFont keeps the current value. For example, current weight Bold
     * with incoming weight `' stays Bold, while incoming Regular replaces it. Both arguments are
     * dereferenced, so neither may be null.
     */
    void overwriteFontProperties( Font currentFont, Font incomingFont )
    {
        String weight = incomingFont.getWeight();

        if ( !( isPropertyEmpty( weight ) ) )
        {
            currentFont.setWeight( weight );
        }

        String angle = incomingFont.getAngle();

        if ( !( isPropertyEmpty( angle ) ) )
        {
            currentFont.setAngle( angle );
        }

        String underlining = incomingFont.getUnderlining();

        if ( !( isPropertyEmpty( underlining ) ) )
        {
            currentFont.setUnderlining( underlining );
        }

        String position = incomingFont.getPosition();

        if ( !( isPropertyEmpty( position ) ) )
        {
            currentFont.setPosition( position );
        }

        String strike = incomingFont.getStrike();

        if ( !( isPropertyEmpty( strike ) ) )
        {
            currentFont.setStrike( strike );
        }
    }

}
