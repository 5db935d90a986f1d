/*
 * Reads translations back for MIF as three maps keyed by id: paragraphs, non-text objects as plain
 * strings, and markers.
 */
package org.brarimex.filters3.framemaker2.legacy.xliff.importer;

import java.util.Map;

import org.brarimex.filters3.framemaker.parser.mifobjects.MIFMarker;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFPara;

public interface MIFImporter {
	Map<String, MIFPara> getTranslatedParas() throws Exception;

	Map<String, String> getTranslatedNonTextObjects() throws Exception;

	Map<String, MIFMarker> getTranslatedMarkerObjects() throws Exception;
}
