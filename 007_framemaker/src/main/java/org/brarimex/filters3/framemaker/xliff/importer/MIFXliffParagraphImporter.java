/*
 * Converts one XLIFF paragraph at a time into the same kinds of maps the document importer builds,
 * using a fixed target locale, encoder and Unicode flag. Each method returns a fresh map with at
 * most one entry, and no unmerger is consulted, so the caller passes the paragraph to use.
 * getTranslatedPara expects a paragraph with a MIF para ID, while the other two expect a non-para
 * ID.
 */
package org.brarimex.filters3.framemaker.xliff.importer;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker.parser.components.MIFEncoder;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFMarker;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFPara;
import org.brarimex.filters3.framemaker.util.MIFConstants;
import org.brarimex.filters3.framemaker.xliff.XliffUtil;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

/**
 * Imports translations of single XLIFF paragraphs using Foundation XLIFF object model
 * 
 * 
 * 
 */
public class MIFXliffParagraphImporter implements MIFConstants {

  private Locale targetLocale;
  private MIFEncoder encoder;
  private boolean isUnicode;
  
  public MIFXliffParagraphImporter(Locale targetLocale, boolean isUnicode){
	  this.targetLocale = targetLocale;
	  encoder = new MIFEncoder();
	  this.isUnicode = isUnicode;
  }
  
  /**
   * Builds a MIFPara from the para ID, the translated text and the stored string start and end.
   * Start and end must be numeric strings or parseInt throws; a missing placeable start becomes 0.
   */
  public Map<String, MIFPara> getTranslatedPara(XliffParagraph xliffParagraph) throws Exception{
	  Map<String, MIFPara> map = new HashMap<String, MIFPara>();
	  
	  String mifParaId = xliffParagraph.getMifParaId();

      String translatedText = XliffUtil.getSegmentText(xliffParagraph,
    		  targetLocale, encoder, isUnicode, true);

      MIFPara mifPara = new MIFPara();

      mifPara.setUniqueParaId(mifParaId);
      mifPara.setStringStart(Integer.parseInt(xliffParagraph.getMifParaStringStart()));
      mifPara.setStringEnd(Integer.parseInt(xliffParagraph.getMifParaStringEnd()));
      mifPara.setReplacementLine(translatedText);
      if(xliffParagraph.getMifParaPlaceableStart() != null){
      	mifPara.setPlaceableStart(Integer.parseInt(xliffParagraph.getMifParaPlaceableStart()));
      }else{
      	mifPara.setPlaceableStart(0);
      }

      map.put(mifParaId, mifPara);
      
      return map;
  }
  
  /**
   * Strips the V, X or N prefix, every brace and every other copy of that letter, then trims, so
   * X{5} maps key 5 to the translated text. Any other prefix gives an empty map. The non-para ID
   * must be non-null, since startsWith is called on it directly.
   */
  public Map<String, String> getTranslatedNonTextObject(XliffParagraph xliffParagraph) throws Exception {
	    Map<String, String> map = new HashMap<String, String>();
	       
        String mifNonParaId = xliffParagraph.getMifNonParaId();
        
        if (mifNonParaId.startsWith("V")) {
        	
          mifNonParaId = mifNonParaId.replace("V", "").replace("{", "").replace("}", "").trim();

          String translatedText = XliffUtil.getSegmentText(xliffParagraph,
              targetLocale, encoder, isUnicode, false);

          map.put(mifNonParaId, translatedText);
          
        } else if (mifNonParaId.startsWith("X")) {
        	
          mifNonParaId = mifNonParaId.replace("X", "").replace("{", "").replace("}", "").trim();

          String translatedText = XliffUtil.getSegmentText(xliffParagraph,
        		  targetLocale, encoder, isUnicode, false);

          map.put(mifNonParaId, translatedText);
          
        } else if (mifNonParaId.startsWith("N")) {

          mifNonParaId = mifNonParaId.replace("N", "").replace("{", "").replace("}", "").trim();

          String translatedText = XliffUtil.getSegmentText(xliffParagraph,
        		  targetLocale, encoder, isUnicode, false);

          map.put(mifNonParaId, translatedText);
        }   
      
	    return map;
	}
	
  /**
   * Returns the paragraph's marker keyed by its unique ID, parsed as in the document importer:
   * M{2|17} gives type 2 and ID 17. With only this paragraph in view, a split part such as
   * M{2|17|1} flagged mifParaSplit yields a marker holding just this part's text, and only when
   * that text is not blank.
   */
  public Map<String, MIFMarker> getTranslatedMarkerObject(XliffParagraph xliffParagraph) throws Exception {
	  
	  	Map<String, MIFMarker> map = new HashMap<String, MIFMarker>();
	  
	  	Set<String> set = new LinkedHashSet<String>();
	    
	    if (StringUtils.isNotEmpty(xliffParagraph.getMifNonParaId())) {
	        String mifNonParaId = xliffParagraph.getMifNonParaId();

	        if (mifNonParaId.startsWith("M")) {
	        	
	          boolean mifParaSplit = false;
	          // A null split flag counts as false.
	          if(xliffParagraph.getMifParaSplit() != null){
	          	mifParaSplit = Boolean.parseBoolean(xliffParagraph.getMifParaSplit());
	          }
	          
	          String[] markerIds = mifNonParaId.replace("{", "").replace("}", "").replace("M", "").split("\\|");
	          // A non-numeric type or a missing second field throws out of the method.
	          int markerType = Integer.parseInt(markerIds[0]);
	          String uniqueId = markerIds[1];
	          
	          if(mifParaSplit && markerIds.length > 2){
	          	set.add(uniqueId);
	          }else{
	          	String translatedText = XliffUtil.getSegmentText(xliffParagraph,
 				targetLocale, encoder, isUnicode, false);
		          
	          	MIFMarker marker = new MIFMarker();
	          	marker.setUniqueId(uniqueId);
	          	marker.setMarkerType(markerType);
	          	marker.setMarkerText(translatedText);
	          	map.put(uniqueId, marker);
	          }          
	        }
	      }
	    // The set holds at most the one ID parsed above, so this loop runs at most once and
	    // re-reads the same paragraph.
	    if(set.size() > 0){
	    	for(String uniqueId : set){
	    		String translatedText = "";
	    		int markerType = 0;
	    			    	  
	    	  if (StringUtils.isNotEmpty(xliffParagraph.getMifNonParaId())) {
	       	        String mifNonParaId = xliffParagraph.getMifNonParaId();

	       	        if (mifNonParaId.startsWith("M")) {
	       	          String[] markerIds = mifNonParaId.replace("{", "").replace("}", "").replace("M", "").split("\\|");
	       	          if(uniqueId.equalsIgnoreCase(markerIds[1])){
	       	        	  markerType = Integer.parseInt(markerIds[0]);
	       	        	  translatedText += XliffUtil.getSegmentText(xliffParagraph,
	       	        			targetLocale, encoder, isUnicode, false);
	       	          }         
	       	        }       	        
	       	      }
	    	    if(StringUtils.isNotBlank(translatedText)){
	    	    	MIFMarker marker = new MIFMarker();
	    	    	marker.setUniqueId(uniqueId);
	    	    	marker.setMarkerType(markerType);
	    	    	marker.setMarkerText(translatedText);
	    	    	map.put(uniqueId, marker);
	    	    }    		    
	    	}
	    }
	  
	  return map;
  }
}
