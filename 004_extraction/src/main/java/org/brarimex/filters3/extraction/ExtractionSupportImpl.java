package org.brarimex.filters3.extraction;

import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.configuration.Configurable;
import org.brarimex.foundation3.core.utils.Text;

public class ExtractionSupportImpl implements ExtractionSupport, Configurable {
    private static final Log logger = LogFactory.getLog(ExtractionSupportImpl.class);

    /**
     * Regex to identify (punctuation-only) strings that are not leveraged by default.
     */
    public static final Pattern LETTER_NUMBER_REGEX = Pattern.compile("\\p{L}|\\p{N}");

    private Locale sourceLocale;
    private Locale targetLocale;

    private TokenHandlingEnum extractTokens = TokenHandlingEnum.TIME_DATE_MEASURE;

    public ExtractionSupportImpl(Locale source, Locale target) {
	sourceLocale = source != null ? source : Locale.US;
	targetLocale = target != null ? target : Locale.US;
    }

    @Override
    public void setConfiguration(Configuration config) {
	// The current setting is the fallback, so a missing key keeps TIME_DATE_MEASURE.
	String tmp = config.getString(CONFIG_LEVERAGING_EXTRACT_TOKENS, extractTokens.getValue());
	try {
	    // ROOT locale keeps uppercasing stable, e.g. "time_date_measure" becomes TIME_DATE_MEASURE
	    // under any default locale.
	    extractTokens = TokenHandlingEnum.valueOf(tmp.toUpperCase(java.util.Locale.ROOT));
	} catch (IllegalArgumentException ex) {
	    // An unknown value is only logged; the previous setting stays in force.
	    logger.warn("Ignoring invalid value for " + CONFIG_LEVERAGING_EXTRACT_TOKENS + "=" + tmp);
	}
    }

    /*
     * *****************************************************************************************************************
     * TOKENS and NOT LEVERAGED STRINGS
     ******************************************************************************************************************/

    /**
     * Determines whether the supplied string should be extracted and leveraged.
     */
    @Override
    public boolean isExtractable(String string) {

	// Blank or punctuation-only strings are never extracted
	if (isBlankOrPunctuationMark(string)) {
	    return false;
	}

	// Numeric tokens are extracted depending on the configured token handling
	if (Text.isWFCNumber(string)) {
	    // Only NONE rejects numbers; TIME_DATE_MEASURE and ALL both extract them, so a number like
	    // "42" is extracted by default.
	    switch (extractTokens) {
	    case NONE:
		return false;
	    case TIME_DATE_MEASURE:
		return true;
	    case ALL:
		return true;
	    }
	}

	// Anything containing a letter or digit that is not a number is always extractable.
	return true;
    }

    @Override
    public boolean isBlankOrPunctuationMark(String string) {

	// Ignore strings that are blank or that don't contain any alphanumeric characters
	if (StringUtils.isBlank(string)) {
	    return true;
	} else if (!LETTER_NUMBER_REGEX.matcher(string).find()) {
	    return true;
	}
	return false;
    }
}
