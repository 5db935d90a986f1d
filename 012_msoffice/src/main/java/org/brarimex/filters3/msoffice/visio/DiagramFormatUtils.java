/*
 * Moves Visio text formatting between Aspose.Diagram Char and Para cells, the
 * DiagramCharFormatInfo and DiagramParaFormatInfo holders, and a flat text of the form "name :
 * value; ". getCharDifferences and getParaDifferences write only the properties that differ from a
 * default. getCharInfoFromPlaceable and getParaInfoFromPlaceable read that text back, so writer
 * and parser depend on the same key constants. createNewChar applies a char info onto a Char and
 * falls back to a default Char for each property it lacks, while closeFontFormatPlaceable
 * overwrites each property the info holds with the default Char's value. Bold, italic and
 * underline are bits in one style integer, which fixed masks set, clear and test.
 */
package org.brarimex.filters3.msoffice.visio;

import com.aspose.diagram.BoolValue;
import com.aspose.diagram.Case;
import com.aspose.diagram.Char;
import com.aspose.diagram.ColorValue;
import com.aspose.diagram.DoubleValue;
import com.aspose.diagram.IntValue;
import com.aspose.diagram.Para;
import com.aspose.diagram.Pos;
import com.aspose.diagram.Shape;
import com.aspose.diagram.StrValue;

/**
 * Every member is static and the only state is the constant keys and masks, so no instance is
 * needed and the helpers can be called in any order.
 */
public class DiagramFormatUtils
{
    /**
     * Keys for character properties. getCharDifferences writes each one as the name part of a
     * "name : value; " pair, and the switch in getCharInfoFromPlaceable matches it, so changing a
     * value here changes the text format. Text written with the old key would then no longer be
     * recognised. Keys whose constant ends in INT, plus POSITION, are parsed with
     * Integer.parseInt, and those ending in DOUBLE with Double.parseDouble. COLOR_VALUE,
     * LOCALE_STRING and PERPENDICULAR_STRING stay as text.
     */
    public static final String ASIAN_FONT_INT = "asianFontInt";
    public static final String COLOR_VALUE = "colorValue";
    public static final String COLOR_TRANS_DOUBLE = "colorTransDouble";
    public static final String COMPLEX_SCRIPT_FONT_INT = "complexScriptFontInt";
    public static final String COMPLEX_SCRIPT_SIZE_DOUBLE = "complexScriptSizeDouble";
    public static final String DOUBLE_UNDERLINE_INT = "doubleUnderlineInt";
    public static final String DOUBLE_STRIKE_THROUGH_INT = "doubleStrikeThroughInt";
    public static final String FONT_INT = "fontInt";
    public static final String FONT_SCALE_DOUBLE = "fontScaleDouble";
    public static final String HIGHLIGHT_INT = "highlightInt";
    public static final String LANG_ID_INT = "langIDInt";
    public static final String LOCALE_STRING = "localeString";
    public static final String OVERLINE_INT = "overlineInt";
    public static final String PERPENDICULAR_STRING = "perpendicularString";
    public static final String POSITION = "position";
    public static final String RTL_INT = "rtlInt";
    public static final String SIZE_DOUBLE = "sizeDouble";
    public static final String STRIKE_THROUGH_INT = "strikeThroughInt";
    public static final String VERTICAL_INT = "verticalInt";
    public static final String CASE_INT = "caseInt";
    
    /**
     * Keys for paragraph properties, written by getParaDifferences and matched by
     * getParaInfoFromPlaceable. RTL_FLAGS_INT and HORZ_ALIGN hold texts that differ from their
     * constant names, so the difference text contains the values, such as rtlFlags, not the names.
     */
    public static final String BULLET_STRING = "bulletString";
    public static final String BULLET_INT = "bulletInt";
    public static final String BULLET_FONT_INT = "bulletFontInt";
    public static final String BULLET_FONT_SIZE_DOUBLE = "bulletFontSizeDouble";
    public static final String RTL_FLAGS_INT = "rtlFlags";
    public static final String HORZ_ALIGN = "horzAlignInt";
    public static final String INDENT_FIRST_DOUBLE = "indentFirstDouble";
    public static final String INDENT_RIGHT_DOUBLE = "indentRightDouble";
    public static final String INDENT_LEFT_DOUBLE = "indentLeftDouble";
    public static final String LOCALIZE_BULLET_FONT = "localizeBulletFont";
    public static final String SPACE_AFTER_DOUBLE = "spaceAfterDouble";
    public static final String SPACE_BEFORE_DOUBLE = "spaceBeforeDouble";
    public static final String SPACE_LINE_DOUBLE = "spaceLineDouble";
    public static final String TEXT_AFTER_POS_BULLET_DOUBLE = "textAfterPosBulletDouble";
    
    /**
     * OR-ing with 17 sets bits 1 and 16 of the style value, and isBold tests only bit 1. For a
     * style of 2, 2 | 17 = 19 and 19 & 2147483630 = 2, so clearing restores the starting value.
     */
    private static final int BOLD_VALUE_TRUE = 17; //bitmap value for the bold attribute
    private static final int BOLD_VALUE_FALSE = 2147483630; //mask that clears the bold bits
    
