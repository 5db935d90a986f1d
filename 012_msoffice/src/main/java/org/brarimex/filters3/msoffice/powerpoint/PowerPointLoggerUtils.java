/*
 * Writes fixed debug messages, one per situation named by each method, such as empty portion text,
 * a paragraph not being translated, or a missing table, notes page or slide master collection.
 * Each method takes the caller's logger and looks up its message text by key through Messages. It
 * formats and logs only when debug logging is on, so otherwise no lookup or formatting happens.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IParagraph;

import org.apache.commons.logging.Log;

public class PowerPointLoggerUtils {

    /**
     * Messages logged without arguments still pass through String.format, so their text is read as
     * a format pattern.
     */
    static void logEmptyPortionText(Log logger) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(Messages.getString("PowerPointLoggerUtils.0"))); //$NON-NLS-1$
        }
    }

    /**
     * The only message with an argument is the paragraph's text, and it is read only when debug is
     * enabled.
     */
    static void logNonTranslatableParagraph(Log logger, IParagraph paragraph) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(Messages.getString("PowerPointLoggerUtils.1"), paragraph.getText())); //$NON-NLS-1$
        }
    }

    static void logNullDocumentProperties(Log logger) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(Messages.getString("PowerPointLoggerUtils.2"))); //$NON-NLS-1$
        }
    }

    static void logNullNotesMaster(Log logger) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(Messages.getString("PowerPointLoggerUtils.3"))); //$NON-NLS-1$
        }
    }

    static void logNullNotesPage(Log logger) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(Messages.getString("PowerPointLoggerUtils.4"))); //$NON-NLS-1$
        }
    }

    static void logNullRegularSlide(Log logger) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(Messages.getString("PowerPointLoggerUtils.5"))); //$NON-NLS-1$
        }
    }

    static void logNullSlideMasterLayoutsCollection(Log logger) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(Messages.getString("PowerPointLoggerUtils.6"))); //$NON-NLS-1$
        }
    }

    static void logNullSlideMastersCollection(Log logger) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(Messages.getString("PowerPointLoggerUtils.7"))); //$NON-NLS-1$
        }
    }

    static void logNullSmartArtNodesCollection(Log logger) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(Messages.getString("PowerPointLoggerUtils.8"))); //$NON-NLS-1$
        }
    }

    static void logNullTable(Log logger) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(Messages.getString("PowerPointLoggerUtils.9"))); //$NON-NLS-1$
        }
    }
}
