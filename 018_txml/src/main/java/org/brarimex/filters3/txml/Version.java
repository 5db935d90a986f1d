package org.brarimex.filters3.txml;

/**
 * Contains the version number of the TXML Filter.
 */
public class Version {
  /**
   * Returned as is by getVersion.
   */
  private static final String VERSION = "6.39.0";

  public static String getVersion() {
    return VERSION;
  }
}
