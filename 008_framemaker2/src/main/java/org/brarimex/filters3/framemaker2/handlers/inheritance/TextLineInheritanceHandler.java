/*
 * Resolves each font change inside one text line against the changes before it. The full result is
 * written back into each Font object of the line content, in content order.
 */
package org.brarimex.filters3.framemaker2.handlers.inheritance;

import java.util.List;
import java.util.Map;

import org.brarimex.filters3.framemaker2.elements.Font;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.MifObjectType;
import org.brarimex.filters3.framemaker2.elements.ParagraphFormat;
import org.brarimex.filters3.framemaker2.elements.TextLine;

public class TextLineInheritanceHandler extends AbstractInheritanceHandler
{

    public TextLineInheritanceHandler( Map<String, ParagraphFormat> paragraphCatalog, Map<String, Font> fontCatalog )
    {
        super( paragraphCatalog, fontCatalog );
    }

    public void updateTextLineFonts( TextLine textLine )
    {
        // Starts empty, so a font change with a catalog tag before any reset has no inherited
        // base. The running state carries over only within this one text line.
        Font currentTextLineFont = new Font();

        List<MifObject> objects = textLine.getLineContent();

        for ( MifObject mifObject : objects )
        {
            if ( mifObject.getObjectType() == MifObjectType.FONT )
            {
                Font textLineFont = (Font) mifObject;

                String fontTag = textLineFont.getTag();

                // A null tag restarts from a copy of the line's inherited text-line font. The
                // empty tag `' restarts from a copy of its inherited font. Any other tag layers
                // its font catalog entry over the running state.
                if ( fontTag == null )
                {
                    currentTextLineFont = textLine.getInheritedTextLineFont().createCopy();
                }
                else if ( fontTag.equals( "`\'" ) )
                {
                    currentTextLineFont = textLine.getInheritedFont().createCopy();
                }
                else
                {
                    Font textLineFontFromCatalog = getFontFromFontCatalog( fontTag );

                    if ( textLineFontFromCatalog != null )
                    {
                        overwriteFontProperties( currentTextLineFont, textLineFontFromCatalog );
                    }
                }
                
                // Merge and then write back, so each Font in the content ends up holding every
                // property resolved so far, not just the ones it set itself.
                overwriteFontProperties( currentTextLineFont, textLineFont );
                overwriteFontProperties( textLineFont, currentTextLineFont );
            }
        }
    }
}
