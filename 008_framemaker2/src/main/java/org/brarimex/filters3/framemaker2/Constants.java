package org.brarimex.filters3.framemaker2;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class contains constants used throughout this plug-in.
 */
public class Constants
{
    // versions

    /** MIF version 8.0 */
    public static final String MIF_VERSION_8 = "8"; //$NON-NLS-1$
    /** MIF version 9.0 */
    public static final String MIF_VERSION_9 = "9"; //$NON-NLS-1$
    /** MIF version 10.0 */
    public static final String MIF_VERSION_10 = "10"; //$NON-NLS-1$
    /** MIF version 11.0 */
    public static final String MIF_VERSION_11 = "11"; //$NON-NLS-1$
    /** MIF version 12.0 */
    public static final String MIF_VERSION_12 = "12"; //$NON-NLS-1$
    /** MIF version 2015 */
    public static final String MIF_VERSION_2015 = "2015"; //$NON-NLS-1$
    /** MIF version 2017 */
    public static final String MIF_VERSION_2017 = "2017"; //$NON-NLS-1$
    /** MIF version 2019 */
    public static final String MIF_VERSION_2019 = "2019"; //$NON-NLS-1$
    /** MIF version 2020 */
    public static final String MIF_VERSION_2020 = "2020"; //$NON-NLS-1$
    /** MIF version 2022 */
    public static final String MIF_VERSION_2022 = "2022"; //$NON-NLS-1$

    /** Supported versions */
    public static final List<String> SUPPORTED_VERSIONS = Arrays.asList(MIF_VERSION_8, MIF_VERSION_9, MIF_VERSION_10, MIF_VERSION_11,
            MIF_VERSION_12, MIF_VERSION_2015, MIF_VERSION_2017, MIF_VERSION_2019, MIF_VERSION_2020, MIF_VERSION_2022);

    // filter data type

    public static final String MIF_DATATYPE = "mif"; //$NON-NLS-1$
    public static final String MIF_EXTENSION = "mif"; //$NON-NLS-1$
    public static final String MIF_PRETTY_NAME = "Adobe FrameMaker Interchange Format (*.mif)"; //$NON-NLS-1$

    // font formatting

    public static final String REGULAR = "`Regular'"; //$NON-NLS-1$
    public static final String BOLD = "`Bold'"; //$NON-NLS-1$
    public static final String SEMI_BOLD = "`SemiBold'"; //$NON-NLS-1$
    public static final String BOLDED = "`Bolded'"; //$NON-NLS-1$
    public static final String HEAVY = "`Heavy'"; //$NON-NLS-1$
    public static final String DEMI_BOLD = "`DemiBold'"; //$NON-NLS-1$
    public static final String ITALIC = "`Italic'"; //$NON-NLS-1$
    public static final String OBLIQUE = "`Oblique'"; //$NON-NLS-1$
    public static final String OBLIQUED = "`Obliqued'"; //$NON-NLS-1$
    public static final String SINGLE_UNDERLINE = "FSingle"; //$NON-NLS-1$
    public static final String NO_UNDERLINE = "FNoUnderlining"; //$NON-NLS-1$
    public static final String SUPERSCRIPT = "FSuperscript"; //$NON-NLS-1$
    public static final String SUBSCRIPT = "FSubscript"; //$NON-NLS-1$
    public static final String NORMAL = "FNormal"; //$NON-NLS-1$

    public static final String YES = "Yes"; //$NON-NLS-1$
    public static final String NO = "No"; //$NON-NLS-1$

    public static final String DEFAULT_EQUIV_TEXT = "Value"; //$NON-NLS-1$

    // literals

