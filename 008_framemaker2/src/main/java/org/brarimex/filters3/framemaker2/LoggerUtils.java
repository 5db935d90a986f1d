/*
 * Static helpers that pass a message to a commons-logging Log at debug, error, info or warn level,
 * after checking that the level is enabled; a null logger throws NullPointerException.
 */
package org.brarimex.filters3.framemaker2;

import org.apache.commons.logging.Log;

public class LoggerUtils {

    public static void logOnDebugLevel(Log logger, String message) {
        if (logger.isDebugEnabled()) {
            logger.debug(message);
        }
    }

    public static void logOnErrorLevel(Log logger, String message) {
        if (logger.isErrorEnabled()) {
            logger.error(message);
        }
    }

    public static void logOnInfoLevel(Log logger, String message) {
        if (logger.isInfoEnabled()) {
            logger.info(message);
        }
    }

    public static void logOnWarnLevel(Log logger, String message) {
        if (logger.isWarnEnabled()) {
            logger.warn(message);
        }
    }
}
