/*
 * Runs the CSS extractors and checks which declaration values become localizable text.
 */
package org.brarimex.filters3.extractor.css;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.brarimex.filters3.extractor.ExtractRun;
import org.junit.jupiter.api.Test;

class ExtractorTest
{
    @Test
    void localizesTheValuesOfListedProperties() throws Exception
    {
        String in = "@import url(\"a.css\");\n/* c */ p, a:hover { font-family: Arial, serif; color: red }\n"
                + "@media print { .x { FONT-FAMILY: Times } }\n@font-face { font-family: Foo }";
        // Font-family is taken (uppercase FONT-FAMILY inside @media too) and color, set to false,
        // is not; a value closed by } keeps its trailing space.
        ExtractRun run = new ExtractRun("css", in, "localizable_font-family=font", "localizable_color=false");
        assertEquals(List.of("Arial, serif", "Times ", "Foo "), run.texts);
        assertEquals(in, run.all.toString());
    }

    @Test
    void readsAStyleAttribute() throws Exception
    {
        // An empty rule value still selects the property.
        ExtractRun run = new ExtractRun("css-styles", "color: red; font-family: Arial", "localizable_font-family=");
        assertEquals(List.of("Arial"), run.texts);
    }
}
