package org.brarimex.filters3.msoffice.visio;

import com.aspose.diagram.Char;
import com.aspose.diagram.CharCollection;
import com.aspose.diagram.Cp;
import com.aspose.diagram.Fld;
import com.aspose.diagram.FormatTxt;
import com.aspose.diagram.Pp;
import com.aspose.diagram.Shape;
import com.aspose.diagram.Tp;
import com.aspose.diagram.Txt;
import com.aspose.words.ControlChar;

import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.StylePlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * This class will run during the shape filter output phase and align elements
 * with the appropriate text cp elements so that when visio reads in the new
 * xml, the new translation is properly aligned with its formatting rules.
 *
 */
public class ShapeAligner {

    private Shape _shape;
    // An empty string, returned for unknown break types and set as the Char
    // formula values.
    private static final String EMPTY_STRING = ""; //$NON-NLS-1$
    // Is this the first translatable text seen?
    private boolean _isFirst = true;
    // This needs to be tracked the compare to the new style values/ getStyle()
    // returns and aspose Char only (there doesn't seem to be a function for
    // getting a cp's style).
    private int _lastStyleValue;
    // If the shape has any Char elements, this creates a "default" cp that, for
    // as long as formatting hasn't changed, translatable elements will be added
    // into.
    private Char _defaultChar;
    // A class to track all the formatting info (font, size, etc.)
    DiagramCharFormatInfo _currentCharFormatInfo;
    // A class to track all the style information (bold, underlined, etc)
    DiagramCharStyleInfo _currentCharStyleInfo;

    /**
     * The constructor clears all the text Data from the shape provided. The
     * "align" function of this class (found further down the page) will then
     * add all necessary cp formatting indicators back into the text element
     * object, following the aligning translation data.
     *
     * @param shape
     */
    public ShapeAligner(Shape shape) {
        _shape = shape;
        // Clearing the old TextData.
        shape.getText().getValue().clear();
        // If the shape contains any Char elements, then it has cp tags. So...
        // the first character is used to create a default Char, and the list of
        // Char elements in the shape itself is cleared.
        if (DiagramFormatUtils.shapeHasChars(shape)) {
            // Only the first Char is kept as the default; the rest of the original Char list is
            // discarded, and new Chars are built from this one by comparison.
            _defaultChar = shape.getChars().getChar(0);
            _currentCharFormatInfo = new DiagramCharFormatInfo();
            _currentCharStyleInfo = new DiagramCharStyleInfo();
            // The new Char style value needs to be tracked so that it can be
            // compared to the default Char style in case any difference is
            // found and a new cp tag needs to be created.
            _lastStyleValue = getDefaultChar().getStyle().getValue();
            // Clearing and re-adding leaves the default Char at index 0, which is the index a
            // first, unchanged cp points to.
            shape.getChars().clear();
            // Now add the default Char.
            shape.getChars().add(getDefaultChar());
        }
    }

    /**
     * Adds the a new formatTxt element into the text data.
     *
     * @param element
     *            Object to add into the shape's text data structure.
     */
    private void addFormatTxtElement(FormatTxt element) {
        getShape().getText().getValue().add(element);
    }

    /**
     * If formatting within the shape has changed (even as small a change as
     * moving from the word "using" to "in" in the sentence "in Visio using
     * Aspose") then this function will create a new Char object out of the
     * _defaultChar object, and add style, font/size, and other differences into
     * the shape's Char collection where anything pointing to this position in
     * the text data should account for in their new cp tag.
     */
    private void alignAppropriateCpTag() {
        // Is something different between this bit of translatable data and the
        // previous one? If not, then nothing needs to be created.
        DiagramCharFormatInfo currentCharInfo = getCurrentCharFormatInfo();
        DiagramCharStyleInfo currentCharStyleInfo = getCurrentCharStyleInfo();
        // A fresh Char is built for every translatable piece; it is added to the shape only when
        // it differs from the default.
        Char newChar = new Char();
        // Starting from the last style value seen
        newChar.getStyle().setValue(getLastStyleValue());
        // createNewChar fills newChar with the current font and style info and reports whether it
        // differs from the default Char.
        boolean isDifferent = DiagramFormatUtils.createNewChar(getDefaultChar(),
                currentCharInfo, currentCharStyleInfo, newChar);
        // The style value carries forward, so a later Char starts from the previous Char's style
        // rather than the default's.
        setLastStyleValue(newChar.getStyle().getValue());
        // The "isDifferent" boolean is used to create a cp object if necessary.
        Cp cp = createAppropriateCp(newChar, isDifferent);
        /*
         * If it exists then there was either a difference in the default Char
         * and the new Char, or this was the first translatable.
         */
        if (cp != null) {
            this.addFormatTxtElement(cp);
        }
    }

