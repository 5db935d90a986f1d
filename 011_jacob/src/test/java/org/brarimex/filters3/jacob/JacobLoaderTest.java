/*
 * Checks that LoadLib, run on a Linux host, reports LIN_OS, leaves the library path property
 * unset, and marks no library as loaded.
 */
package org.brarimex.filters3.jacob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class JacobLoaderTest {

  @Test
  void loadLibOnLinuxDetectsLinuxAndRegistersNoLibrary() {
    // Cleared first, so the null asserted below shows that LoadLib did not set it.
    System.clearProperty(JacobLoader.JACOB_DLL_PATH_PROPERTY);

    JacobLoader.LoadLib();

    assertEquals(JacobLoader.OsName.LIN_OS, JacobLoader.getOsName());
    assertNull(System.getProperty(JacobLoader.JACOB_DLL_PATH_PROPERTY));
    assertFalse(JacobLoader.LIBRARY_LOADED);
  }
}
