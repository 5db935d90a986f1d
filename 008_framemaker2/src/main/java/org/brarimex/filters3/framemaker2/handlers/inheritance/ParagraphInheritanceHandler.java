/*
 * Resolves the fonts of one paragraph. It first sets the paragraph's inherited font from its
 * paragraph catalog entry and its local font, then resolves each in-line font change in its lines.
 * updateParagraphFont must run before updateParagraphLinesFont, because the lines start from the
 * inherited font and can reset to it. Each line font is rewritten in place, so afterwards it holds
 * the full resolved properties rather than only the ones it set.
 */
package org.brarimex.filters3.framemaker2.handlers.inheritance;

import java.util.List;
import java.util.Map;

import org.brarimex.filters3.framemaker2.elements.Font;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.MifObjectType;
import org.brarimex.filters3.framemaker2.elements.Paragraph;
import org.brarimex.filters3.framemaker2.elements.ParagraphFormat;
import org.brarimex.filters3.framemaker2.elements.ParagraphLine;

public class ParagraphInheritanceHandler extends AbstractInheritanceHandler
{

    public ParagraphInheritanceHandler( Map<String, ParagraphFormat> paragraphCatalog, Map<String, Font> fontCatalog )
    {
        super( paragraphCatalog, fontCatalog );
    }

    /**
     * Writes into the paragraph's own inherited Font object. Only the local font's tag is looked
     * up in the font catalog; the paragraph format font is merged as is.
     */
    public void updateParagraphFont( Paragraph paragraph )
    {
        Font inheritedFont = paragraph.getInheritedFont();

        if ( paragraph.paragraphTagExists() )
        {
            Font paragraphFont = getFontFromParagraphCatalog( paragraph.getParagraphTag() );

            if ( paragraphFont != null )
            {
                overwriteFontProperties( inheritedFont, paragraphFont );
            }
        }

        if ( paragraph.localFontExists() )
        {
            Font paragraphLocalFont = paragraph.getLocalFont();
            Font paragraphFontFromCatalog = getFontFromFontCatalog( paragraphLocalFont.getTag() );

            if ( paragraphFontFromCatalog != null )
            {
                overwriteFontProperties( inheritedFont, paragraphFontFromCatalog );
            }

            overwriteFontProperties( inheritedFont, paragraphLocalFont );
        }
    }

    public void updateParagraphLinesFont( Paragraph paragraph )
    {
        Font paragraphInheritedFont = paragraph.getInheritedFont();

        // Works on a copy, so line-level changes never reach the paragraph's inherited font. The
        // running state carries over from one line to the next within this paragraph.
        Font currentLineFont = paragraphInheritedFont.createCopy();

        List<ParagraphLine> lines = paragraph.getParagraphLines();

        if ( !lines.isEmpty() )
        {
            for ( int i = 0; i < lines.size(); i++ )
            {
                ParagraphLine paragraphLine = lines.get( i );

                if ( paragraphLine.containsObjectOfType( MifObjectType.FONT ) )
                {
                    List<MifObject> fonts = paragraphLine.getObjects( MifObjectType.FONT );

                    for ( MifObject font : fonts )
                    {
                        Font paragraphLineFont = (Font) font;

                        String lineFontTag = paragraphLineFont.getTag();

                        // The empty tag `' restarts from a fresh copy of the inherited font and
                        // drops earlier in-line changes. Any other tag, null included, is looked
                        // up in the font catalog and layered over the running state.
                        if ( lineFontTag != null && lineFontTag.equals( "`\'" ) )
                        {
                            currentLineFont = paragraphInheritedFont.createCopy();
                        }
                        else
                        {
                            Font lineFontFromCatalog = getFontFromFontCatalog( lineFontTag );

                            if ( lineFontFromCatalog != null )
                            {
                                overwriteFontProperties( currentLineFont, lineFontFromCatalog );
                            }
                        }

                        // First the line font's own set values update the running state, then the
                        // whole running state is written back into the line font. Example: running
                        // weight Bold plus a line font that sets only angle Italic leaves both
                        // fonts with Bold and Italic.
                        overwriteFontProperties( currentLineFont, paragraphLineFont );
                        overwriteFontProperties( paragraphLineFont, currentLineFont );
                    }
                }
            }
        }
    }
}
