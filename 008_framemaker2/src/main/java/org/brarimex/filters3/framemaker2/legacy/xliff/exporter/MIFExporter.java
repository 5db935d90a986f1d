/*
 * Contract for building a MIF export: a caller opens a paragraph, adds text and placeables to it,
 * closes it with its properties, then saves or fetches the built document.
 */
package org.brarimex.filters3.framemaker2.legacy.xliff.exporter;

import java.io.File;
import java.util.Map;

import org.brarimex.foundation3.placeables.PlaceableClosingType;

public interface MIFExporter {

	static final String DATA_TYPE = "mif";

	void createNewParagraph();

	void writeParagraph(Map<String, String> paraProperties);

	void writePlaceable(String placeablenType, String displayText, String originalText, PlaceableClosingType closingType, String equivText);

	void writeSegment(String text);

	void save(File file);

	Object getDocument();

	Object getBuilder();

	void setParagraphsPerPage(Integer paragraphsPerPage);
}
