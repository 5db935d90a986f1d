/*
 * Works out the host operating system from the os.name and os.arch system properties and stores it
 * in shared static state. On Windows it also copies a bundled library from the classpath into a
 * temp folder and publishes that file's path in the jacob.dll.path system property. getOsName
 * reports NO_OS until LoadLib has run, and a flag makes later calls return at once after a
 * successful Windows copy.
 */
package org.brarimex.filters3.jacob;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JacobLoader {
  private static final Logger _logger = LoggerFactory.getLogger(JacobLoader.class);

  static final String REGEX_WIN = "(?i).*windows.*";
  static final String REGEX_MAC = "(?i).*mac.*";
  static final String REGEX_LIN = "(?i).*linux.*";

  static final String WIN_86_OS_ARCH = "x86";

  static final String WIN_64_LIB_RESOURCE_PATH = "jacob-1.19-x64.dll";
  static final String WIN_86_LIB_RESOURCE_PATH = "jacob-1.19-x86.dll";
  static final String MAC_LIB_RESOURCE_PATH = "hardwarecodemac.dylib";
  static final String LIN_LIB_RESOURCE_PATH = "hardwarecodelin.so";

  static final String WIN_LIB_EXT = ".dll";
  static final String MAC_LIB_EXT = ".dylib";
  static final String LIN_LIB_EXT = ".so";

  static final String JACOB_DLL_PATH_PROPERTY = "jacob.dll.path";

  /**
   * Set only after the Windows library path is published, so non-Windows hosts and failed copies
   * leave it false and LoadLib repeats its detection on every call.
   */
  static boolean LIBRARY_LOADED = false;

  /**
   * Stays NO_OS until LoadLib runs, and also stays NO_OS when os.name matches none of the three
   * patterns.
   */
  static OsName OS_NAME = OsName.NO_OS;

  static final String OS_NAME_SYSTEM_PROPERTY = "os.name";
  static final String OS_ARCH_SYSTEM_PROPERTY = "os.arch";

  public static enum OsName {
    NO_OS, WIN_OS, MAC_OS, LIN_OS
  }

  public static OsName getOsName() {
    return OS_NAME;
  }

  public static void LoadLib() {
    if (LIBRARY_LOADED) {
      return;
    }
    String osName = System.getProperty(OS_NAME_SYSTEM_PROPERTY);
    String osArch = System.getProperty(OS_ARCH_SYSTEM_PROPERTY);

    if (_logger.isDebugEnabled()) {
      _logger.debug(String.format("%s=%s; %s=%s", OS_NAME_SYSTEM_PROPERTY, osName,
          OS_ARCH_SYSTEM_PROPERTY, osArch));
    }

    String dllName = null;

    // Each pattern is a case-insensitive substring match, so "Windows 10" matches REGEX_WIN, and
    // the if-chain below lets Windows win over Mac, then Linux.
    Boolean isWin = osName.matches(REGEX_WIN);
    Boolean isMac = osName.matches(REGEX_MAC);
    Boolean isLin = osName.matches(REGEX_LIN);

    if (isWin) {
      // Only an os.arch of exactly "x86" picks the 32-bit library; any other value, such as
      // "amd64", gets the 64-bit one.
      dllName = osArch.equals(WIN_86_OS_ARCH) ? WIN_86_LIB_RESOURCE_PATH
          : WIN_64_LIB_RESOURCE_PATH;

      OS_NAME = OsName.WIN_OS;
    } else if (isMac) {
      dllName = MAC_LIB_RESOURCE_PATH;

      OS_NAME = OsName.MAC_OS;
    } else if (isLin) {
      dllName = LIN_LIB_RESOURCE_PATH;

      OS_NAME = OsName.LIN_OS;
    }

    // Only the Windows library is extracted and registered
    if (!isWin) {
      return;
    }
    File basedir = new File(System.getProperty("java.io.tmpdir") + "/" + "jacobdll");
    File dll = new File(basedir, dllName);
    // A file already there from an earlier run is reused without copying again.
    if (!dll.exists()) {
      try {
        basedir.mkdirs();
        InputStream inputStream = JacobLoader.class.getResource("/jni/" + dllName).openStream();
        FileOutputStream outputStream = new FileOutputStream(dll);
        try {
          IOUtils.copy(inputStream, outputStream);
        } finally {
          outputStream.close();
          inputStream.close();
        }
      } catch (IOException e) {
        // On failure the partly written file is deleted and the property is not set, so a later
        // call will retry the copy.
        _logger.error(null, e);
        dll.delete();
        return;
      }
    }
    dll.deleteOnExit();
    System.setProperty(JACOB_DLL_PATH_PROPERTY, dll.getPath());
    LIBRARY_LOADED = true;
  }
}
