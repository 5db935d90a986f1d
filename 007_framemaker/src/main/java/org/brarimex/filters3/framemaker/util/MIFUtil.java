package org.brarimex.filters3.framemaker.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.framemaker.parser.components.MIFEncoder;
import org.brarimex.foundation.locale.Locale;

/**
 * Helpers that read values out of single MIF lines and find tag boundaries in runs of MIF lines.
 * A MIF tag is either one line ("<Char Tab>"), or a block whose first line opens it ("<Marker ")
 * and whose line starting with ">" closes it ("> # end of Marker").
 */
public final class MIFUtil implements MIFConstants {

    /** Marks a special character that stays a tag in the text instead of becoming a character. */
    private static final String UT_TAG = "ut-tag";

    /** The text each <Char> name stands for in a paragraph, or "ut-tag" where it stays a tag. */
    public static final Map<String, String> CHARACTER_TAGS_MAP;

    /** The text shown for each <Char> name in the display text of a cross-reference. */
    public static final Map<String, String> CHARACTER_TAGS_DISPLAY_MAP;

    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Tab", "\t");
        map.put("HardSpace", "\u00A0");
        map.put("SoftHyphen", "\u00AD");
        // SoftHyphen and DiscHyphen give the same U+00AD, so once mapped they cannot be told
        // apart.
        map.put("DiscHyphen", "\u00AD");
        map.put("NoHyphen", UT_TAG);
        map.put("HardHyphen", "\u2011");
        map.put("HardReturn", UT_TAG);
        map.put("Cent", "\u00A2");
        map.put("Pound", "\u00A3");
        map.put("Yen", "\u00A5");
        map.put("EnDash", "\u2013");
        map.put("EmDash", "\u2014");
        map.put("Dagger", "\u2020");
        map.put("DoubleDagger", "\u2021");
        map.put("Bullet", "\u2022");
        map.put("NumberSpace", "\u2007");
        map.put("ThinSpace", "\u2009");
        map.put("EnSpace", "\u2002");
        map.put("EmSpace", "\u2003");
        CHARACTER_TAGS_MAP = Collections.unmodifiableMap(map);

