/*
 * Exposes a fixed version string through one static getter.
 */
package org.brarimex.filters3.filtermanager;

/**
 * Utility version class.
 */
public class Version {
  private static final String VERSION = "6.39.0";

  public static String getVersion() {
    return VERSION;
  }
}
