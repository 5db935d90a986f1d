/*
 * Checks that ExcelConfigurationProvider turns configuration XML into an ExcelDocumentConfig and
 * back. Saving and reloading gives the same XML, and column ranges expand into single columns
 * within a bound. Target column rules fail with fixed messages, and a multilingual target switches
 * some translation options off. Defaults differ between an empty configuration element and no XML
 * at all. The first argument of loadExcelConfig is a file path; it is null except in the last
 * test.
 */
package org.brarimex.filters3.msoffice.excel.config;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.brarimex.filters3.msoffice.excel.SoftReturnStrategyType;
import org.junit.jupiter.api.Test;

class ExcelConfigurationProviderTest {

    /**
     * Wraps the given elements in a configuration root and loads them without a file path.
     */
    private static ExcelDocumentConfig load(String elements) {
        return ExcelConfigurationProvider.loadExcelConfig(null, "<configuration>" + elements + "</configuration>");
    }

    /**
     * Lists each column's source column in order, for the sheet stored under the given key in the
     * worksheet map.
     */
    private static List<Integer> sourceColumns(ExcelDocumentConfig config, String sheet) {
        return config.getWorksheetConfigMap().get(sheet).getColumns().stream().map(ColumnConfig::getSourceColumn)
                .collect(Collectors.toList());
    }

    @Test
    void savedConfigurationLoadsBackTheSame() {
        ExcelDocumentConfig config = load("<translate_cell_comments>true</translate_cell_comments>"
                + "<extract_soft_return_strategy>none</extract_soft_return_strategy>"
                + "<sheets><sheet><number>2</number><rowFromNumber>3</rowFromNumber><rowEndNumber>9</rowEndNumber>"
                + "<rows><row><sourceRow>4</sourceRow><targetRow>5</targetRow></row></rows>"
                + "<columns><column><sourceColumn>1</sourceColumn><targetColumn>4</targetColumn>"
                + "<lengthRestrictionColumn>6</lengthRestrictionColumn></column></columns></sheet></sheets>");
        // The first save may normalise the input, so the test compares the second save with the
        // first rather than with the input string.
        String saved = ExcelConfigurationProvider.saveExcelConfig(config);
        ExcelDocumentConfig again = ExcelConfigurationProvider.loadExcelConfig(null, saved);
        assertEquals(saved, ExcelConfigurationProvider.saveExcelConfig(again));
        assertTrue(again.translateCellComments());
        assertEquals(SoftReturnStrategyType.NONE, again.getSoftReturnStrategyType());
        // A sheet given by a number element is keyed by that number as a string ("2"), and the
        // config reports that sheets are not chosen by name.
        assertFalse(again.isWorksheetConfigByName());
        WorksheetConfig sheet = again.getWorksheetConfigMap().get("2");
        assertEquals(3, sheet.fromRow());
        assertEquals(9, sheet.toRow());
        assertEquals(5, sheet.getRows().get(0).getTargetRow());
        assertEquals(4, sheet.getColumns().get(0).getTargetColumn());
        assertEquals(6, sheet.getColumns().get(0).getLengthRestrictionColumn());
    }

    @Test
    void columnRangesExpandAndAreBounded() {
        // "1-3;7" expands to [1, 2, 3, 7]: parts are split on ';' and both ends of a range are
        // included.
        ExcelDocumentConfig config = load("<sheets><sheet name=\"A\"><columns><sourceColumnRange>1-3;7</sourceColumnRange>"
                + "</columns></sheet></sheets>");
        assertEquals(List.of(1, 2, 3, 7), sourceColumns(config, "A"));
        // Saving writes back the range text, not the expanded list of columns.
        assertTrue(ExcelConfigurationProvider.saveExcelConfig(config).contains("<sourceColumnRange>1-3;7</sourceColumnRange>"));
        // The range 1-16384 yields 16384 columns and is accepted. The range 0-16384, one column
        // more, is refused with IllegalArgumentException.
        assertEquals(16384, sourceColumns(load("<sheets><sheet name=\"A\"><columns><sourceColumnRange>1-16384"
                + "</sourceColumnRange></columns></sheet></sheets>"), "A").size());
        assertThrows(IllegalArgumentException.class, () -> load("<sheets><sheet name=\"A\"><columns>"
                + "<sourceColumnRange>0-16384</sourceColumnRange></columns></sheet></sheets>"));
    }

