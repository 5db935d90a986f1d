package org.brarimex.foundation3.txml;

/**
 * The attribute names TXML itself uses; any other attribute is a custom (user) attribute.
 */
public final class ElementNames {
    /** Attributes of the root element &lt;txml&gt; */
    public static final String[] predefinedTxmlAttributes = {"version", "locale", "targetlocale", "datatype",
            "segtype", "createdby", "targetEncoding", "propid", "usetm", "editoroptions", "qamodel", "outforreview",
            "phase-group", "tool-group", "wordcount"};

    /** Attributes of &lt;translatable&gt; */
    public static final String[] predefinedTranslatableAttributes = {"blockId", "datatype", "maxlen", "wordcount"};

    /** Attributes of &lt;segment&gt; */
    public static final String[] predefinedSegmentAttributes = {"segmentId", "wordcount", "autoprop",
            "unconfirmed", "modified", "locked", "repetition", "gtmt"};

    /**
     * Not instantiable; the class only holds the lists. A name added to a list stops counting as a
     * user attribute of that element.
     */
    private ElementNames() {
    }
}