    /**
     * Italic counterparts: 34 sets bits 2 and 32, and isItalic tests only bit 2. ANDing with
     * 2147483613 clears both of those bits. Example: a style of 1 becomes 1 | 34 = 35 and returns
     * to 35 & 2147483613 = 1.
     */
    private static final int ITALIC_VALUE_TRUE = 34; 
    private static final int ITALIC_VALUE_FALSE = 2147483613;
    
    /**
     * Underline uses the single bit 4, both to set it and for the test in isUnderline. The mask
     * clears that bit, so 7 & 2147483643 = 3.
     */
    private static final int UNDERLINE_VALUE_TRUE = 4;
    private static final int UNDERLINE_VALUE_FALSE = 2147483643;
    
    /**
     * Replaces every property for which the char info holds a non-null value with the matching
     * value from the default Char, taken through getValue, and changes the info in place.
     * Properties that are null stay null, so a later createNewChar still falls back to the default
     * for them. The ones reset here now carry the default explicitly, and createNewChar counts
     * them as overrides. defaultChar and each of its cells that is read must be non-null.
     */
    protected static void closeFontFormatPlaceable(DiagramCharFormatInfo currentCharInfo, Char defaultChar)
    {
        if(currentCharInfo.getAsianFontInt() != null)
        {
            currentCharInfo.setAsianFontInt(defaultChar.getAsianFont().getValue());
        }
        if(currentCharInfo.getColorTransDouble() != null)
        {
            currentCharInfo.setColorTransDouble(defaultChar.getColorTrans().getValue());
        }
        if(currentCharInfo.getColorValue() != null)
        {
            currentCharInfo.setColorValue(defaultChar.getColor().getValue());
        }
        if(currentCharInfo.getComplexScriptFontInt() != null)
        {
            currentCharInfo.setComplexScriptFontInt(defaultChar.getComplexScriptFont().getValue());
        }
        if(currentCharInfo.getComplexScriptSizeDouble() != null)
        {
            currentCharInfo.setComplexScriptSizeDouble(defaultChar.getComplexScriptSize().getValue());
        }
        if(currentCharInfo.getDoubleStrikeThroughInt() != null)
        {
            currentCharInfo.setDoubleStrikeThroughInt(defaultChar.getDoubleStrikethrough().getValue());
        }
        if(currentCharInfo.getDoubleUnderlineInt() != null)
        {
            currentCharInfo.setDoubleUnderlineInt(defaultChar.getDblUnderline().getValue());
        }
        
        if(currentCharInfo.getFontInt() != null)
        {
            currentCharInfo.setFontInt(defaultChar.getFont().getValue());
        }
        if(currentCharInfo.getFontScaleDouble() != null)
        {
            currentCharInfo.setFontScaleDouble(defaultChar.getFontScale().getValue());
        }
        if(currentCharInfo.getHighlightInt() != null)
        {
            currentCharInfo.setHighlightInt(defaultChar.getHighlight().getValue());
        }
        if(currentCharInfo.getLangIDInt() != null)
        {
            currentCharInfo.setLangIDInt(defaultChar.getLangID().getValue());
        }
        if(currentCharInfo.getLocaleString() != null)
        {
            currentCharInfo.setLocaleString(defaultChar.getLocale().getValue());
        }
        if(currentCharInfo.getOverlineInt() != null)
        {
            currentCharInfo.setOverlineInt(defaultChar.getOverline().getValue());
        }
        if(currentCharInfo.getPerpendicularString() != null)
        {
            currentCharInfo.setPerpendicularString(defaultChar.getPerpendicular().getValue());
        }
        if(currentCharInfo.getPosition() != null)
        {
            currentCharInfo.setPosition(defaultChar.getPos().getValue());
        }
        if(currentCharInfo.getRtlInt() != null)
        {
            currentCharInfo.setRtlInt(defaultChar.getRTLText().getValue());
        }
        if(currentCharInfo.getSizeDouble() != null)
        {
            currentCharInfo.setSizeDouble(defaultChar.getSize().getValue());
        }
        if(currentCharInfo.getStrikeThroughInt() != null)
        {
            currentCharInfo.setStrikeThroughInt(defaultChar.getStrikethru().getValue());
        }
        if(currentCharInfo.getVerticalInt() != null)
        {
            currentCharInfo.setVerticalInt(defaultChar.getUseVertical().getValue());
        }
        if(currentCharInfo.getCaseInt() != null)
        {
            currentCharInfo.setCaseInt(defaultChar.getCase().getValue());
        }
    }
    
