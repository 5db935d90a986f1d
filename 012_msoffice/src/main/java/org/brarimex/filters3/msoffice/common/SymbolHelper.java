/*
 * Tells whether a font name belongs to a fixed set of symbol and dingbat fonts, which is built
 * once when the class loads and never changed afterwards.
 */
package org.brarimex.filters3.msoffice.common;

import java.util.HashSet;
import java.util.Set;

public class SymbolHelper {

    private static final Set<String> SYMBOL_FONTS;

    static {
        SYMBOL_FONTS = new HashSet<String>();

        SYMBOL_FONTS.add("Wingdings"); //$NON-NLS-1$
        SYMBOL_FONTS.add("Wingdings 2"); //$NON-NLS-1$
        SYMBOL_FONTS.add("Wingdings 3"); //$NON-NLS-1$
        SYMBOL_FONTS.add("Symbol"); //$NON-NLS-1$
        SYMBOL_FONTS.add("Webdings"); //$NON-NLS-1$
        SYMBOL_FONTS.add("CommonBullets"); //$NON-NLS-1$
        SYMBOL_FONTS.add("CommercialPi BT"); //$NON-NLS-1$
        SYMBOL_FONTS.add("MS Outlook"); //$NON-NLS-1$
        SYMBOL_FONTS.add("MS Reference 1"); //$NON-NLS-1$
        SYMBOL_FONTS.add("MS Reference 2"); //$NON-NLS-1$
        SYMBOL_FONTS.add("MS Reference Specialty"); //$NON-NLS-1$
        SYMBOL_FONTS.add("MT Extra"); //$NON-NLS-1$
        SYMBOL_FONTS.add("RefSpecialty"); //$NON-NLS-1$
        SYMBOL_FONTS.add("Times New Roman Special G2"); //$NON-NLS-1$
        SYMBOL_FONTS.add("UniversalMath1 BT"); //$NON-NLS-1$
        SYMBOL_FONTS.add("Flukesym"); //$NON-NLS-1$
        SYMBOL_FONTS.add("Segoe UI Emoji");
        SYMBOL_FONTS.add("Segoe UI Symbol");
    }

    /**
     * Exact, case-sensitive match only: "wingdings" or "Wingdings " return false, and null returns
     * false because the HashSet holds no null.
     */
    public static boolean isSymbol(String fontName) {
        return SYMBOL_FONTS.contains(fontName);
    }
}
