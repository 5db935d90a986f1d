/*
 * Builds extraction support for a source and target locale, combining caller settings with a
 * system configuration that is either loaded from a properties file or passed in.
 */
package org.brarimex.filters3.extraction;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.configuration.SystemConfigurable;

public class ExtractionSupportFactory extends SystemConfigurable {

    /**
     * Constructor to auto-load default (system) configuration.
     */
    public ExtractionSupportFactory() {
	super("properties/extraction/extraction.properties");
    }

    public ExtractionSupportFactory(final Configuration systemConfig) {
	super(systemConfig);
    }

    public ExtractionSupport getExtractionSupport(final Locale sourceLocale, final Locale targetLocale,
	    Configuration userConfig) {
	Configuration config = mergeConfigs(userConfig);
	ExtractionSupportImpl result = new ExtractionSupportImpl(sourceLocale, targetLocale);
	// Reads the token-handling key here; an unknown value is logged and the default of time, date
	// and measure tokens is kept.
	result.setConfiguration(config);
	return result;
    }

}
