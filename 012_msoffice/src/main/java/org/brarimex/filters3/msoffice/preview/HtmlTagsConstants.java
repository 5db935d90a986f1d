/*
 * Tag strings used by WordDocumentPreviewer when formatting is HTML: each style placeable in a
 * segment is written as the literal opening or closing tag for its style, depending on whether the
 * placeable opens or closes it.
 */
package org.brarimex.filters3.msoffice.preview;

/**
 * HTML tags for text placeholders
 * 
 */
public class HtmlTagsConstants {

    public static final String OPEN_BOLD = "<b>"; //$NON-NLS-1$
    public static final String CLOSE_BOLD = "</b>"; //$NON-NLS-1$

    public static final String OPEN_UNDERLINE = "<u>"; //$NON-NLS-1$
    public static final String CLOSE_UNDERLINE = "</u>"; //$NON-NLS-1$

    public static final String OPEN_ITALIC = "<i>"; //$NON-NLS-1$
    public static final String CLOSE_ITALIC = "</i>"; //$NON-NLS-1$

    public static final String OPEN_STRIKE_THROUGH = "<s>"; //$NON-NLS-1$
    public static final String CLOSE_STRIKE_THROUGH = "</s>"; //$NON-NLS-1$

    /**
     * For example, an opening superscript placeable writes <sup> into the cell text and its
     * closing partner writes </sup>.
     */
    public static final String OPEN_SUPERSCRIPT = "<sup>"; //$NON-NLS-1$
    public static final String CLOSE_SUPERSCRIPT = "</sup>"; //$NON-NLS-1$

    public static final String OPEN_SUBSCRIPT = "<sub>"; //$NON-NLS-1$
    public static final String CLOSE_SUBSCRIPT = "</sub>"; //$NON-NLS-1$
}
