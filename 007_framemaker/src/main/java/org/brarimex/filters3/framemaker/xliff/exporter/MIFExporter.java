/*
 * Declares the calls that turn parsed MIF content into an XLIFF document: open a paragraph, append
 * text and placeables, close it with its paragraph tags, then save or expose the result.
 */
package org.brarimex.filters3.framemaker.xliff.exporter;

import java.io.File;
import java.util.Map;

import org.brarimex.foundation3.placeables.PlaceableClosingType;

/**
 * Xliff exporter interface
 * 
 * 
 * 
 */

public interface MIFExporter {

  public static final String DATA_TYPE = "mif";

  public void createNewParagraph();

  public void writeParagraph(Map<String, String> paragraphTags);

  public void writePlaceable(String placeable, String displayText, String placeableType, PlaceableClosingType closingType, String equivText);

  public void writeSegment(String segment);

  public void save(File file);

  public Object getDocument();

  public Object getBuilder();

  public void setParagraphsPerPage(Integer paragraphsPerPage);
}
