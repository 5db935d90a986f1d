/*
 * Collects variable definitions in parse and writes them in export, one paragraph per stored
 * definition. parse reads the scanner's definition map; when configured, only variables used in
 * the file are considered. Translatable definitions are kept, and a definition whose text is
 * already stored is skipped. export splits each stored definition at placeable matches into
 * segments and standalone placeables.
 */
package org.brarimex.filters3.framemaker.parser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker.parser.components.MIFFileScanner;
import org.brarimex.filters3.framemaker.xliff.exporter.MIFExporter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.PlaceableClosingType;

/*
 * Extracts document level variable definitions of a MIF file; placeables
 * inside a definition are written as standalone placeables, the rest as segments.
 */
public class MIFVariablesParser extends AbstractMIFParser {

    /**
     * Keyed by the outer map key as a string. A later translatable definition under the same key
     * overwrites the earlier one, while equal texts under different keys are stored only once.
     */
    private Map<String, String> uniqueVariables = new HashMap<>();

    public MIFVariablesParser(MIFFileScanner mifFileScanner, Configuration config,
            Locale sourceLocale, MIFExporter mifExporter) {

        super(mifFileScanner, config, sourceLocale, mifExporter);
    }

    @Override
    public void parse() {

        boolean isVariablesUsedTranslatable = mifConfigReader.getMIFConfigurations().isVariablesUsedTranslatable();
        Map<Integer, Map<String, String>> translatableMap = mifFileScanner.getVariableDefMap();

        if (isVariablesUsedTranslatable) {
            // A definition is kept only if its name appears in this set; the inner loop stops at
            // the first match.
            HashSet<String> usedVariables = mifFileScanner.getVariablesUsedInFile();

            for (Map.Entry<Integer, Map<String, String>> entry : translatableMap.entrySet()) {

                Map<String, String> variableNameDef = entry.getValue();
                for (Map.Entry<String, String> nameDefEntry : variableNameDef.entrySet()) {

                    String varName = nameDefEntry.getKey();
                    for (String usedName : usedVariables) {
                        if (usedName.equals(varName)) {
                            String variableDef = nameDefEntry.getValue();
                            if (isTranslatable(variableDef)) {
                                if (!uniqueVariables.containsValue(variableDef)) {
                                    uniqueVariables.put(entry.getKey().toString(), variableDef);
                                }
                            }
                            break;
                        }
                    }
                }
            }

        } else {

            for (Map.Entry<Integer, Map<String, String>> entry : translatableMap.entrySet()) {
                Map<String, String> variableNameDef = entry.getValue();
                for (Map.Entry<String, String> nameDefEntry : variableNameDef.entrySet()) {
                    String variableDef = nameDefEntry.getValue();
                    if (isTranslatable(variableDef)) {
                        if (!uniqueVariables.containsValue(variableDef)) {
                            uniqueVariables.put(entry.getKey().toString(), variableDef);
                        }
                    }
                }
            }

        }
    }

    @Override
    protected void processSegment(String segment) {

        // Decodes \x escapes in every piece before writing, because stored definitions are kept
        // undecoded.
        segment = encoder.decode(segment, sourceLocale.getCode());
        mifExporter.writeSegment(segment);
    }

    @Override
    protected void processPlaceable(String placeable) {

        mifExporter.writePlaceable(placeable, StringUtils.EMPTY, "x-unknown",
                PlaceableClosingType.STANDALONE, StringUtils.EMPTY);
    }

    @Override
    public void export() {

        // HashMap iteration order, so paragraphs are not written in key order.
        for (Map.Entry<String, String> entry : uniqueVariables.entrySet()) {
            String variableDef = entry.getValue();
            Matcher matcher = MIF_PLACEABLE_PATTERN.matcher(variableDef);
            mifExporter.createNewParagraph();

            int end_index = 0;
            int count = 0;
            String placeable;
            int start;
            while (matcher.find()) {
                count++;
                placeable = matcher.group();
                // Searching from end_index finds this occurrence. For a definition aPb where P is
                // the only match, this writes segment a, placeable P, then segment b after the
                // loop.
                start = variableDef.indexOf(placeable, end_index);
                if (end_index < start) {
                    String text = variableDef.substring(end_index, start);
                    processSegment(text);
                }
                end_index = start + placeable.length();
                processPlaceable(placeable);
            }

            // Trailing text is written only when placeables were found; with none, the whole
            // definition becomes a single segment below.
            if (end_index < variableDef.length() && count != 0) {
                String text = variableDef.substring(end_index);
                processSegment(text);
            }

            if (count == 0) {
                processSegment(variableDef);
            }
            Map<String, String> attributesList = new HashMap<>();
            // The paragraph id carries the definition's key wrapped as V{key}.
            attributesList.put("mifNonParaId", "V{" + entry.getKey() + '}');
            mifExporter.writeParagraph(attributesList);
        }
    }

    @Override
    protected boolean isTranslatable(String text) {

        // An empty definition is never translatable.
        if (StringUtils.isEmpty(text)) {
            return false;
        }
        // Unlike the text-line parser, decoding happens here, so placeables are matched on the
        // decoded text while export matches on the stored raw text.
        text = encoder.decode(text, sourceLocale.getCode());
        boolean translatable = false;
        Matcher matcher = MIF_PLACEABLE_PATTERN.matcher(text);
        int count = 0;
        String newValue = text;
        while (matcher.find()) {
            count++;
            String placeable = matcher.group();
            newValue = newValue.replace(placeable, StringUtils.EMPTY);
        }
        if (count == 0) {
            if (extractionSupport.isExtractable(text)) {
                translatable = true;
            }
        } else {
            if ((StringUtils.isNotEmpty(newValue.trim())) && (extractionSupport.isExtractable(newValue))) {
                translatable = true;
            }
        }
        return translatable;
    }
}