    /**
     * Fills currentChar property by property from currentCharInfo and reports whether anything
     * overrides the defaults. For each of the twenty properties, a non-null info value is wrapped
     * in a new value object and raises the flag. A null value leaves currentChar holding whatever
     * defaultChar's getter returns. Then the bold, italic and underline bits of currentChar's own
     * style value are adjusted from currentCharStyleInfo. Example: an info with only sizeDouble
     * 0.2, and style flags that match the current bits, returns true, with every other property
     * taken from defaultChar.
     */
    protected static boolean createNewChar(Char defaultChar, DiagramCharFormatInfo currentCharInfo, DiagramCharStyleInfo currentCharStyleInfo, Char currentChar)
    {
        // Only ever set to true below, never back to false, so a single override is enough for a
        // true result.
        boolean isDifferent = false;
        if (currentCharInfo.getAsianFontInt() != null) 
        {
            // The unit comes from the default Char's cell through getUfe().getUnit(), so the new
            // value keeps the default's unit, and that default cell must exist even when the
            // property is overridden.
            currentChar.setAsianFont(new IntValue(currentCharInfo.getAsianFontInt(), defaultChar.getAsianFont().getUfe().getUnit()));
            isDifferent = true;
        } 
        else
        {
            currentChar.setAsianFont(defaultChar.getAsianFont());
        }

        if (currentCharInfo.getColorTransDouble() != null) 
        {
            currentChar.setColorTrans(new DoubleValue(currentCharInfo.getColorTransDouble(), defaultChar.getColorTrans().getUfe().getUnit()));
            isDifferent = true;
        } 
        else
        {
            currentChar.setColorTrans(defaultChar.getColorTrans());
        }

        if (currentCharInfo.getColorValue() != null) 
        {
            currentChar.setColor(new ColorValue(currentCharInfo.getColorValue(), defaultChar.getColor().getUfe().getUnit()));
            isDifferent = true;
        }
        else
        {
            currentChar.setColor(defaultChar.getColor());
        }

        if (currentCharInfo.getComplexScriptFontInt() != null) 
        {
            currentChar.setComplexScriptFont(new IntValue(currentCharInfo.getComplexScriptFontInt(), defaultChar.getComplexScriptFont().getUfe().getUnit()));
            isDifferent = true;
        }
        else
        {
            currentChar.setComplexScriptFont(defaultChar.getComplexScriptFont());
        }

        if (currentCharInfo.getComplexScriptSizeDouble() != null) 
        {
            currentChar.setComplexScriptSize(new DoubleValue(currentCharInfo.getComplexScriptSizeDouble(),defaultChar.getComplexScriptSize().getUfe().getUnit()));
            isDifferent = true;
        }
        else
        {
            currentChar.setComplexScriptSize(defaultChar.getComplexScriptSize());
        }
        
        if (currentCharInfo.getDoubleStrikeThroughInt() != null) 
        {
            currentChar.setDoubleStrikethrough(new BoolValue(currentCharInfo.getDoubleStrikeThroughInt(),defaultChar.getDoubleStrikethrough().getUfe().getUnit()));
            isDifferent = true;
        }
        else
        {
            currentChar.setDoubleStrikethrough(defaultChar.getDoubleStrikethrough());
        }

        if (currentCharInfo.getDoubleUnderlineInt() != null) 
        {
            currentChar.setDblUnderline(new BoolValue(currentCharInfo.getDoubleUnderlineInt(),defaultChar.getDblUnderline().getUfe().getUnit()));
            isDifferent = true;
        }
        else
        {
            currentChar.setDblUnderline(defaultChar.getDblUnderline());
        }
        
        if (currentCharInfo.getFontInt() != null) 
        {
            currentChar.setFont(new IntValue(currentCharInfo.getFontInt(), defaultChar.getFont().getUfe().getUnit()));
            isDifferent = true;
        }
        else
        {
            currentChar.setFont(defaultChar.getFont());
        }
        
        if (currentCharInfo.getFontScaleDouble() != null) 
        {
            currentChar.setFontScale(new DoubleValue(currentCharInfo.getFontScaleDouble(),defaultChar.getFontScale().getUfe().getUnit()));
            isDifferent = true;
        }
        else
        {
            currentChar.setFontScale(defaultChar.getFontScale());
        }
        
        if (currentCharInfo.getHighlightInt() != null) 
        {
            currentChar.setHighlight(new BoolValue(currentCharInfo.getHighlightInt(),defaultChar.getHighlight().getUfe().getUnit()));
            isDifferent = true;
        }
        else
        {
            currentChar.setHighlight(defaultChar.getHighlight());
        }
        
        if (currentCharInfo.getLangIDInt() != null) 
        {
            currentChar.setLangID(new IntValue(currentCharInfo.getLangIDInt(), defaultChar.getLangID().getUfe().getUnit()));
            isDifferent = true;
        }
        else
        {
            currentChar.setLangID(defaultChar.getLangID());
        }
        
        if (currentCharInfo.getLocaleString() != null) 
        {
            // Locale, perpendicular, position and case are built from the value alone, with no
            // unit from defaultChar, unlike the int, double, color and Boolean cells.
            currentChar.setLocale(new StrValue(currentCharInfo.getLocaleString()));
            isDifferent = true;
        }
        else
        {
            currentChar.setLocale(defaultChar.getLocale());
        }
        
        if (currentCharInfo.getOverlineInt() != null) 
        {
            currentChar.setOverline(new BoolValue(currentCharInfo.getOverlineInt(), defaultChar.getOverline().getUfe().getUnit()));
            isDifferent = true;
        }
        else
        {
            currentChar.setOverline(defaultChar.getOverline());
        }
        
        if (currentCharInfo.getPerpendicularString() != null) 
        {
            currentChar.setPerpendicular(new StrValue(currentCharInfo.getPerpendicularString()));
            isDifferent = true;
        }
        else
        {
            currentChar.setPerpendicular(defaultChar.getPerpendicular());
        }
        
        if (currentCharInfo.getPosition() != null) 
        {
            currentChar.setPos(new Pos(currentCharInfo.getPosition()));
            isDifferent = true;
        }
        else
        {
            currentChar.setPos(defaultChar.getPos());
        }
        
        if (currentCharInfo.getRtlInt() != null) 
        {
            currentChar.setRTLText(new BoolValue(currentCharInfo.getRtlInt(), defaultChar.getRTLText().getUfe().getUnit()));
            isDifferent = true;
        }
        else
        {
            currentChar.setRTLText(defaultChar.getRTLText());
        }
        
        if (currentCharInfo.getSizeDouble() != null) 
        {
            currentChar.setSize(new DoubleValue(currentCharInfo.getSizeDouble(), defaultChar.getSize().getUfe().getUnit()));
            isDifferent = true;
        }
        else
        {
            currentChar.setSize(defaultChar.getSize());
        }
        
        if (currentCharInfo.getStrikeThroughInt() != null) 
        {
            currentChar.setStrikethru(new BoolValue(currentCharInfo.getStrikeThroughInt(), defaultChar.getStrikethru().getUfe().getUnit()));
            isDifferent = true;
        }
        else
        {
            currentChar.setStrikethru(defaultChar.getStrikethru());
        }
        
        if (currentCharInfo.getVerticalInt() != null) 
        {
            currentChar.setUseVertical(new BoolValue(currentCharInfo.getVerticalInt(), defaultChar.getUseVertical().getUfe().getUnit()));
            isDifferent = true;
        }
        else
        {
            currentChar.setUseVertical(defaultChar.getUseVertical());
        }
        
        if (currentCharInfo.getCaseInt() != null) 
        {
            currentChar.setCase(new Case(currentCharInfo.getCaseInt()));
            isDifferent = true;
        }
        else
        {
            currentChar.setCase(defaultChar.getCase());
        }
        
        // The style value is read from currentChar itself, and this method never copies it from
        // defaultChar, so the caller decides the starting bits. Bold changes only when the
        // requested state differs from bit 1, which is when the XOR is true. Example: requesting
        // bold on style 2 gives true ^ false, so the style becomes 2 | 17 = 19 and the result is
        // marked different. Requesting bold on style 19 changes nothing.
        if (currentCharStyleInfo.getBold() != null) 
        {
            if(currentCharStyleInfo.getBold() ^ isBold(currentChar.getStyle().getValue()))
            {
                isDifferent = true;
                if(currentCharStyleInfo.getBold())
                {
                    currentChar.getStyle().setValue(currentChar.getStyle().getValue() | BOLD_VALUE_TRUE);
                }
                else
                {
                    currentChar.getStyle().setValue(currentChar.getStyle().getValue() & BOLD_VALUE_FALSE);
                }
            }
        }
        else
        {
            if(currentCharStyleInfo.getBold() == false)
            {
                currentChar.getStyle().setValue(currentChar.getStyle().getValue() & BOLD_VALUE_FALSE);
            }
        }
        
        // Italic follows the same pattern against bit 2. Requesting italic on style 17 gives 17 |
        // 34 = 51 and marks the result different.
        if (currentCharStyleInfo.getItalic() != null) 
        {
            if(currentCharStyleInfo.getItalic() ^ isItalic(currentChar.getStyle().getValue()))
            {
                isDifferent = true;
                if(currentCharStyleInfo.getItalic())
                {
                    currentChar.getStyle().setValue(currentChar.getStyle().getValue() | ITALIC_VALUE_TRUE);
                }
                else
                {
                    currentChar.getStyle().setValue(currentChar.getStyle().getValue() & ITALIC_VALUE_FALSE);
                }
            }
        }
        else
        {
            if(!currentCharStyleInfo.getItalic())
            {
                currentChar.getStyle().setValue(currentChar.getStyle().getValue() & ITALIC_VALUE_FALSE);
            }
        }
        
        // Underline follows the same pattern against bit 4. Requesting no underline on style 4
        // gives 4 & 2147483643 = 0 and marks the result different.
        if (currentCharStyleInfo.getUnderline() != null) 
        {
            if(currentCharStyleInfo.getUnderline() ^ isUnderline(currentChar.getStyle().getValue()))
            {
                isDifferent = true;
                if(currentCharStyleInfo.getUnderline())
                {
                    currentChar.getStyle().setValue(currentChar.getStyle().getValue() | UNDERLINE_VALUE_TRUE);
                }
                else
                {
                    currentChar.getStyle().setValue(currentChar.getStyle().getValue() & UNDERLINE_VALUE_FALSE);
                }
            }
        }
        else
        {
            if(!currentCharStyleInfo.getUnderline())
            {
                currentChar.getStyle().setValue(currentChar.getStyle().getValue() & UNDERLINE_VALUE_FALSE);
            }
        }
        // False means every property came from defaultChar and no style bit had to change.
        return isDifferent;
    }
    