        // Starts as a copy of the paragraph map, so the currency signs, dashes, daggers and bullet
        // display as themselves; only spaces, hyphens and the two tag entries are overridden.
        Map<String, String> display = new HashMap<String, String>(map);
        display.put("Tab", " ");
        display.put("HardSpace", " ");
        display.put("SoftHyphen", "");
        display.put("DiscHyphen", "");
        display.put("NoHyphen", "");
        display.put("HardHyphen", "-");
        display.put("HardReturn", " ");
        display.put("NumberSpace", " ");
        display.put("ThinSpace", " ");
        display.put("EnSpace", " ");
        display.put("EmSpace", " ");
        CHARACTER_TAGS_DISPLAY_MAP = Collections.unmodifiableMap(display);
    }

    /**
     * Optional minus, digits with an optional fraction, or a bare fraction like ".5"; no plus sign
     * or exponent, and unit marks such as '"' are not matched.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?|-?\\.\\d+");

    private static final MIFEncoder ENCODER = new MIFEncoder();

    private MIFUtil() {
    }

    /**
     * The value of a one-line tag holding an id or number: "<Unique 12345>" gives "12345",
     * "<MType 2>" gives "2".
     */
    public static String getUniqueId(String line) {
        String text = line.trim();
        // The value starts after the first space; "<Unique>" with none gives "", and a missing ">"
        // takes the rest of the line.
        int start = text.indexOf(' ');
        if (start < 0) {
            return "";
        }
        int end = text.indexOf('>', start);
        if (end < 0) {
            end = text.length();
        }
        return text.substring(start + 1, end).trim();
    }

    /**
     * The raw (still escaped) text between the opening ` and the closing ' of a tag:
     * "<PgfNumFormat `H:<n+\>\t'>" gives "H:<n+\>\t".
     */
    public static String getTagContents(String line) {
        int start = line.indexOf('`');
        if (start < 0) {
            return "";
        }
        // The last ' on the line closes, so apostrophes inside stay: "<String `it's'>" gives
        // "it's". With no ' after the `, the rest of the line is returned.
        int end = line.lastIndexOf('\'');
        if (end <= start) {
            return line.substring(start + 1);
        }
        return line.substring(start + 1, end);
    }

    /**
     * The text of a tag with the MIF escapes \\, \q, \Q, \> and \t resolved; hex escapes ("\xd5 ")
     * are left for MIFEncoder.decode.
     */
    public static String getDecodedTagContents(String line) {
        return ENCODER.decodeEscapedString(getTagContents(line));
    }

    /** The decoded text of a "<String `...'>" line. */
    public static String getDecodedStringTagContents(String line) {
        return getDecodedTagContents(line);
    }

    /** The name of a special character: "<Char HardSpace>" gives "HardSpace". */
    public static String getSpecialCharacterName(String line) {
        String text = line.trim();
        int start = text.indexOf("<Char ");
        if (start < 0) {
            return "";
        }
        start += "<Char ".length();
        int end = text.indexOf('>', start);
        if (end < 0) {
            end = text.length();
        }
        return text.substring(start, end).trim();
    }

    /** True when both lines are <Char> tags naming the same character. */
    public static boolean isSameCharacterTags(String line1, String line2) {
        // Both contains checks are needed, since two lines without a Char tag both give "" and
        // would compare equal.
        return line1.contains("<Char ") && line2.contains("<Char ")
                && getSpecialCharacterName(line1).equals(getSpecialCharacterName(line2));
    }

    /** Replaces the last occurrence of the literal text target; text without it is returned as is. */
    public static String replaceLast(String text, String target, String replacement) {
        // Literal match, not a regular expression; an empty target matches at the end, so the
        // replacement is appended.
        int index = text.lastIndexOf(target);
        if (index < 0) {
            return text;
        }
        return text.substring(0, index) + replacement + text.substring(index + target.length());
    }

    /**
     * The index just past the first tag of a run of MIF lines (where the line break before the
     * next tag starts), or the length of the run when no other tag follows. A first line that
     * opens a block ends with the line that closes it.
     */
    public static int getBeginningOfNextTag(String placeable) {
        int depth = 0;
        boolean started = false;
        int pos = 0;
        while (pos < placeable.length()) {
            int eol = placeable.indexOf(NL, pos);
            if (eol < 0) {
                eol = placeable.length();
            }
            String line = placeable.substring(pos, eol).trim();
            if (line.length() > 0) {
                // The first non-blank line decides: one starting with "<" but not ending with ">"
                // opens a block, any other ends the piece at once. Example: "<Char Tab>\n<String
                // `a'>" gives 10.
                if (!started) {
                    started = true;
                    if (line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        depth = 1;
                    }
                } else if (line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                    depth++;
                } else if (line.charAt(0) == '>') {
                    depth--;
                }
                if (depth <= 0) {
                    return endOfPiece(placeable, eol);
                }
            }
            pos = eol + NL.length();
        }
        // A block that is never closed takes the whole run.
        return placeable.length();
    }

    /**
     * Like getBeginningOfNextTag for a cross-reference: the piece runs from "<XRef" through its
     * "<XRefEnd >" line, so the reference text between them stays in it.
     */
    public static int getBeginningOfNextTagForXref(String placeable) {
        return getEndOfLineContaining(placeable, "<XRefEnd");
    }

    /** Like getBeginningOfNextTag for a text inset: the piece runs through its "<TextInsetEnd" line. */
    public static int getBeginningOfNextTag_textInset(String placeable) {
        return getEndOfLineContaining(placeable, "<TextInsetEnd");
    }

    /**
     * The index just past the "<ParaLine" line that follows a hard return (the first line of the
     * run is not looked at), or -1 when there is none.
     */
    public static int getIndexOfNextParaLine(String placeable) {
        // A leading line break is skipped so the first real line is the one passed over.
        int first = placeable.startsWith(NL) ? NL.length() : 0;
        int lineEnd = placeable.indexOf(NL, first);
        if (lineEnd < 0) {
            return -1;
        }
        // The search starts at the end of the first line, so a "<ParaLine" on that line is never
        // found.
        int index = placeable.indexOf("<ParaLine", lineEnd);
        if (index < 0) {
            return -1;
        }
        int eol = placeable.indexOf(NL, index);
        return endOfPiece(placeable, eol < 0 ? placeable.length() : eol);
    }

    /** The four values of "<ShapeRect 1.0" 2.0" 6.5" 9.0">": left, top, width, height. */
    public static float[] extractShapeRects(String line) {
        // The count is not checked; the caller gets as many values as the line holds.
        return extractNumbers(line);
    }

    /** The two values of "<TLOrigin 4.25" 1.0">": left, top. */
    public static float[] extractTLOrgins(String line) {
        return extractNumbers(line);
    }

    /** True for every locale but Chinese, Japanese and Korean. */
    public static boolean isNonCJKLocale(Locale locale) {
        // A null language counts as non-CJK; lower-casing uses Locale.ROOT so the result does not
        // depend on the default locale.
        String language = locale.getLanguage() == null ? "" : locale.getLanguage().toLowerCase(java.util.Locale.ROOT);
        return !(language.equals("zh") || language.equals("ja") || language.equals("ko"));
    }

    private static int getEndOfLineContaining(String placeable, String tag) {
        int index = placeable.indexOf(tag);
        // Without the end tag, the whole run is one piece.
        if (index < 0) {
            return placeable.length();
        }
        int eol = placeable.indexOf(NL, index);
        return endOfPiece(placeable, eol < 0 ? placeable.length() : eol);
    }

    /** A remainder holding no tag (only white space) is kept with the piece before it. */
    private static int endOfPiece(String placeable, int eol) {
        // Trailing white space never becomes a piece of its own: "<Char Tab>\n \n" gives its full
        // length 13, not 10.
        if (placeable.substring(eol).trim().length() == 0) {
            return placeable.length();
        }
        return eol;
    }

    private static float[] extractNumbers(String line) {
        String text = line.trim();
        int start = text.indexOf(' ');
        int end = text.lastIndexOf('>');
        // A line with no space, or no ">" after the first space, gives null rather than an empty
        // array.
        if (start < 0 || end < start) {
            return null;
        }
        List<Float> values = new ArrayList<Float>();
        Matcher matcher = NUMBER_PATTERN.matcher(text.substring(start, end));
        while (matcher.find()) {
            values.add(Float.valueOf(matcher.group()));
        }
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }
}
