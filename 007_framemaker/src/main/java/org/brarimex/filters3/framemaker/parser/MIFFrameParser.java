/*
 * Rebuilds each frame's graphic object list so that its text rects are the ones the text flow
 * parser has matched with paragraphs. For each frame with a non-empty sorted object list, it
 * collects the text rects by ID, passes that map to tfParser.getParasForTextRectsInFrame, and then
 * rebuilds the list in the original order. Frames whose list is null or empty are left out of the
 * result.
 */
package org.brarimex.filters3.framemaker.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.filters3.framemaker.parser.mifobjects.MIFFrame;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFGraphicObject;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFTextRect;
import org.brarimex.filters3.framemaker.util.MIFConstants;

/**
 * Parses the Frames in the Mif file
 * 
 *
 */
public class MIFFrameParser implements MIFConstants {
    
    private MIFTextFlowParser tfParser;
    
    /**
     * Parametrized constructor to instantiate textflow parser
     * @param tfParser, instance of MIFTextFlowParser
     */
    public MIFFrameParser(MIFTextFlowParser tfParser) {
    	this.tfParser = tfParser;
    }
    
	public Map<String, List<MIFGraphicObject>> processTextFlowsForFrames(
			Map<String, MIFFrame> aFrames) throws Exception {
		
		List<MIFGraphicObject> graphicObjList;
		Map<String, List<MIFGraphicObject>> objects = new HashMap<String, List<MIFGraphicObject>>();
		
		if (aFrames != null) {
			for (Map.Entry<String, MIFFrame> entry : aFrames.entrySet()) {
				String aFrameID = entry.getKey();
				MIFFrame frame  = entry.getValue();
					
				graphicObjList = frame.getSortedObjects();
				if (graphicObjList != null && graphicObjList.size() > 0) {
					// Keyed by text rect ID, so if two rects share an ID the later one wins, and
					// both list slots below receive that same object.
					Map<String, MIFTextRect> textRectsWithParas = new HashMap<>();
			        for (MIFGraphicObject  graphicObj : graphicObjList) {
			        	if (graphicObj instanceof MIFTextRect) {
			        	    MIFTextRect textRect = (MIFTextRect) graphicObj;
							textRectsWithParas.put(textRect.getTextRectId(),
									textRect);
						}
					}
					if (textRectsWithParas.size() > 0) {
						// The list below takes each text rect from this map after the call, so a
						// rect whose ID is no longer a key is dropped from the frame's list.
						tfParser.getParasForTextRectsInFrame(textRectsWithParas);
					}
					List<MIFGraphicObject> list = new ArrayList<MIFGraphicObject>();
					for (MIFGraphicObject graphicObj : graphicObjList) {
						if (graphicObj instanceof MIFTextRect) {
							MIFTextRect textRect = (MIFTextRect) graphicObj;
							if (textRectsWithParas != null
									&& textRectsWithParas
											.containsKey(textRect
													.getTextRectId())) {
								list.add(textRectsWithParas.get(textRect.getTextRectId()));
							}
						} else {
							// Non-text-rect objects keep their place in the sorted order.
							list.add(graphicObj);
						}
					}
					objects.put(aFrameID, list);
				}
			}
		}
		
		// Empty map when aFrames is null.
		return objects;
	}

}
