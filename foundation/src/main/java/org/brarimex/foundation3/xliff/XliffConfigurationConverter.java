package org.brarimex.foundation3.xliff;

import org.apache.commons.configuration.Configuration;

/**
 * Turns a filter configuration into the string stored in a TXLF file and back, so a merge runs
 * with the settings the conversion used.
 */
public interface XliffConfigurationConverter {
  /**
   * Must give back what createConfigurationString wrote for the same configuration.
   */
  Configuration createConfigurationObject(String configurationString);

  String createConfigurationString(Configuration configuration);
}