    /**
     * Returns a Cp to insert before the next text, or null when formatting is unchanged after the
     * first piece, so that text keeps following the last cp.
     */
    private Cp createAppropriateCp(Char newChar, boolean isDifferent) {
        Cp cp = null;
        // If something is different, or if this is the first cp, then a new
        // Char object needs to be made, and the text data needs to point to it.
        if (isFirst() || isDifferent) {
            // The first piece always produces a cp, so the text data never starts without one when
            // the shape has Chars.
            if (isFirst()) {
                if (isDifferent) {
                    setFirst(false);
                    // A first piece with different formatting drops the default Char entirely, so
                    // the new Char takes index 0 and the cp points to it.
                    getShape().getChars().clear();
                } else {
                    cp = new Cp(0);
                }
                // Cleared on every path through the first-piece branch, so this branch runs only
                // once per aligner.
                setFirst(false);
            }
            if (isDifferent) {
                CharCollection charCollection = getShape().getChars();
                // The new Char's index is the collection size before adding, e.g. with 2 Chars
                // present the new one gets IX 2 and the cp is Cp(2).
                int value = charCollection.getCount();
                newChar.setIX(value);
                // Visio fails to open the file if these formula strings are null.
                setUnitFormulaErrValues(newChar);
                charCollection.add(newChar);
                cp = new Cp(value);
            }
        }
        return cp;
    }

    /**
     * Returns the escaped character used for the BreakPlaceable.
     *
     * @param placeable
     * @return String
     */
    private String getBreakPlaceableText(BreakPlaceable placeable) {
        // The break type string is mapped back to the control character it stood for; an unknown
        // type yields an empty Txt rather than an error.
        String type = placeable.getType().getType();

        if (type.equals("lb")) { //$NON-NLS-1$
            return ControlChar.LINE_BREAK;
        }
        if (type.equals("pb")) { //$NON-NLS-1$
            return ControlChar.PAGE_BREAK;
        }
        if (type.equals("x-tab")) { //$NON-NLS-1$
            return ControlChar.TAB;
        }
        if (type.equals("x-linefeed")) { //$NON-NLS-1$
            return ControlChar.LINE_FEED;
        }
        if (type.equals("x-non-breaking-space")) { //$NON-NLS-1$
            return ControlChar.NON_BREAKING_SPACE;
        }
        if (type.equals("x-paragraphBreak")) { //$NON-NLS-1$
            return ControlChar.PARAGRAPH_BREAK;
        }
        return EMPTY_STRING;
    }

    /**
     * Traversal relies on a mirroring MS_DIAGRAM_CHAR_FORMAT_INFO class to
     * properly insert and remove placeables as formatting differences are found
     * between the default formatting info and the current formatting data seen
     * in the shape's chars.
     *
     * @return MS_DIAGRAM_CHAR_FORMAT_INFO class the current formatting.
     */
    private DiagramCharFormatInfo getCurrentCharFormatInfo() {
        return _currentCharFormatInfo;
    }

    // The default Char object. Used for comparison later.
    private Char getDefaultChar() {
        return _defaultChar;
    }

    // Style value of the most recently created Char.
    private int getLastStyleValue() {
        return _lastStyleValue;
    }

    // Shape consists of text data which has the translatable elements, along
    // with a Char collection containing the cp tags that will mark which style
    // rules that text data falls under.
    private Shape getShape() {
        return _shape;
    }

    /**
     * Handles all break placeables: converts the entity, much as the shape
     * writer reverses it.
     *
     * @param placeable
     */
    private void handleBreakPlaceable(TypedPlaceable placeable) {
        // The cast relies on handlePlaceables routing only BreakPlaceable instances here.
        this.addFormatTxtElement(new Txt(this.getBreakPlaceableText((BreakPlaceable) placeable)));
    }

    /**
     *
     * An opening placeable sets its differences as the current formatting; a
     * closing one closes the current font formatting against the default
     * Char.
     *
     * @param placeable
     */
    private void handleFontDifferencesPlaceable(TypedPlaceable placeable) {
        FontDifferencesPlaceable differencesPlaceable = (FontDifferencesPlaceable) placeable;
        if (differencesPlaceable.getClosingType().equals(PlaceableClosingType.OPEN)) {
            // The placeable's differences object replaces the current format info, so later edits
            // to either affect both.
            setCurrentCharFormatInfo(differencesPlaceable.getDifferences());
        } else {
            DiagramFormatUtils.closeFontFormatPlaceable(this.getCurrentCharFormatInfo(),
                    this.getDefaultChar());
        }
    }

