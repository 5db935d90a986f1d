/*
 * Pushes a resolved font state down onto a paragraph catalog font. The catalog font takes every
 * non-empty weight, angle, underlining, position and strike value from the state.
 */
package org.brarimex.filters3.framemaker2.handlers.inheritance;

import java.util.Map;

import org.brarimex.filters3.framemaker2.elements.Font;
import org.brarimex.filters3.framemaker2.elements.ParagraphFormat;

public class ParagraphCatalogInheritanceHandler extends AbstractInheritanceHandler
{

    public ParagraphCatalogInheritanceHandler( Map<String, ParagraphFormat> paragraphCatalog, Map<String, Font> fontCatalog )
    {
        super( paragraphCatalog, fontCatalog );
    }

    /**
     * The first argument is written to and the second is only read.
     */
    public void updateParagraphCatalogFont( Font paragraphCatalogFont, Font currentFontState )
    {
        overwriteFontProperties( paragraphCatalogFont, currentFontState );
    }
}
