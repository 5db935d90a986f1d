package org.brarimex.openxml3.presentation;

/** Paragraph alignments, with their DrawingML values (a:pPr algn). */
public enum ParagraphAligmentEnum {
    /**
     * The value must be a DrawingML algn token, because it goes through STTextAlignType.forString.
     */
    RIGHT("r");

    private final String value;

    ParagraphAligmentEnum(String value) {
        this.value = value;
    }

    String value() {
        return value;
    }
}
