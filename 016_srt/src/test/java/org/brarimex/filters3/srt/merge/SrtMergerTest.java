/*
 * Tests how SrtMerger breaks subtitle text into lines and how it checks its configured line
 * length. The helper runs breakLines on a list of text holders and joins each resulting line back
 * into one string, so a test can compare whole lines.
 */
package org.brarimex.filters3.srt.merge;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.BreakPlaceableType;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.TextHolder;
import org.junit.jupiter.api.Test;

class SrtMergerTest {

    /**
     * initLineIterator has to run before breakLines, here with the US locale. Each inner list is
     * one output line, and the text of its holders is concatenated in order.
     */
    private static List<String> lines(SrtMerger merger, TextHolder... holders) {
        merger.initLineIterator(Locale.US);
        List<String> result = new ArrayList<String>();
        for (List<TextHolder> line : merger.breakLines(List.of(holders))) {
            StringBuilder text = new StringBuilder();
            for (TextHolder holder : line) {
                text.append(holder.getText());
            }
            result.add(text.toString());
        }
        return result;
    }

    @Test
    void breaksAtWordsWithinTheLimitAndAtLineBreaks() {
        SrtMerger merger = new SrtMerger();
        merger.setMaxLineLength(10);
        TextHolder br = BreakPlaceableType.LINE_BREAK.createPlaceable(PlaceableClosingType.STANDALONE, "1");
        // With a limit of 10, "abc defgh " is exactly 10 characters including its trailing space,
        // so the break falls before "ij". The space stays at the end of the first line.
        assertEquals(List.of("abc defgh ", "ij"), lines(merger, new TextHolder("abc defgh ij")));
        // The same break placeable is passed twice in a row, giving an empty line between "short"
        // and "x". Each break ends a line even when no text comes before it on that line.
        assertEquals(List.of("short", "", "x"), lines(merger, new TextHolder("short"), br, br, new TextHolder("x")));
        // a word longer than the limit is kept whole
        assertEquals(List.of("abcdefghijklmn"), lines(merger, new TextHolder("abcdefghijklmn")));
    }

    @Test
    void refusesALineLengthBelowOne() {
        BaseConfiguration config = new BaseConfiguration();
        // The value is given as the string "0", so setConfiguration has to parse it before it can
        // reject a length below one.
        config.setProperty(SrtMerger.CONFIG_MAXLINELENGTH, "0");
        assertThrows(IllegalArgumentException.class, () -> new SrtMerger().setConfiguration(config));
    }
}
