package org.brarimex.filters3.extraction;

/**
 * Various settings for handling tokenized text. These parameters describe what outbounds are extracted and leveraged.
 */
public enum TokenHandlingEnum {

    /**
     * All tokens are leveraged.
     */
    ALL("all"),

    /**
     * Time, date and measure tokens are extracted. This is the default.
     */
    TIME_DATE_MEASURE("time_date_measure"),

    /**
     * No tokens are leveraged.
     */
    NONE("none");

    /**
     * Lower-case form read from and written to configuration; differs from the constant name.
     */
    private String value;

    private TokenHandlingEnum(String value) {
	this.value = value;
    }

    public String getValue() {
	return value;
    }
}
