package org.brarimex.filters3.framemaker.util;

import java.util.regex.Pattern;

/**
 * Constants shared by the MIF parsers, exporter and importer.
 */
public interface MIFConstants {

    /** Line separator written between MIF lines and used to split collected tag runs. */
    String NL = "\n";

    /** A tag or building block inside text, such as "<Default Para Font\>" or "<$paratext>". */
    Pattern MIF_PLACEABLE_PATTERN = Pattern.compile("<[^<>]*>");

    /** Building blocks of a cross-reference format, such as "<$pagenum>". */
    Pattern MIF_XREF_PLACEABLE_PATTERN = Pattern.compile("<[^<>]*>");

    /**
     * Parts of an autonumber format that are not text: the series label at the start ("H:"),
     * building blocks ("<n+\>"), tabs ("\t", also written "\\t" or as a tab) and the bullet ("\b").
     */
    Pattern MIF_AUTONUMBER_PATTERN = Pattern.compile("^[A-Za-z]:|<[^<>]*>|\\\\\\\\t|\\\\t|\\t|\\\\b");

    /** Building blocks and the level (":") and entry (";") separators of an index marker. */
    Pattern MIF_INDEX_MARKER_PLACEABLE_PATTERN = Pattern.compile("<[^<>]*>|;|:");

    /** Opening or empty inline elements of a trans-unit's source or target, one per placeholder. */
    Pattern MIF_UT_TAGS_PATTERN = Pattern.compile("<(ph|x|bpt|ept|it|bx|ex|g|ut)\\b[^>]*>");
}