    /**
     * Accepts 2 DiagramCharFormatInfo objects.  Compares the two and assembles a string listing each property whose value
     * differs, together with the value of the incomingInfo object, in the form "name : value; ".
     */
    protected static String getCharDifferences(DiagramCharFormatInfo defaultInfo, DiagramCharFormatInfo incomingInfo)
    {
        // Every getter of defaultInfo is dereferenced for equals, so defaultInfo needs all twenty
        // properties non-null. A null in incomingInfo against a non-null default counts as a
        // difference and is written as the text null. Pairs come out in this fixed order, each
        // ending in "; ". For example, when only font and size differ the result is "fontInt : 4;
        // sizeDouble : 0.1666; ", and when nothing differs it is an empty string.
        String difference = "";
        
        if(!defaultInfo.getAsianFontInt().equals(incomingInfo.getAsianFontInt()))
        {
            difference = difference.concat(ASIAN_FONT_INT + " : " + incomingInfo.getAsianFontInt() + "; ");
        }
        
        if(!defaultInfo.getColorTransDouble().equals(incomingInfo.getColorTransDouble()))
        {
            difference = difference.concat(COLOR_TRANS_DOUBLE + " : " + incomingInfo.getColorTransDouble() + "; ");
        }
        
        if(!defaultInfo.getColorValue().equals(incomingInfo.getColorValue()))
        {
            difference = difference.concat(COLOR_VALUE + " : " + incomingInfo.getColorValue() + "; ");
        }
        
        if(!defaultInfo.getComplexScriptFontInt().equals(incomingInfo.getComplexScriptFontInt()))
        {
            difference = difference.concat(COMPLEX_SCRIPT_FONT_INT + " : " + incomingInfo.getComplexScriptFontInt() + "; ");
        }
        
        if(!defaultInfo.getComplexScriptSizeDouble().equals(incomingInfo.getComplexScriptSizeDouble()))
        {
            difference = difference.concat(COMPLEX_SCRIPT_SIZE_DOUBLE + " : " + incomingInfo.getComplexScriptSizeDouble() + "; ");
        }
        
        if(!defaultInfo.getDoubleStrikeThroughInt().equals(incomingInfo.getDoubleStrikeThroughInt()))
        {
            difference = difference.concat(DOUBLE_STRIKE_THROUGH_INT + " : " + incomingInfo.getDoubleStrikeThroughInt() + "; ");
        }
        
        if(!defaultInfo.getDoubleUnderlineInt().equals(incomingInfo.getDoubleUnderlineInt()))
        {
            difference = difference.concat(DOUBLE_UNDERLINE_INT + " : " + incomingInfo.getDoubleUnderlineInt() + "; ");
        }
        
        if(!defaultInfo.getFontInt().equals(incomingInfo.getFontInt()))
        {
            difference = difference.concat(FONT_INT + " : " + incomingInfo.getFontInt() + "; ");
        }
        
        if(!defaultInfo.getFontScaleDouble().equals(incomingInfo.getFontScaleDouble()))
        {
            difference = difference.concat(FONT_SCALE_DOUBLE + " : " + incomingInfo.getFontScaleDouble() + "; ");
        }
        
        if(!defaultInfo.getHighlightInt().equals(incomingInfo.getHighlightInt()))
        {
            difference = difference.concat(HIGHLIGHT_INT + " : " + incomingInfo.getHighlightInt() + "; ");
        }
        
        if(!defaultInfo.getLangIDInt().equals(incomingInfo.getLangIDInt()))
        {
            difference = difference.concat(LANG_ID_INT + " : " + incomingInfo.getLangIDInt() + "; ");
        }
        
        if(!defaultInfo.getLocaleString().equals(incomingInfo.getLocaleString()))
        {
            difference = difference.concat(LOCALE_STRING + " : " + incomingInfo.getLocaleString() + "; ");
        }
        
        if(!defaultInfo.getOverlineInt().equals(incomingInfo.getOverlineInt()))
        {
            difference = difference.concat(OVERLINE_INT + " : " + incomingInfo.getOverlineInt() + "; ");
        }
        
        if(!defaultInfo.getPerpendicularString().equals(incomingInfo.getPerpendicularString()))
        {
            difference = difference.concat(PERPENDICULAR_STRING + " : " + incomingInfo.getPerpendicularString() + "; ");
        }
        
        if(!defaultInfo.getPosition().equals(incomingInfo.getPosition()))
        {
            difference = difference.concat(POSITION + " : " + incomingInfo.getPosition() + "; ");
        }
        
        if(!defaultInfo.getRtlInt().equals(incomingInfo.getRtlInt()))
        {
            difference = difference.concat(RTL_INT + " : " + incomingInfo.getRtlInt() + "; ");
        }
        
        if(!defaultInfo.getSizeDouble().equals(incomingInfo.getSizeDouble()))
        {
            difference = difference.concat(SIZE_DOUBLE + " : " + incomingInfo.getSizeDouble() + "; ");
        }
        
        if(!defaultInfo.getStrikeThroughInt().equals(incomingInfo.getStrikeThroughInt()))
        {
            difference = difference.concat(STRIKE_THROUGH_INT + " : " + incomingInfo.getStrikeThroughInt() + "; ");
        }
        
        if(!defaultInfo.getVerticalInt().equals(incomingInfo.getVerticalInt()))
        {
            difference = difference.concat(VERTICAL_INT + " : " + incomingInfo.getVerticalInt() + "; ");
        }
        
        if(!defaultInfo.getCaseInt().equals(incomingInfo.getCaseInt()))
        {
            difference = difference.concat(CASE_INT + " : " + incomingInfo.getCaseInt() + "; ");
        }
        
        return difference;
    }
    
