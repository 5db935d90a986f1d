/*
 * Translates between lowercase field-type names and the slides library's FieldType values, in both
 * directions. getFieldType turns a name into a type, and getFieldTypeAsString turns a type back
 * into a name. Both use the same seventeen string constants, so for those seventeen a name
 * survives a round trip unchanged. Names or types outside that set are passed on to the library
 * rather than rejected: an unknown name builds a new FieldType, and an unknown type is reported by
 * its internal string.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.FieldType;
import com.aspose.slides.IFieldType;

public class PowerPointFieldUtils {
    /**
     * Each constant is used by both methods, so editing one renames that field type in both
     * directions at once.
     */
    private static final String DATE_AND_TIME = "datetime";
    private static final String DATE_AND_TIME_1 = "datetime1";
    private static final String DATE_AND_TIME_2 = "datetime2";
    private static final String DATE_AND_TIME_3 = "datetime3";
    private static final String DATE_AND_TIME_4 = "datetime4";
    private static final String DATE_AND_TIME_5 = "datetime5";
    private static final String DATE_AND_TIME_6 = "datetime6";
    private static final String DATE_AND_TIME_7 = "datetime7";
    private static final String DATE_AND_TIME_8 = "datetime8";
    private static final String DATE_AND_TIME_9 = "datetime9";
    private static final String DATE_AND_TIME_10 = "datetime10";
    private static final String DATE_AND_TIME_11 = "datetime11";
    private static final String DATE_AND_TIME_12 = "datetime12";
    private static final String DATE_AND_TIME_13 = "datetime13";
    private static final String SLIDE_NUMBER = "slidenumber";
    private static final String FOOTER = "footer";
    private static final String HEADER = "header";

    /**
     * The switch is exact and case-sensitive, so "DateTime" or " datetime" miss every case and
     * reach the default branch. A null name throws NullPointerException, as switching on a null
     * String does. For example, "datetime7" returns FieldType.getDateTime7(), while "custom"
     * returns new FieldType("custom").
     */
    static IFieldType getFieldType(String fieldTypeString) {
        switch (fieldTypeString) {
        case DATE_AND_TIME:
            return FieldType.getDateTime();
        case DATE_AND_TIME_1:
            return FieldType.getDateTime1();
        case DATE_AND_TIME_2:
            return FieldType.getDateTime2();
        case DATE_AND_TIME_3:
            return FieldType.getDateTime3();
        case DATE_AND_TIME_4:
            return FieldType.getDateTime4();
        case DATE_AND_TIME_5:
            return FieldType.getDateTime5();
        case DATE_AND_TIME_6:
            return FieldType.getDateTime6();
        case DATE_AND_TIME_7:
            return FieldType.getDateTime7();
        case DATE_AND_TIME_8:
            return FieldType.getDateTime8();
        case DATE_AND_TIME_9:
            return FieldType.getDateTime9();
        case DATE_AND_TIME_10:
            return FieldType.getDateTime10();
        case DATE_AND_TIME_11:
            return FieldType.getDateTime11();
        case DATE_AND_TIME_12:
            return FieldType.getDateTime12();
        case DATE_AND_TIME_13:
            return FieldType.getDateTime13();
        case SLIDE_NUMBER:
            return FieldType.getSlideNumber();
        case FOOTER:
            return FieldType.getFooter();
        case HEADER:
            return FieldType.getHeader();
        default:
            // Any name outside the seventeen known ones goes to the FieldType constructor, so
            // every non-null name yields a type.
            return new FieldType(fieldTypeString);
        }
    }

    /**
     * Each known type is tested with the library's op_Equality in a fixed order, and the first
     * match decides the name.
     */
    static String getFieldTypeAsString(FieldType fieldType) {
        if (FieldType.op_Equality(fieldType, FieldType.getDateTime())) {
            return DATE_AND_TIME;
        } else if (FieldType.op_Equality(fieldType, FieldType.getDateTime1())) {
            return DATE_AND_TIME_1;
        } else if (FieldType.op_Equality(fieldType, FieldType.getDateTime2())) {
            return DATE_AND_TIME_2;
        } else if (FieldType.op_Equality(fieldType, FieldType.getDateTime3())) {
            return DATE_AND_TIME_3;
        } else if (FieldType.op_Equality(fieldType, FieldType.getDateTime4())) {
            return DATE_AND_TIME_4;
        } else if (FieldType.op_Equality(fieldType, FieldType.getDateTime5())) {
            return DATE_AND_TIME_5;
        } else if (FieldType.op_Equality(fieldType, FieldType.getDateTime6())) {
            return DATE_AND_TIME_6;
        } else if (FieldType.op_Equality(fieldType, FieldType.getDateTime7())) {
            return DATE_AND_TIME_7;
        } else if (FieldType.op_Equality(fieldType, FieldType.getDateTime8())) {
            return DATE_AND_TIME_8;
        } else if (FieldType.op_Equality(fieldType, FieldType.getDateTime9())) {
            return DATE_AND_TIME_9;
        } else if (FieldType.op_Equality(fieldType, FieldType.getDateTime10())) {
            return DATE_AND_TIME_10;
        } else if (FieldType.op_Equality(fieldType, FieldType.getDateTime11())) {
            return DATE_AND_TIME_11;
        } else if (FieldType.op_Equality(fieldType, FieldType.getDateTime12())) {
            return DATE_AND_TIME_12;
        } else if (FieldType.op_Equality(fieldType, FieldType.getDateTime13())) {
            return DATE_AND_TIME_13;
        } else if (FieldType.op_Equality(fieldType, FieldType.getSlideNumber())) {
            return SLIDE_NUMBER;
        } else if (FieldType.op_Equality(fieldType, FieldType.getFooter())) {
            return FOOTER;
        } else if (FieldType.op_Equality(fieldType, FieldType.getHeader())) {
            return HEADER;
        } else {
            // Reached only for a type equal to none of the seventeen named ones, such as one built
            // by the default branch of getFieldType.
            return fieldType.getInternalString();
        }
    }
}
