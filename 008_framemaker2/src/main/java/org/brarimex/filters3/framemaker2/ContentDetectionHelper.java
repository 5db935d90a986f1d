/*
 * Accepts a file only if it is non-null, exists and declares a MIF version in the supported list;
 * a parse failure is logged at info level and also yields false.
 */
package org.brarimex.filters3.framemaker2;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentDetectionHelper {
  private static final Log LOGGER = LogFactory.getLog(ContentDetectionHelper.class);

  public static boolean mifFilterSupports(final File file) {
    try {
      if ((file != null) && file.exists()) {
        String version = MifFileVersionHelper.getFileVersion(file);
        return Constants.SUPPORTED_VERSIONS.contains(version);
      }
    } catch (MifParseException e) {
      LoggerUtils.logOnInfoLevel(LOGGER, e.getMessage());
    }

    return false;
  }

}
