/*
 * Supplies this module's fixed version string through getVersion.
 */
package org.brarimex.filters3.ttx;

public class Version
{
   private final static String VERSION = "6.39.0";

   public static String getVersion()
   {
      return VERSION;
   }
}
