// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

/** The kind of a field (a:fld type attribute), e.g. "datetime1" or "slidenum". */
public class FieldType implements IFieldType {
    private final String internalString;

    public FieldType(String internalString) {
        this.internalString = internalString;
    }

    @Override
    public String getInternalString() {
        return internalString;
    }

    public static boolean op_Equality(FieldType a, FieldType b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.internalString == null ? b.internalString == null : a.internalString.equals(b.internalString);
    }

    public static FieldType getDateTime() {
        return new FieldType("datetime");
    }

    public static FieldType getDateTime1() {
        return new FieldType("datetime1");
    }

    public static FieldType getDateTime2() {
        return new FieldType("datetime2");
    }

    public static FieldType getDateTime3() {
        return new FieldType("datetime3");
    }

    public static FieldType getDateTime4() {
        return new FieldType("datetime4");
    }

    public static FieldType getDateTime5() {
        return new FieldType("datetime5");
    }

    public static FieldType getDateTime6() {
        return new FieldType("datetime6");
    }

    public static FieldType getDateTime7() {
        return new FieldType("datetime7");
    }

    public static FieldType getDateTime8() {
        return new FieldType("datetime8");
    }

    public static FieldType getDateTime9() {
        return new FieldType("datetime9");
    }

    public static FieldType getDateTime10() {
        return new FieldType("datetime10");
    }

    public static FieldType getDateTime11() {
        return new FieldType("datetime11");
    }

    public static FieldType getDateTime12() {
        return new FieldType("datetime12");
    }

    public static FieldType getDateTime13() {
        return new FieldType("datetime13");
    }

    public static FieldType getSlideNumber() {
        return new FieldType("slidenum");
    }

    public static FieldType getFooter() {
        return new FieldType("footer");
    }

    public static FieldType getHeader() {
        return new FieldType("header");
    }
}
