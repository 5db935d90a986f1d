/*
 * Keeps a running font state while a document is read: one Font for the paragraph or table context
 * and a second for text lines. Each is built up by layering catalog fonts and local fonts onto it.
 * Both start as empty Fonts and live as long as the handler, and nothing here resets them, so a
 * property stays set until a later source overrides it. The text-line update reads the current
 * font state when a line font has the `' tag, so that state must already be up to date.
 */
package org.brarimex.filters3.framemaker2.handlers.inheritance;

import java.util.Map;

import org.brarimex.filters3.framemaker2.elements.Font;
import org.brarimex.filters3.framemaker2.elements.Paragraph;
import org.brarimex.filters3.framemaker2.elements.ParagraphFormat;

public class DocumentInheritanceHandler extends AbstractInheritanceHandler
{

    /**
     * Changed in place by every updateCurrentFontState method. The getter returns this same
     * object, so callers see later changes.
     */
    private Font _currentFontState = new Font();

    private Font _currentTextLineFontState = new Font();

    public DocumentInheritanceHandler( Map<String, ParagraphFormat> paragraphCatalog, Map<String, Font> fontCatalog )
    {
        super( paragraphCatalog, fontCatalog );
    }

    public Font getCurrentFontState()
    {
        return _currentFontState;
    }

    public Font getCurrentTextLineFontState()
    {
        return _currentTextLineFontState;
    }

    /**
     * Applies up to four layers in order, later ones winning per property: the font catalog entry
     * named by the paragraph format's font tag, the paragraph format font itself, the catalog
     * entry named by the local font's tag, then the local font. A missing paragraph format,
     * catalog entry or local font skips only that layer.
     */
    public void updateCurrentFontStateWithLocalParagraphFont( Paragraph paragraph )
    {
        Font currentFontState = getCurrentFontState();

        Font paragraphFont = getFontFromParagraphCatalog( paragraph.getParagraphTag() );

        if ( paragraphFont != null )
        {
            Font paragraphFontFromCatalog = getFontFromFontCatalog( paragraphFont.getTag() );

            if ( paragraphFontFromCatalog != null )
            {
                overwriteFontProperties( currentFontState, paragraphFontFromCatalog );
            }

            overwriteFontProperties( currentFontState, paragraphFont );
        }

        Font localParagraphFont = paragraph.getLocalFont();

        if ( localParagraphFont != null )
        {
            Font localParagraphFontFromCatalog = getFontFromFontCatalog( localParagraphFont.getTag() );

            if ( localParagraphFontFromCatalog != null )
            {
                overwriteFontProperties( currentFontState, localParagraphFontFromCatalog );
            }

            overwriteFontProperties( currentFontState, localParagraphFont );
        }
    }

    /**
     * Merges the given font directly, with no catalog lookup. The argument is read field by field,
     * so it must not be null.
     */
    public void updateCurrentFontStateWithParagraphCatalogFont( Font paragraphCatalogFont )
    {
        Font currentFontState = getCurrentFontState();

        overwriteFontProperties( currentFontState, paragraphCatalogFont );
    }

    /**
     * Same direct merge as for a paragraph catalog font, with the table format font as the source.
     */
    public void updateCurrentFontStateWithTableFormatFont( Font tableFormatFont )
    {
        Font currentFontState = getCurrentFontState();

        overwriteFontProperties( currentFontState, tableFormatFont );
    }

    /**
     * Applies the same first two layers as the paragraph update, for a tag that comes from a table
     * format. There is no local-font layer here.
     */
    public void updateCurrentFontStateWithTableFormatParagraphFont( String paragraphTag )
    {
        Font currentFontState = getCurrentFontState();

        Font paragraphFont = getFontFromParagraphCatalog( paragraphTag );

        if ( paragraphFont != null )
        {
            Font paragraphFontFromCatalog = getFontFromFontCatalog( paragraphFont.getTag() );

            if ( paragraphFontFromCatalog != null )
            {
                overwriteFontProperties( currentFontState, paragraphFontFromCatalog );
            }

            overwriteFontProperties( currentFontState, paragraphFont );
        }
    }

    /**
     * The parent layer depends on the line font's tag. A null tag skips it. The empty tag `'
     * inherits from the current font state. Any other tag pulls the named font catalog entry, if
     * there is one. In every case the line font's own non-empty properties are applied last.
     */
    public void updateCurrentTextLineFontStateWithTextLineFont( Font textLineFont )
    {
        Font textLineFontState = getCurrentTextLineFontState();

        String fontTag = textLineFont.getTag();

        if ( fontTag != null )
        {
            if ( fontTag.equals( "`\'" ) )
            {
                Font textLineFontParent = getCurrentFontState();

                overwriteFontProperties( textLineFontState, textLineFontParent );
            }
            else
            {
                Font textLineFontFromCatalog = getFontFromFontCatalog( fontTag );

                if ( textLineFontFromCatalog != null )
                {
                    overwriteFontProperties( textLineFontState, textLineFontFromCatalog );
                }
            }
        }

        overwriteFontProperties( textLineFontState, textLineFont );
    }
}
