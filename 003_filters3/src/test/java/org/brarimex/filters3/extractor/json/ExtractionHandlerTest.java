package org.brarimex.filters3.extractor.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.brarimex.filters3.extractor.ExtractRun;
import org.junit.jupiter.api.Test;

class ExtractionHandlerTest
{
    @Test
    void keysKeepTheirEscapesInTheSkeleton() throws Exception
    {
        String in = "{\"a\\\"b\": \"x\"}";
        // the leading space stands for the first character that the blank byte-order-mark check strips
        ExtractRun run = new ExtractRun(new Extractor(), "json", " " + in, "filters.json.extractionMode=none");
        assertEquals(in, run.all.toString());
    }
}
