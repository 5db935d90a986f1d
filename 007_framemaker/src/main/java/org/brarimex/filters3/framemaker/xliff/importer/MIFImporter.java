/*
 * Declares lookups that return translated paragraphs, non-text objects and markers from XLIFF,
 * each map keyed by its MIF ID.
 */
package org.brarimex.filters3.framemaker.xliff.importer;

import java.util.Map;

import org.brarimex.filters3.framemaker.parser.mifobjects.MIFMarker;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFPara;

public interface MIFImporter {

  public Map<String, MIFPara> getTranslatedParas() throws Exception;

  Map<String, String> getTranslatedNonTextObjects() throws Exception;

  Map<String, MIFMarker> getTranslatedMarkerObjects() throws Exception;

}
