/*
 * Converts between the INX filter's Configuration and a compact option string of key=value pairs,
 * each ended by a semicolon. createConfigurationString writes only the keys present in the
 * configuration, mapping the long converter.inx property names to short keys.
 * createConfigurationObject parses such a string back, mapping the short keys to property names.
 * Character options are Java-escaped, with ; and = escaped too, so their values survive the split
 * on those separators and unescapeJava restores them. The extractNumbers option maps to the
 * extraction.tokens.extract property, not to an INXConfig key.
 */
package org.brarimex.filters3.inx.config;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringEscapeUtils;
import org.brarimex.foundation3.xliff.XliffConfigurationConverter;

public class INXXliffConfigurationConverter implements
        XliffConfigurationConverter {
    /**
     * Parsing matches these short keys exactly, including case. KEY_TRANSLATE_TOPIC differs in
     * case from the property suffix translateindextitletext.
     */
    public static final String KEY_TRANSLATE_VARIABLES = "translateVariables";
    public static final String KEY_TRANSLATE_TOC = "translateTOC";
    public static final String KEY_TRANSLATE_TOPIC = "translateIndexTitleText";
    public static final String KEY_TRANSLATE_HIDDEN_LAYERS = "translateHiddenLayers"; 
    public static final String KEY_SKIP_LAYERS = "skiplayers";
    public static final String KEY_CELL_BREAK_CHARS = "cellBreakChars";
    public static final String KEY_CELL_PLACABLE_CHARS = "cellPlacableChars";
    public static final String KEY_SEGMENT_BREAK_CHARS = "segmentBreakChars";
    public static final String KEY_SEGMENT_PLACABLE_CHARS = "segmentPlacableChars";
    public static final String KEY_NON_TRANSLATABLE_CHARS = "nonTranslatableChars";
    public static final String KEY_EXTRACT_NUMBERS = "extractNumbers";
    
    @Override
    public Configuration createConfigurationObject(String configurationString) {
        BaseConfiguration result = new BaseConfiguration();
        // String.split drops trailing empty strings, so the ; after the last pair adds no empty
        // option. An empty input yields one empty option, which matches no key and is ignored.
        String options[] = configurationString.split(";");

        for (String option : options) {
            // Splitting on = works because createConfigurationString escapes any = inside
            // character values. Unknown keys fall through every branch and are skipped. A repeated
            // key keeps its last value, because setProperty replaces the earlier one.
            String[] pair = option.split("=");
            if (pair[0].equals(KEY_TRANSLATE_VARIABLES)) {
                // Every key but skiplayers, the character options and extractNumbers reads pair[1]
                // unguarded, so "key" or "key=" with no value throws ArrayIndexOutOfBoundsException.
                result.setProperty(INXConfig.CONFIG_TRANSLATE_VARIABLES, pair[1]);
            } else if (pair[0].equals(KEY_TRANSLATE_TOC)) {
                result.setProperty(INXConfig.CONFIG_TRANSLATE_TOC, pair[1]);
            } else if (pair[0].equals(KEY_TRANSLATE_TOPIC)) {
                result.setProperty(INXConfig.CONFIG_TRANSLATE_TOPIC, pair[1]);
            } else if (pair[0].equals(KEY_TRANSLATE_HIDDEN_LAYERS)) {
                result.setProperty(INXConfig.CONFIG_TRANSLATE_HIDDEN_LAYERS, pair[1]);
            } else if (pair[0].equals(KEY_SKIP_LAYERS)) {
                // A bare skiplayers with no value passes null as the property value.
                result.setProperty(INXConfig.CONFIG_SKIP_LAYERS, pair.length > 1 ? pair[1] : null);
            } else if (pair[0].equals(KEY_CELL_BREAK_CHARS)) {
                String chars = StringEscapeUtils.unescapeJava(pair.length > 1 ? pair[1] : "");
                result.setProperty(INXConfig.CONFIG_CELL_BREAK_CHARS, chars);
            } else if (pair[0].equals(KEY_CELL_PLACABLE_CHARS)) {
                String chars = StringEscapeUtils.unescapeJava(pair.length > 1 ? pair[1] : "");
                result.setProperty(INXConfig.CONFIG_CELL_PLACABLE_CHARS, chars);
            } else if (pair[0].equals(KEY_SEGMENT_BREAK_CHARS)) {
                String chars = StringEscapeUtils.unescapeJava(pair.length > 1 ? pair[1] : "");
                result.setProperty(INXConfig.CONFIG_SEGMENT_BREAK_CHARS, chars);
            } else if (pair[0].equals(KEY_SEGMENT_PLACABLE_CHARS)) {
                String chars = StringEscapeUtils.unescapeJava(pair.length > 1 ? pair[1] : "");
                result.setProperty(INXConfig.CONFIG_SEGMENT_PLACABLE_CHARS, chars);
            } else if (pair[0].equals(KEY_NON_TRANSLATABLE_CHARS)) {
                String chars = StringEscapeUtils.unescapeJava(pair.length > 1 ? pair[1] : "");
                result.setProperty(INXConfig.CONFIG_NON_TRANSLATABLE_CHARS, chars);
            } else if (pair[0].equals(KEY_EXTRACT_NUMBERS)) {
                // The extractNumbers value is stored as written, with no unescaping, and as the
                // empty string when it has no value.
                result.setProperty("extraction.tokens.extract", pair.length > 1 ? pair[1] : "");
            }
        }
        return result;
    }

    @Override
    public String createConfigurationString(Configuration configuration) {
        // The empty string parses back to an empty configuration: it splits into one empty option
        // that matches no key.
        if (configuration == null) {
            return "";
        }
        StringBuffer result = new StringBuffer();

        // getBoolean with a null default returns null for an absent key, so only switches that are
        // set get written, as true or false. createConfigurationObject stores them back as
        // strings, which INXConfig then reads with getBoolean.
        Boolean value = configuration.getBoolean(INXConfig.CONFIG_TRANSLATE_VARIABLES, null);
        if (value != null) {
            result.append(KEY_TRANSLATE_VARIABLES).append('=').append(value)
                    .append(';');
        }
        value = configuration.getBoolean(INXConfig.CONFIG_TRANSLATE_TOC, null);
        if (value != null) {
            result.append(KEY_TRANSLATE_TOC).append('=').append(value)
                    .append(';');
        }
        value = configuration.getBoolean(INXConfig.CONFIG_TRANSLATE_TOPIC, null);
        if (value != null) {
            result.append(KEY_TRANSLATE_TOPIC).append('=').append(value)
                    .append(';');
        }
        value = configuration.getBoolean(INXConfig.CONFIG_TRANSLATE_HIDDEN_LAYERS, null);
        if (value != null) {
            result.append(KEY_TRANSLATE_HIDDEN_LAYERS).append('=').append(value)
                    .append(';');
        }
        // Layer names are written as they are and read back without unescaping.
        String layers = configuration.getString(INXConfig.CONFIG_SKIP_LAYERS, null);
        if (layers != null) {
            result.append(KEY_SKIP_LAYERS).append('=').append(layers)
                    .append(';');
        }
        // Example: a tab value escapes to a backslash followed by t, giving cellBreakChars=\t; and
        // parsing turns it back into a tab.
        String chars = configuration.getString(INXConfig.CONFIG_CELL_BREAK_CHARS, null);
        if (chars != null) {
            result.append(KEY_CELL_BREAK_CHARS).append('=');
            result.append(this.escape(chars));
            result.append(';');
        }
        chars = configuration.getString(INXConfig.CONFIG_CELL_PLACABLE_CHARS, null);
        if (chars != null) {
            result.append(KEY_CELL_PLACABLE_CHARS).append('=');
            result.append(this.escape(chars));
            result.append(';');
        }
        chars = configuration.getString(INXConfig.CONFIG_SEGMENT_BREAK_CHARS, null);
        if (chars != null) {
            result.append(KEY_SEGMENT_BREAK_CHARS).append('=');
            result.append(this.escape(chars));
            result.append(';');
        }
        chars = configuration.getString(INXConfig.CONFIG_SEGMENT_PLACABLE_CHARS, null);
        if (chars != null) {
            result.append(KEY_SEGMENT_PLACABLE_CHARS).append('=');
            result.append(this.escape(chars));
            result.append(';');
        }
        // This is the value held in the configuration itself. INXConfig adds its tag pattern only
        // to its own field and never writes it back, so the pattern does not appear here.
        chars = configuration.getString(INXConfig.CONFIG_NON_TRANSLATABLE_CHARS, null);
        if (chars != null) {
            result.append(KEY_NON_TRANSLATABLE_CHARS).append('=');
            result.append(this.escape(chars));
            result.append(';');
        }
        // Written without escaping, which matches the unescaped read in createConfigurationObject.
        String numbers = configuration.getString("extraction.tokens.extract", null);
        if (numbers != null) {
            result.append(KEY_EXTRACT_NUMBERS).append('=').append(numbers)
                    .append(';');
        }
        return result.toString();
    }

    // Java-escapes the value and hides the option separators as unicode escapes
    private String escape(String chars) {
        return StringEscapeUtils.escapeJava(chars).replace(";", "\\u003B")
                .replace("=", "\\u003D");
    }

}
