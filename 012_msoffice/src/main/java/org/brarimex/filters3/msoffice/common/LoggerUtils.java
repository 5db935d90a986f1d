/*
 * Writes debug-level log lines that describe text holders as they are merged and content as it is
 * added to XLIFF.
 */
package org.brarimex.filters3.msoffice.common;

import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.slf4j.Logger;

public class LoggerUtils {

	public static void logAligningTextHolder(Logger logger, TextHolder textHolder) {
		// Typed placeables are logged by their class name rather than by their text.
		if (textHolder instanceof TypedPlaceable) {
			logger.debug(String.format("Merging placeable: %s.", textHolder.getClass().getName()));
		} else {
			logger.debug(String.format("Merging: %s.", textHolder.getText()));
		}
	}

	public static void logWritingContent(final Logger logger, final TranslatableContentBuilder.TranslatableContent translatableContent) {
		logger.debug(String.format("Adding content to xliff: %s.", translatableContent.getContent()));
	}
}
