/*
 * Reads a translated XLIFF document back into maps the MIF side applies: text paragraphs by para
 * ID, non-text objects by non-para IDs starting with V, X or N, and markers by ones starting with
 * M. Each method walks every paragraph in document order, swaps in the unmerger's copy when that
 * paragraph ID is reported updated, and gets target text from XliffUtil with the shared encoder
 * and Unicode flag. Marker text split across several paragraphs is rejoined in a second pass.
 */
package org.brarimex.filters3.framemaker.xliff.importer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker.parser.components.MIFEncoder;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFMarker;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFPara;
import org.brarimex.filters3.framemaker.util.MIFConstants;
import org.brarimex.filters3.framemaker.xliff.XliffUtil;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;

/**
 * Implementation of MIFImporter that uses Foundation XLIFF object model
 * 
 * 
 * 
 */
public class MIFXliffImporterImpl implements MIFConstants, MIFImporter {

  private XliffDocument xliffDocument;
  private MIFEncoder encoder;
  private boolean isUnicode;
  
  /**
   * Supplies replacement paragraphs for IDs it reports as updated; all three methods call it
   * without a null check.
   */
  private Unmerge _unmerger;

  public MIFXliffImporterImpl(XliffDocument xliffDocument, boolean isUnicode, Unmerge unmerger){
    this.xliffDocument = xliffDocument;
    encoder = new MIFEncoder();
    this.isUnicode = isUnicode;
    this._unmerger = unmerger;
  }

  /**
   * Builds one MIFMarker per marker unique ID. A non-para ID such as M{2|17} has every M and brace
   * removed and is split on | into type 2 and ID 17. Unsplit markers are stored at once; a marker
   * flagged mifParaSplit whose ID has a third field, such as M{2|17|1}, is only noted and rebuilt
   * later from all its parts.
   */
  @Override
public Map<String, MIFMarker> getTranslatedMarkerObjects() throws Exception {
    Map<String, MIFMarker> translatedMap = new HashMap<String, MIFMarker>();
    
    // Insertion-ordered, so split markers are rebuilt in the order first met and each ID only
    // once.
    Set<String> set = new LinkedHashSet<String>();
    
    Unmerge unmerger = getUnmerger();
    
    Iterator paragraphIterator = xliffDocument.getParagraphIterator().iterator();
    while (paragraphIterator.hasNext()) {
      XliffParagraph xliffParagraph = (XliffParagraph) paragraphIterator.next();

      if (StringUtils.isNotEmpty(xliffParagraph.getMifNonParaId())) {
        String mifNonParaId = xliffParagraph.getMifNonParaId();

        if (mifNonParaId.startsWith("M")) {
          
          String paragraphId = xliffParagraph.getId();
          // The split flag and text below come from the updated paragraph, but the ID is parsed
          // from the original one read above.
          if (unmerger.isUpdated(paragraphId))
  					xliffParagraph = unmerger.getUpdatedParagraph(paragraphId);
          
          boolean mifParaSplit = false;
          // A missing split flag counts as false, as does any value other than "true" ignoring
          // case.
          if(xliffParagraph.getMifParaSplit() != null){
          	mifParaSplit = Boolean.parseBoolean(xliffParagraph.getMifParaSplit());
          }
          
          String[] markerIds = mifNonParaId.replace("{", "").replace("}", "").replace("M", "").split("\\|");
          // A non-numeric first field or a missing second field throws, which ends the whole
          // lookup.
          int markerType = Integer.parseInt(markerIds[0]);
          String uniqueId = markerIds[1];
          
          // split markers are joined from all their parts below
          if(mifParaSplit && markerIds.length > 2){
          	set.add(uniqueId);
          }else{
          	String translatedText = XliffUtil.getSegmentText(xliffParagraph,
            xliffDocument.getTargetLocale(), encoder, isUnicode, false);
          	MIFMarker marker = new MIFMarker();
          	marker.setUniqueId(uniqueId);
          	marker.setMarkerType(markerType);
          	marker.setMarkerText(translatedText);
          	translatedMap.put(uniqueId, marker);
          }          
        }
      }
    }
    
    // Second pass: for each split ID, concatenate in document order the text of every M paragraph
    // whose second field matches it ignoring case, whether or not that paragraph is flagged split.
    // Parts 17|1 with "Foo " and 17|2 with "bar" give "Foo bar". The type comes from the last
    // match, and all-blank text adds no marker.
    if(set.size() > 0){
    	for(String uniqueId : set){
    		String translatedText = "";
    		int markerType = 0;
    		paragraphIterator = xliffDocument.getParagraphIterator().iterator();
    	    while (paragraphIterator.hasNext()) {
    	      XliffParagraph xliffParagraph = (XliffParagraph) paragraphIterator.next();

    	      if (StringUtils.isNotEmpty(xliffParagraph.getMifNonParaId())) {
    	    	  
    	    	String paragraphId = xliffParagraph.getId();
    	          if (unmerger.isUpdated(paragraphId))
    	  				xliffParagraph = unmerger.getUpdatedParagraph(paragraphId);
          
    	        String mifNonParaId = xliffParagraph.getMifNonParaId();

    	        if (mifNonParaId.startsWith("M")) {
    	          String[] markerIds = mifNonParaId.replace("{", "").replace("}", "").replace("M", "").split("\\|");
    	          if(uniqueId.equalsIgnoreCase(markerIds[1])){
    	        	  markerType = Integer.parseInt(markerIds[0]);
    	        	  translatedText += XliffUtil.getSegmentText(xliffParagraph,
    	    	            xliffDocument.getTargetLocale(), encoder, isUnicode, false);
    	          }         
    	        }
    	      }
    	    }
    	    if(StringUtils.isNotBlank(translatedText)){
    	    	MIFMarker marker = new MIFMarker();
    	    	marker.setUniqueId(uniqueId);
    	    	marker.setMarkerType(markerType);
    	    	marker.setMarkerText(translatedText);
    	    	translatedMap.put(uniqueId, marker);
    	    }    		    
    	}
    }
    return translatedMap;
  }
  /**
   * Maps each V, X or N object's ID to its translated text. The prefix letter, every brace and
   * every further copy of that letter are removed and the rest trimmed, so V{12} becomes key 12.
   * The prefix test uses the original paragraph and the text uses the updated one. All kinds share
   * one map, so a later paragraph with the same stripped ID overwrites an earlier one.
   */
  @Override
	public Map<String, String> getTranslatedNonTextObjects() throws Exception {
	    Map<String, String> translatedMap = new HashMap<String, String>();
	    
	    Unmerge unmerger = getUnmerger();
	    
	    Iterator paragraphIterator = xliffDocument.getParagraphIterator().iterator();
	    while (paragraphIterator.hasNext()) {
	      XliffParagraph xliffParagraph = (XliffParagraph) paragraphIterator.next();
	
	      if (StringUtils.isNotEmpty(xliffParagraph.getMifNonParaId())) {
	        String mifNonParaId = xliffParagraph.getMifNonParaId();
	
	        if (StringUtils.isNotEmpty(mifNonParaId)) {
	          
	          String paragraphId = xliffParagraph.getId();
	          if (unmerger.isUpdated(paragraphId))
	  				xliffParagraph = unmerger.getUpdatedParagraph(paragraphId);
	
	          if (mifNonParaId.startsWith("V")) {
	            mifNonParaId = mifNonParaId.replace("V", "").replace("{", "").replace("}", "").trim();
	
	            String translatedText = XliffUtil.getSegmentText(xliffParagraph,
	              xliffDocument.getTargetLocale(), encoder, isUnicode, false);
	
	            translatedMap.put(mifNonParaId, translatedText);
	            
	          } else if (mifNonParaId.startsWith("X")) {
	            mifNonParaId = mifNonParaId.replace("X", "").replace("{", "").replace("}", "").trim();
	
	            String translatedText = XliffUtil.getSegmentText(xliffParagraph,
	              xliffDocument.getTargetLocale(), encoder, isUnicode, false);
	
	            translatedMap.put(mifNonParaId, translatedText);
	            
	          } else if (mifNonParaId.startsWith("N")) {
	
	            mifNonParaId = mifNonParaId.replace("N", "").replace("{", "").replace("}", "").trim();
	
	            String translatedText = XliffUtil.getSegmentText(xliffParagraph,
	              xliffDocument.getTargetLocale(), encoder, isUnicode, false);
	
	            translatedMap.put(mifNonParaId, translatedText);
	          }
	        }
	      }
	    }
	    return translatedMap;
	}