    /**
     * Called to handle TypedPlaceable elements, which the aligner needs to
     * handle differently than general text data.
     *
     * @param placeable
     *            Foundation TypedPlaceable class to handle.
     */
    private void handlePlaceables(TypedPlaceable placeable) {
        // Order matters only if a placeable matches more than one type; the first match wins and
        // other placeable types are ignored.
        if (placeable instanceof SpecialElementPlaceable) {
            handleSpecialElementPlaceable(placeable);
        } else if (placeable instanceof BreakPlaceable) {
            handleBreakPlaceable(placeable);
        } else if (placeable instanceof FontDifferencesPlaceable) {
            handleFontDifferencesPlaceable(placeable);
        } else if (placeable instanceof StylePlaceable) {
            handleStylePlacebales(placeable);
        }
    }

    /**
     * Reverses the processes of building the SpecialElement placeables.
     *
     * @param placeable
     */
    private void handleSpecialElementPlaceable(TypedPlaceable placeable) {
        SpecialElementPlaceable specialElementPlaceable = (SpecialElementPlaceable) placeable;
        SpecialElementInfo info = specialElementPlaceable.getInfo();
        // pp and tp carry their index straight through, while a field also needs a cp so its
        // displayed value gets the current formatting.
        int value = info.getValue();
        String type = info.getType();
        switch (type) {
        case "pp": { //$NON-NLS-1$
            Pp pp = new Pp(value);
            addFormatTxtElement(pp);
            break;
        }
        case "tp": { //$NON-NLS-1$
            Tp tp = new Tp(value);
            addFormatTxtElement(tp);
            break;
        }
        case "fld": { //$NON-NLS-1$
            Fld fld = new Fld(value, getShape());
            // Without a default Char the shape has no Char list, so no cp can be created.
            if (getDefaultChar() != null) {
                alignAppropriateCpTag();
            }
            addFormatTxtElement(fld);
            break;
        }
        }
    }

    /**
     * Checks the type of Style placeable, and adjusts the _currentCharStyleInfo
     * class values.
     *
     * @param placeable
     */
    private void handleStylePlacebales(TypedPlaceable placeable) {
        // Only bold, italic and underlined change the style info; any other style type is ignored.
        // An opening placeable sets the flag and every other closing type clears it.
        String type = placeable.getType().getType();
        if (type.equals("bold")) { //$NON-NLS-1$
            if (placeable.getClosingType().equals(PlaceableClosingType.OPEN)) {
                this.getCurrentCharStyleInfo().setBold(true);
            } else {
                this.getCurrentCharStyleInfo().setBold(false);
            }
        }
        if (type.equals("italic")) { //$NON-NLS-1$
            if (placeable.getClosingType().equals(PlaceableClosingType.OPEN)) {
                this.getCurrentCharStyleInfo().setItalic(true);
            } else {
                this.getCurrentCharStyleInfo().setItalic(false);
            }
        }
        if (type.equals("underlined")) { //$NON-NLS-1$
            if (placeable.getClosingType().equals(PlaceableClosingType.OPEN)) {
                this.getCurrentCharStyleInfo().setUnderline(true);
            } else {
                this.getCurrentCharStyleInfo().setUnderline(false);
            }
        }
    }

    private DiagramCharStyleInfo getCurrentCharStyleInfo() {
        return _currentCharStyleInfo;
    }

    /**
     * True until the first cp has been aligned.
     *
     * @return boolean
     */
    private boolean isFirst() {
        return _isFirst;
    }

    private void setCurrentCharFormatInfo(DiagramCharFormatInfo currentCharFormatInfo) {
        _currentCharFormatInfo = currentCharFormatInfo;
    }

    // While isFirst is true, unchanged formatting gets a cp pointing to the
    // default Char; changed formatting replaces the default Char in the
    // shape's Char collection.
    private void setFirst(boolean isFirst) {
        _isFirst = isFirst;
    }

    private void setLastStyleValue(int lastStyleValue) {
        _lastStyleValue = lastStyleValue;
    }

    /**
     * All the Char objects created for the shape need these strings set to
     * something other than null, or Visio will throw an error when trying to
     * open the file.
     *
     * @param ch
     */
    private void setUnitFormulaErrValues(Char ch) {
        ch.getSize().getUfe().setF(EMPTY_STRING);
        ch.getFont().getUfe().setF(EMPTY_STRING);
        ch.getFontScale().getUfe().setF(EMPTY_STRING);
    }

    /**
     * Endpoint where anything in the shape passes through.
     *
     * @param textHolder
     *            The text that needs to be written to file.
     */
    protected void align(TextHolder textHolder) {
        // Placeables never produce a cp themselves, except fields; formatting changes they record
        // take effect at the next text piece.
        if (textHolder instanceof TypedPlaceable) {
            TypedPlaceable placeable = (TypedPlaceable) textHolder;
            handlePlaceables(placeable);
        }
        // Translatable text.
        else {
            // A cp is aligned before each text piece so formatting opened by earlier placeables
            // applies to this text.
            if (getDefaultChar() != null) {
                alignAppropriateCpTag();
            }
            addFormatTxtElement(new Txt(textHolder.getText()));
        }
    }
}