    /**
     * Parses text made by getCharDifferences into a new char info. The text is split on "; " and
     * each piece on " : ", so a value must contain neither separator, and every piece needs its "
     * : " for values[1] to exist. The trailing "; " leaves no empty piece, because String.split
     * drops trailing empty strings. A numeric value that does not parse throws
     * NumberFormatException. Properties not named keep whatever the new object starts with.
     */
    protected static DiagramCharFormatInfo getCharInfoFromPlaceable(String placeableText)
    {
        DiagramCharFormatInfo charFormatInfo = new DiagramCharFormatInfo();
        
        String differences[] = placeableText.split("; ");
        for(int i = 0; i < differences.length; i++)
        {
            String values[] = differences[i].split(" : ");
            String property = values[0];
            String propertyValue = values[1];
            // With no default branch, a piece with an unrecognised key is skipped and the loop
            // goes on. A key that appears twice keeps its last value, since each case just calls
            // the setter.
            switch(property)
            {
                case ASIAN_FONT_INT:
                    charFormatInfo.setAsianFontInt(Integer.parseInt(propertyValue));
                    break;
                case COLOR_TRANS_DOUBLE:
                    charFormatInfo.setColorTransDouble(Double.parseDouble(propertyValue));
                    break;
                case COLOR_VALUE:
                    // Color, locale and perpendicular are stored as the raw text.
                    charFormatInfo.setColorValue(propertyValue);
                    break;
                case COMPLEX_SCRIPT_FONT_INT:
                    charFormatInfo.setComplexScriptFontInt(Integer.parseInt(propertyValue));
                    break;
                case COMPLEX_SCRIPT_SIZE_DOUBLE:
                    charFormatInfo.setComplexScriptSizeDouble(Double.parseDouble(propertyValue));
                    break;
                case DOUBLE_STRIKE_THROUGH_INT:
                    charFormatInfo.setDoubleStrikeThroughInt(Integer.parseInt(propertyValue));
                    break;
                case DOUBLE_UNDERLINE_INT:
                    charFormatInfo.setDoubleUnderlineInt(Integer.parseInt(propertyValue));
                    break;
                case FONT_INT:
                    charFormatInfo.setFontInt(Integer.parseInt(propertyValue));
                    break;
                case FONT_SCALE_DOUBLE:
                    charFormatInfo.setFontScaleDouble(Double.parseDouble(propertyValue));
                    break;
                case HIGHLIGHT_INT:
                    charFormatInfo.setHighlightInt(Integer.parseInt(propertyValue));
                    break;
                case LANG_ID_INT:
                    charFormatInfo.setLangIDInt(Integer.parseInt(propertyValue));
                    break;
                case LOCALE_STRING:
                    charFormatInfo.setLocaleString(propertyValue);
                    break;
                case OVERLINE_INT:
                    charFormatInfo.setOverlineInt(Integer.parseInt(propertyValue));
                    break;
                case PERPENDICULAR_STRING:
                    charFormatInfo.setPerpendicularString(propertyValue);
                    break;
                case POSITION:
                    charFormatInfo.setPosition(Integer.parseInt(propertyValue));
                    break;
                case RTL_INT:
                    charFormatInfo.setRtlInt(Integer.parseInt(propertyValue));
                    break;
                case SIZE_DOUBLE:
                    charFormatInfo.setSizeDouble(Double.parseDouble(propertyValue));
                    break;
                case STRIKE_THROUGH_INT:
                    charFormatInfo.setStrikeThroughInt(Integer.parseInt(propertyValue));
                    break;
                case VERTICAL_INT:
                    charFormatInfo.setVerticalInt(Integer.parseInt(propertyValue));
                    break;
                case CASE_INT:
                    charFormatInfo.setCaseInt(Integer.parseInt(propertyValue));
                    break;
            }
        }
        
        return charFormatInfo;
    }
    
