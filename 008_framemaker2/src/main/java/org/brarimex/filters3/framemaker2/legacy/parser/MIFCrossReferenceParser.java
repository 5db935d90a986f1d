/*
 * Extracts FrameMaker cross-reference definitions for translation in the same way as the
 * auto-number parser. parse keeps the translatable definitions from the scanner's map. export
 * writes each one as a paragraph of text segments and standalone placeables, split around
 * MIF_XREF_PLACEABLE_PATTERN matches and tagged with its key. parse must run before export.
 */
package org.brarimex.filters3.framemaker2.legacy.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker.parser.components.MIFFileScanner;
import org.brarimex.filters3.framemaker2.legacy.xliff.exporter.MIFExporter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.PlaceableClosingType;

public class MIFCrossReferenceParser extends AbstractMIFParser {
	private Map<String,String> uniqueXrefs= new HashMap<String, String>();

	public MIFCrossReferenceParser(MIFFileScanner mifFileScanner, Configuration config, Locale sourceLocale, MIFExporter mifExporter) {
		super(mifFileScanner, config, sourceLocale, mifExporter);
	}	

	public void parse(){
		Map<String, String> translatableMap = this.mifFileScanner.getXrefDefMap();
		for (Map.Entry<String, String> entry : translatableMap.entrySet()) {
			String xrefDef = entry.getValue();
			if(isTranslatable(xrefDef)) {
				// Definitions are de-duplicated by their text. When two keys share one definition,
				// only the key met first in the scanner map's iteration is kept, so that
				// definition is exported as a single paragraph.
				if(!uniqueXrefs.containsValue(xrefDef)){
					uniqueXrefs.put(entry.getKey().toString(), xrefDef);
				}
			}
		}
	}

	@Override
	protected void processSegment(String SegmentText) {
		SegmentText = this.encoder.decode(SegmentText, this.sourceLocale.getCode());
		this.mifExporter.writeSegment(SegmentText);
	}

  @Override
  protected void processPlaceable(String placeableText) {
    // Placeables get an empty display label here, unlike auto-number placeables.
    this.mifExporter.writePlaceable(placeableText, "", "x-unknown", PlaceableClosingType.STANDALONE, "");
  }	

	@Override
	public void export() {
		for (Map.Entry<String, String> entry : uniqueXrefs.entrySet()) {
		  String xrefDefs = entry.getValue();
		  Matcher m = MIF_XREF_PLACEABLE_PATTERN.matcher(xrefDefs);
      String placeable = null;
      this.mifExporter.createNewParagraph();
      int start;
      int end_index = 0;
      int count = 0;
      while (m.find()) {
        count++;
        placeable = m.group();
        // Example: in a 20-character definition with matches at [4,10) and [14,20), the writes are
        // segment [0,4), placeable, segment [10,14), placeable; end_index ends at 20, so no tail
        // segment follows.
        start = xrefDefs.indexOf(placeable, end_index);
        // Write the text
        if (end_index < start) {
          String text = xrefDefs.substring(end_index, start);
          processSegment(text);
        }        
        end_index = start + placeable.length();
        processPlaceable(placeable);
      }
      // Write the text
      if (end_index < xrefDefs.length() && count != 0) {
        String text = xrefDefs.substring(end_index);
        processSegment(text);
      }
      if (count == 0) {
        processSegment(xrefDefs);
      }
      
      Map<String,String> attributesList=new HashMap<String, String>();
      // The attribute carries the kept key in X{...} form.
      attributesList.put( "mifNonParaId", "X{" + entry.getKey() + "}");//make placeable or attribute
      this.mifExporter.writeParagraph(attributesList);
		}
	}
	
    @Override
    protected boolean isTranslatable(String str) {
        if (StringUtils.isEmpty(str))
            return false;
        str = this.encoder.decode(str, this.sourceLocale.getCode());
        boolean translatable = false;
        Matcher m = MIF_XREF_PLACEABLE_PATTERN.matcher(str);
        int count = 0;
        String newStr = str;
        String placeable = null;
        while (m.find()) {
            count++;
            placeable = m.group();
            newStr = newStr.replace(placeable, "");
        }
        // A definition with no match is judged as a whole; otherwise the text left after stripping
        // all matches must be non-blank and extractable.
        if (count == 0) {
            if (this.extractionSupport.isExtractable(str))
              translatable = true;
        } else {
            if (StringUtils.isNotEmpty(newStr.trim())) {
              if (this.extractionSupport.isExtractable(newStr)) {
                translatable = true;
              }
            }
        }
        return translatable;
    }	
}