  /**
   * Maps each text paragraph's MIF para ID to a MIFPara holding its translated replacement line
   * and the string start and end stored at export. Paragraphs without a para ID are skipped. The
   * para ID and positions are read from the updated paragraph when the unmerger has one.
   */
  @Override
public Map<String, MIFPara> getTranslatedParas() throws Exception {
    Map<String, MIFPara> translatedParas = new HashMap<String, MIFPara>();
    
    Unmerge unmerger = getUnmerger();

    Iterator paragraphIterator = xliffDocument.getParagraphIterator().iterator();
    while (paragraphIterator.hasNext()) {
      XliffParagraph xliffParagraph = (XliffParagraph) paragraphIterator.next();

      if (StringUtils.isNotEmpty(xliffParagraph.getMifParaId())) {
    	  
    	  String paragraphId = xliffParagraph.getId();
    	  if(unmerger.isUpdated(paragraphId))
  	        xliffParagraph = unmerger.getUpdatedParagraph(paragraphId);
        
        String mifParaId = xliffParagraph.getMifParaId();

        // Passes true as the last argument, unlike the marker and non-text lookups.
        String translatedText = XliffUtil.getSegmentText(xliffParagraph,
          xliffDocument.getTargetLocale(), encoder, isUnicode, true);

        MIFPara mifPara = new MIFPara();

        mifPara.setUniqueParaId(mifParaId);
        // Start and end must be present, numeric strings; otherwise parseInt throws and the lookup
        // fails.
        mifPara.setStringStart(Integer.parseInt(xliffParagraph.getMifParaStringStart()));
        mifPara.setStringEnd(Integer.parseInt(xliffParagraph.getMifParaStringEnd()));
        mifPara.setReplacementLine(translatedText);
        // A missing placeable start defaults to 0.
        if(xliffParagraph.getMifParaPlaceableStart() != null){
        	mifPara.setPlaceableStart(Integer.parseInt(xliffParagraph.getMifParaPlaceableStart()));
        }else{
        	mifPara.setPlaceableStart(0);
        }

        translatedParas.put(mifParaId, mifPara);
      }
    }
    return translatedParas;
  }
  
  private Unmerge getUnmerger(){
	  return _unmerger;
  }
}