    /**
     * Lists the paragraph properties where currentParaInfo differs from defaultParaInfo, in the
     * same "name : value; " form as getCharDifferences. The bullet string is compared with equals
     * and the other twelve with != on the unboxed int or double, so both infos need these thirteen
     * properties non-null. Example: a default left indent of 0.0 and a current one of 0.25 give
     * "indentLeftDouble : 0.25; ", and identical infos give an empty string.
     */
    protected static String getParaDifferences(DiagramParaFormatInfo defaultParaInfo, DiagramParaFormatInfo currentParaInfo)
    {
        String difference = "";
        if(!defaultParaInfo.getBulletCustomString().equals(currentParaInfo.getBulletCustomString()))
        {
            difference = difference.concat(BULLET_STRING + " : " + currentParaInfo.getBulletCustomString() + "; ");
        }
        
        // intValue() unboxes both sides. Applying != to the two Integer objects directly would
        // compare references rather than numbers.
        if(defaultParaInfo.getBulletFontInt().intValue() != currentParaInfo.getBulletFontInt().intValue())
        {
            difference = difference.concat(BULLET_FONT_INT + " : " + currentParaInfo.getBulletFontInt() + "; ");
        }
        
        if(defaultParaInfo.getBulletInt().intValue() != currentParaInfo.getBulletInt().intValue())
        {
            difference = difference.concat(BULLET_INT + " : " + currentParaInfo.getBulletInt() + "; ");
        }
        
        if(defaultParaInfo.getHorizontalAlignInt().intValue() != currentParaInfo.getHorizontalAlignInt().intValue())
        {
            difference = difference.concat(HORZ_ALIGN + " : " + currentParaInfo.getHorizontalAlignInt() + "; ");
        }
        
        if(defaultParaInfo.getLocalizeBulletFontInt().intValue() != currentParaInfo.getLocalizeBulletFontInt().intValue())
        {
            difference = difference.concat(LOCALIZE_BULLET_FONT + " : " + currentParaInfo.getLocalizeBulletFontInt() + "; ");
        }
        
        if(defaultParaInfo.getRtlFlagsInteger().intValue() != currentParaInfo.getRtlFlagsInteger().intValue())
        {
            difference = difference.concat(RTL_FLAGS_INT + " : " + currentParaInfo.getRtlFlagsInteger() + "; ");
        }
        
        // Doubles are compared exactly, so values that differ only by rounding in the last bit are
        // still reported.
        if(defaultParaInfo.getBulletFontSizeDouble().doubleValue() != currentParaInfo.getBulletFontSizeDouble().doubleValue())
        {
            difference = difference.concat(BULLET_FONT_SIZE_DOUBLE + " : " + currentParaInfo.getBulletFontSizeDouble() + "; ");
        }
        
        if(defaultParaInfo.getIndentFirstDouble().doubleValue() != currentParaInfo.getIndentFirstDouble().doubleValue())
        {
            difference = difference.concat(INDENT_FIRST_DOUBLE + " : " + currentParaInfo.getIndentFirstDouble() + "; ");
        }
        
        if(defaultParaInfo.getIndentLeftDouble().doubleValue() != currentParaInfo.getIndentLeftDouble().doubleValue())
        {
            difference = difference.concat(INDENT_LEFT_DOUBLE + " : " + currentParaInfo.getIndentLeftDouble() + "; ");
        }
        
        if(defaultParaInfo.getIndentRightDouble().doubleValue() != currentParaInfo.getIndentRightDouble().doubleValue())
        {
            difference = difference.concat(INDENT_RIGHT_DOUBLE + " : " + currentParaInfo.getIndentRightDouble() + "; ");
        }
        
        if(defaultParaInfo.getSpaceAfterParaDouble().doubleValue() != currentParaInfo.getSpaceAfterParaDouble().doubleValue())
        {
            difference = difference.concat(SPACE_AFTER_DOUBLE + " : " + currentParaInfo.getSpaceAfterParaDouble() + "; ");
        }
        
        if(defaultParaInfo.getSpaceBeforeParaDouble().doubleValue() != currentParaInfo.getSpaceBeforeParaDouble().doubleValue())
        {
            difference = difference.concat(SPACE_BEFORE_DOUBLE + " : " + currentParaInfo.getSpaceBeforeParaDouble() + "; ");
        }
        
        if(defaultParaInfo.getSpaceLineParaDouble().doubleValue() != currentParaInfo.getSpaceLineParaDouble().doubleValue())
        {
            difference = difference.concat(SPACE_LINE_DOUBLE + " : " + currentParaInfo.getSpaceLineParaDouble() + "; ");
        }
        
        return difference;
    }
    