    public static final String LESS_THAN_CHAR = "<"; //$NON-NLS-1$
    public static final String GREATER_THAN_CHAR = ">"; //$NON-NLS-1$
    public static final String GREATER_THAN_CHAR_ESCAPED = "\\\\>"; //$NON-NLS-1$
    public static final String BACKSLASH_CHAR = "\\\\"; //$NON-NLS-1$
    public static final String BACKSLASH_CHAR_ESCAPED = "\\\\\\\\"; //$NON-NLS-1$
    public static final String SPACE_CHAR = " "; //$NON-NLS-1$
    public static final String NEW_LINE_CHAR = "\n"; //$NON-NLS-1$
    public static final String READ_ACCESS_MODE = "r"; //$NON-NLS-1$
    /**
     * The escaped forms below hold doubled backslashes because these strings are used as regex
     * replacements, where a lone backslash is itself an escape.
     */
    public static final String GRAVE_CHAR = "`";  //$NON-NLS-1$
    public static final String SINGLE_QUOTE_CHAR = "'"; //$NON-NLS-1$
    public static final String GRAVE_CHAR_ESCAPED = "\\\\Q"; //$NON-NLS-1$
    public static final String SINGLE_QUOTE_CHAR_ESCAPED = "\\\\q"; //$NON-NLS-1$
    public static final String TAB_CHARACTER = "\t"; //$NON-NLS-1$
    public static final String HARD_SPACE_CHARACTER = "\u00A0"; //$NON-NLS-1$
    public static final String HARD_HYPHEN_CHARACTER = "\u2011"; //$NON-NLS-1$
    public static final String NO_HYPHEN_CHARACTER = "\u208B"; //$NON-NLS-1$
    public static final String CENT_CHARACTER = "\u00A2"; //$NON-NLS-1$
    public static final String POUND_CHARACTER = "\u00A3"; //$NON-NLS-1$
    public static final String YEN_CHARACTER = "\u00A5"; //$NON-NLS-1$
    public static final String EN_DASH_CHARACTER = "\u2013"; //$NON-NLS-1$
    public static final String EM_DASH_CHARACTER = "\u2014"; //$NON-NLS-1$
    public static final String DAGGER_CHARACTER = "\u2020"; //$NON-NLS-1$
    public static final String DOUBLE_DAGGER_CHARACTER = "\u2021"; //$NON-NLS-1$
    public static final String BULLET_CHARACTER = "\u2022"; //$NON-NLS-1$
    public static final String BOM_CHARACTER = "\uFEFF"; //$NON-NLS-1$
    public static final String OPENING_BRACKET = "["; //$NON-NLS-1$
    public static final String CLOSING_BRACKET = "]"; //$NON-NLS-1$
    public static final char EQUALS_CHAR = '=';

    public static final String RIGHT = "Right"; //$NON-NLS-1$
    public static final String LEFT = "Left"; //$NON-NLS-1$
    public static final String CENTER = "Center"; //$NON-NLS-1$

    public static final String RTL = "RTL"; //$NON-NLS-1$
    public static final String LTR = "LTR"; //$NON-NLS-1$

    /**
     * Matches a single tab, no-break space, non-breaking hyphen or subscript minus, the same
     * characters as the constants above.
     */
    public static final String SPECIAL_CHARACTERS_REGEX = "[\t\u00A0\u2011\u208B]"; //$NON-NLS-1$

    // Regular expressions
    public static final Pattern AUTONUMBER_FORMATTING_PATTERN = Pattern.compile("^(\\p{Print}:)|(\\\\\\\\t)"); //$NON-NLS-1$
    /**
     * Reluctant match: "<$a> x <$b>" gives two matches, not one spanning both.
     */
    public static final Pattern BUILDING_BLOCK_PATTERN = Pattern.compile("(<\\$.*?>)"); //$NON-NLS-1$
    /**
     * Matches a doubled backslash optionally followed by t, q or Q.
     */
    public static final Pattern ESCAPED_CHARACTERS_PATTERN = Pattern.compile("\\\\\\\\[tqQ]?"); //$NON-NLS-1$
    public static final Pattern CHARACTER_FORMAT_PATTERN = Pattern.compile("(<.*?>)"); //$NON-NLS-1$
    /**
     * Requires exactly two digits and a trailing space, e.g. "\x09 ".
     */
    public static final Pattern HEX_CHAR_REFERENCE_PATTERN = Pattern.compile("\\\\x\\d{2} "); //$NON-NLS-1$
    public static final Pattern HTML_ELEMENT_PATTERN = Pattern.compile("</?(\\p{Alnum}+).*?>"); //$NON-NLS-1$
    /**
     * Matches from an ampersand to the nearest semicolon, e.g. "&amp;" or "&#160;".
     */
    public static final Pattern HTML_ENTITY_PATTERN = Pattern.compile("&#??[^;]+?;"); //$NON-NLS-1$
    public static final Pattern COLON_PATTERN = Pattern.compile(":"); //$NON-NLS-1$
}