    @Test
    void targetColumnRules() {
        // Column 0 is the source. Each case below joins these fragments with different target
        // columns to reach one rule at a time.
        String one = "<sheets><sheet name=\"A\"><columns><column><sourceColumn>0</sourceColumn>";
        String end = "</column></columns></sheet></sheets>";
        String multilingual = "<generate_multilingual_target>true</generate_multilingual_target>" + one;
        // In a monolingual configuration, two targetColumn elements under one column are refused.
        assertEquals("Only one target column is allowed in a monolingual configuration.", assertThrows(RuntimeException.class,
                () -> load(one + "<targetColumn>1</targetColumn><targetColumn>2</targetColumn>" + end)).getMessage());
        // In a multilingual configuration, a target equal to source column 0 is refused, and so is
        // a target column without target-language.
        assertEquals("A target column cannot be the source column.", assertThrows(RuntimeException.class,
                () -> load(multilingual + "<targetColumn target-language=\"fr-FR\">0</targetColumn>" + end)).getMessage());
        assertEquals("Every target column needs a target language.", assertThrows(RuntimeException.class,
                () -> load(multilingual + "<targetColumn>1</targetColumn>" + end)).getMessage());
        // "fr-FR" and "FR-fr" count as the same language, so the duplicate check ignores case.
        assertEquals("A target language is given for more than one target column.", assertThrows(RuntimeException.class,
                () -> load(multilingual + "<targetColumn target-language=\"fr-FR\">1</targetColumn>"
                        + "<targetColumn target-language=\"FR-fr\">2</targetColumn>" + end)).getMessage());
        // Setting multilingual on a sheet with no column elements fails at load time, not later.
        assertEquals("A multilingual configuration needs column elements with target languages.",
                assertThrows(RuntimeException.class, () -> load("<generate_multilingual_target>true</generate_multilingual_target>"
                        + "<sheets><sheet name=\"A\"/></sheets>")).getMessage());
    }

    @Test
    void multilingualTurnsTheTranslationOptionsOff() {
        // Even when given as true, sheet names and drop-down lists are forced off once the
        // multilingual target is set, and data validation comments stay off.
        ExcelDocumentConfig config = load("<generate_multilingual_target>true</generate_multilingual_target>"
                + "<translate_sheet_names>true</translate_sheet_names><translate_drop_down_lists>true</translate_drop_down_lists>");
        assertTrue(config.isGenerateMultilingualTarget());
        assertFalse(config.translateSheetNames());
        assertFalse(config.translateDropDownLists());
        assertFalse(config.translateDataValidationComments());
    }

    @Test
    void aTxlfConfigurationWithoutSomeElementsUsesTheOlderDefaults() {
        // from a TXLF (inline content): tag soft returns, row order
        ExcelDocumentConfig fromTxlf = load("");
        // An empty configuration element and null XML start from different values. The first gives
        // TAG, row order, cell comments on and drop-downs off. The second gives BREAK, column
        // order, comments off and drop-downs on.
        assertEquals(SoftReturnStrategyType.TAG, fromTxlf.getSoftReturnStrategyType());
        assertFalse(fromTxlf.extractCellOrderByColumn());
        assertTrue(fromTxlf.translateCellComments());
        assertFalse(fromTxlf.translateDataValidationComments());
        assertFalse(fromTxlf.translateDropDownLists());
        // nothing given: the defaults stay
        ExcelDocumentConfig none = ExcelConfigurationProvider.loadExcelConfig(null, null);
        assertEquals(SoftReturnStrategyType.BREAK, none.getSoftReturnStrategyType());
        assertTrue(none.extractCellOrderByColumn());
        assertFalse(none.translateCellComments());
        assertTrue(none.translateDropDownLists());
        // a file that does not exist gives the defaults too
        assertTrue(ExcelConfigurationProvider.loadExcelConfig("/nowhere/excel.xml", "<configuration/>").extractCellOrderByColumn());
    }
}