    /**
     * Copies every paragraph cell of an Aspose Para into a new para info through each cell's
     * getValue. The result has all fourteen properties set, so it can serve as defaultParaInfo for
     * getParaDifferences. para and each cell read here must be non-null.
     */
    protected static DiagramParaFormatInfo getParaFormatInfo(Para para)
    {
        DiagramParaFormatInfo paraFormatinfo = new DiagramParaFormatInfo();
        paraFormatinfo.setBulletCustomString(para.getBulletStr().getValue());
        paraFormatinfo.setBulletFontInt(para.getBulletFont().getValue());
        paraFormatinfo.setBulletFontSizeDouble(para.getBulletFontSize().getValue());
        paraFormatinfo.setBulletInt(para.getBullet().getValue());
        paraFormatinfo.setHorizontalAlignInt(para.getHorzAlign().getValue());
        paraFormatinfo.setIndentFirstDouble(para.getIndFirst().getValue());
        paraFormatinfo.setIndentLeftDouble(para.getIndLeft().getValue());
        paraFormatinfo.setIndentRightDouble(para.getIndRight().getValue());
        paraFormatinfo.setLocalizeBulletFontInt(para.getLocalizeBulletFont().getValue());
        paraFormatinfo.setRtlFlagsInteger(para.getFlags().getValue());
        paraFormatinfo.setSpaceAfterParaDouble(para.getSpAfter().getValue());
        paraFormatinfo.setSpaceBeforeParaDouble(para.getSpBefore().getValue());
        paraFormatinfo.setSpaceLineParaDouble(para.getSpLine().getValue());
        paraFormatinfo.setTextPosAfterBulletDouble(para.getTextPosAfterBullet().getValue());
        
        return paraFormatinfo;
    }
    
