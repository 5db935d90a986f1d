/*
 * Builds an XLIFF document from MIF content by wrapping a DefaultXliffBuilder for the whole
 * document and a fresh content builder for each paragraph. Callers call createNewParagraph, then
 * any mix of writeSegment and writePlaceable, then writeParagraph, which hands the collected
 * content and its MIF tags to the document builder. Placeable IDs come from a counter that
 * restarts at each writeParagraph, so they are unique only within one paragraph. save and
 * getDocument expose the finished result.
 */
package org.brarimex.filters3.framemaker.xliff.exporter;

import java.io.File;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker.util.MIFConstants;
import org.brarimex.filters3.framemaker.util.MIFXliffConfigurationConverter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

/**
 * Implementation of Xliff exporter that uses Foundation XLIFF object model
 * 
 * 
 * 
 */

public class MIFXliffExporterImpl implements MIFConstants, MIFExporter {

  /**
   * Created once in the constructor and holds every paragraph added so far.
   */
  private DefaultXliffBuilder xliffBuilder;
  /**
   * Collects text and placeables of the paragraph in progress; replaced by createNewParagraph and
   * read by writeParagraph.
   */
  private TranslatableContentBuilder contentBuilder;

  /**
   * Last placeable ID handed out in the current paragraph; 0 means none yet.
   */
  private int placeableCounter = 0;

  public MIFXliffExporterImpl(Locale sourceLocale, Locale targetLocale, String originalFileName,
    Configuration config) {
    xliffBuilder =
      new DefaultXliffBuilder(sourceLocale, originalFileName, MIFExporter.DATA_TYPE);
    xliffBuilder.setCanAddFormatting(false);

    xliffBuilder.addFiltersConfiguration(config, new MIFXliffConfigurationConverter());
    xliffBuilder.addFiltersVersion("3");
    // A null target locale is skipped rather than passed on.
    if (targetLocale != null) {
      xliffBuilder.setTargetLocale(targetLocale);
    }
  }

  /**
   * creates new instance of XliffTranslatableContentBuilder that is used to
   * create content of segments to be exported in Xliff document
   */
  @Override
  public void createNewParagraph() {
    contentBuilder = new XliffTranslatableContentBuilder(
      TranslatableContentBuilder.TranslatableContentType.SEGMENT);
  }

  /**
   * adds paragraph to Xliff document and places paragraph-level tags into it
   */
  @Override
  public void writeParagraph(Map<String, String> paragraphTags) {
    // Nothing is added if no paragraph was opened or the builder yields no content, but the
    // placeable counter is still reset below.
    if (contentBuilder != null) {
      TranslatableContentBuilder.TranslatableContent contents =
        contentBuilder.getTranslatableContent();
      if (contents != null) {
        XliffParagraph paragraph = xliffBuilder.addParagraph(contents);
        // Only the six known keys are copied and others are ignored. Each key is matched ignoring
        // case, but its value is fetched with the exact camel-case spelling.
        for (String key : paragraphTags.keySet()) {
          if (key.equalsIgnoreCase("mifParaId")) {
            paragraph.setMifParaId(paragraphTags.get("mifParaId"));
          } else if (key.equalsIgnoreCase("mifParaStringStart")) {
            paragraph.setMifParaStringStart(paragraphTags.get("mifParaStringStart"));
          } else if (key.equalsIgnoreCase("mifParaStringEnd")) {
            paragraph.setMifParaStringEnd(paragraphTags.get("mifParaStringEnd"));
          } else if (key.equalsIgnoreCase("mifNonParaId")) {
            paragraph.setMifNonParaId(paragraphTags.get("mifNonParaId"));
          } else if (key.equalsIgnoreCase("mifParaSplit")) {
            paragraph.setMifParaSplit(paragraphTags.get("mifParaSplit"));
          } else if (key.equalsIgnoreCase("mifParaPlaceableStart")) {
            paragraph.setMifParaPlaceableStart(paragraphTags.get("mifParaPlaceableStart"));
          }
        }

      }
    }
    // paragraph added - reset counter of unique asset IDs within the paragraph
    resetPlaceableCounter();
  }

  /**
   * adds Xliff placeables to content builder
   */
  @Override
  public void writePlaceable(String placeable, String displayText, String placeableType,
    PlaceableClosingType closingType, String equivText) {
    // Wraps the raw placeable text, types it from placeableType and gives it the next
    // paragraph-local ID: in a paragraph with two placeables they get "1" and "2", and after
    // writeParagraph the next one gets "1" again.
    XliffPlaceableContentBuilder tagBuilder = new XliffPlaceableContentBuilder();
    tagBuilder.addText(placeable);
    PlaceableTypeHolder placeableTypeHolder = PlaceableTypeHolder.createInstance(placeableType);
    TypedPlaceable xliffPlaceable = new TypedPlaceable(closingType, tagBuilder.getPlaceableContent(),
      placeableTypeHolder, String.valueOf(getPlaceableCounter()));
    if (StringUtils.isNotEmpty(displayText)) {
      xliffPlaceable.setDisplayText(displayText);
    }
    if (StringUtils.isNotEmpty(equivText)) {
      xliffPlaceable.setEquivText(equivText);
    }
    // contentBuilder is used here without a null check, so createNewParagraph must have been
    // called first.
    contentBuilder.addPlaceable(xliffPlaceable);
  }

  /**
   * adds regular segment content to content builder
   */
  @Override
  public void writeSegment(String segment) {
    // Text written before any createNewParagraph is dropped.
    if (contentBuilder != null) {
      contentBuilder.addText(segment);
    }
  }

  @Override
  public void save(File file) {
    if (xliffBuilder != null) {
      xliffBuilder.save(file);
    }
  }

  @Override
  public Object getDocument() {
    if (xliffBuilder != null) {
      return xliffBuilder.getXliffDocument();
    }
    return null;
  }

  @Override
  public Object getBuilder() {
    return xliffBuilder;
  }

  /**
   * sets number of paragraphs in the page
   */
  @Override
  public void setParagraphsPerPage(Integer paragraphsPerPage) {
    // A null count leaves the builder's paragraphs-per-page setting untouched.
    if (paragraphsPerPage != null) {
      xliffBuilder.setParagraphsPerPage(paragraphsPerPage);
    }
  }

  /**
   * increments unique ID of the placeable within the paragraph
   * 
   * @return uniqueness of the placeable
   */
  private int getPlaceableCounter() {
    // Pre-increments, so the first ID in a paragraph is 1, not 0.
    return ++placeableCounter;
  }

  /**
   * reset counter of placeables at each new paragraph
   */
  private void resetPlaceableCounter() {
    placeableCounter = 0;
  }
}