    /**
     * Parses text made by getParaDifferences into a new para info. It splits on "; " and then " :
     * " as getCharInfoFromPlaceable does, with the same need for one " : " per piece and for
     * values free of both separators. Unlike the char parser, one unrecognised key makes the whole
     * call return null, so callers must handle a null result. Example: "indentLeftDouble : 0.25;
     * bulletInt : 1; " sets those two, while "indentLeftDouble : 0.25; fontInt : 4; " returns
     * null.
     */
    protected static DiagramParaFormatInfo getParaInfoFromPlaceable(String differencesText)
    {
        DiagramParaFormatInfo paraFormatInfo = new DiagramParaFormatInfo();
        String differences[] = differencesText.split("; ");
        for(int i = 0; i < differences.length; i++)
        {
            String values[] = differences[i].split(" : ");
            String property = values[0];
            String propertyValue = values[1];
            switch(property)
            {
                // The custom bullet string is kept as text, and every other key is parsed as an
                // int or a double.
                case BULLET_STRING:
                    paraFormatInfo.setBulletCustomString(propertyValue);
                    break;
                case BULLET_FONT_INT:
                    paraFormatInfo.setBulletFontInt(Integer.parseInt(propertyValue));
                    break;
                case BULLET_INT:
                    paraFormatInfo.setBulletInt(Integer.parseInt(propertyValue));
                    break;
                case BULLET_FONT_SIZE_DOUBLE:
                    paraFormatInfo.setBulletFontSizeDouble(Double.parseDouble(propertyValue));
                    break;
                case RTL_FLAGS_INT:
                    paraFormatInfo.setRtlFlagsInteger(Integer.parseInt(propertyValue));
                    break;
                case HORZ_ALIGN:
                    paraFormatInfo.setHorizontalAlignInt(Integer.parseInt(propertyValue));
                    break;
                case INDENT_FIRST_DOUBLE:
                    paraFormatInfo.setIndentFirstDouble(Double.parseDouble(propertyValue));
                    break;
                case INDENT_RIGHT_DOUBLE:
                    paraFormatInfo.setIndentRightDouble(Double.parseDouble(propertyValue));
                    break;
                case INDENT_LEFT_DOUBLE:
                    paraFormatInfo.setIndentLeftDouble(Double.parseDouble(propertyValue));
                    break;
                // The key text localizeBulletFont has no Int suffix, but its value is still parsed
                // as an int.
                case LOCALIZE_BULLET_FONT:
                    paraFormatInfo.setLocalizeBulletFontInt(Integer.parseInt(propertyValue));
                    break;
                case SPACE_AFTER_DOUBLE:
                    paraFormatInfo.setSpaceAfterParaDouble(Double.parseDouble(propertyValue));
                    break;
                case SPACE_BEFORE_DOUBLE:
                    paraFormatInfo.setSpaceBeforeParaDouble(Double.parseDouble(propertyValue));
                    break;
                case SPACE_LINE_DOUBLE:
                    paraFormatInfo.setSpaceLineParaDouble(Double.parseDouble(propertyValue));
                    break;
                case TEXT_AFTER_POS_BULLET_DOUBLE:
                    paraFormatInfo.setTextPosAfterBulletDouble(Double.parseDouble(propertyValue));
                    break;
                // Returning from inside the loop discards any properties already parsed, so the
                // result is null wherever the unknown key appears.
                default: return null;
            }
        }

        return paraFormatInfo;
    }
    
    /**
     * Tests only bit 1, the bit that BOLD_VALUE_TRUE sets and BOLD_VALUE_FALSE clears. For
     * example, 17 and 3 read as bold, while 16 and 2 do not.
     */
    protected static boolean isBold(int value)
    {
        boolean isBold;
        if((value & 1) == 1)
        {
            isBold = true;
        }
        else
        {
            isBold = false;
        }
        
        return isBold;
    }
    
    /**
     * Tests only bit 2, so 34 and 3 read as italic, while 32 and 1 do not.
     */
    protected static boolean isItalic(int value)
    {
        boolean isItalic;
        if((value & 2) == 2)
        {
            isItalic = true;
        }
        else
        {
            isItalic = false;
        }
        
        return isItalic;
    }
    
    /**
     * Tests bit 4 through UNDERLINE_VALUE_TRUE, the same constant used to set it, so 4 and 7 read
     * as underlined and 3 does not.
     */
    protected static boolean isUnderline(int value)
    {
        boolean isUnderline;
        if((value & UNDERLINE_VALUE_TRUE) == UNDERLINE_VALUE_TRUE)
        {
            isUnderline = true;
        }
        else
        {
            isUnderline = false;
        }
        
        return isUnderline;
    }   
    
   /**
    * True when the shape's Chars collection has at least one entry. shape and its Chars collection
    * must be non-null for the count to be read.
    */
   protected static boolean shapeHasChars(Shape shape)
   {
       return shape.getChars().getCount() != 0;
   }
}
