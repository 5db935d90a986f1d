/*
 * Pairs the text rectangles inside each frame with their paragraph content and returns each
 * frame's objects in their sorted order. For each frame it gathers the text rectangles by id,
 * hands that map to MIFTextFlowParser, then rebuilds the object list. In the rebuilt list each
 * text rectangle is taken from the map, and other graphic objects are kept as they are.
 */
package org.brarimex.filters3.framemaker2.legacy.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.brarimex.filters3.framemaker.parser.MIFTextFlowParser;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFFrame;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFGraphicObject;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFTextRect;
import org.brarimex.filters3.framemaker.util.MIFConstants;

public class MIFFrameParser implements MIFConstants{
    private MIFTextFlowParser tfParser;
    
	public MIFFrameParser(MIFTextFlowParser tfParser){
	    this.tfParser=tfParser;
	}

    public Map<String, List<MIFGraphicObject>> processTextFlowsForFrames(Map<String, MIFFrame> aFrames) throws Exception {
        Map<String,List<MIFGraphicObject>> map=new HashMap<String,List<MIFGraphicObject>>();
        // A null frame map yields an empty result, and frames whose object list is null or empty
        // get no entry at all.
        if(aFrames!=null) {
            Set<Entry<String,MIFFrame>> framObjs=aFrames.entrySet();
            
            for(Entry<String,MIFFrame> entry : framObjs) {
                String aFrameID=entry.getKey();
                MIFFrame frame=entry.getValue();
                
                List<MIFGraphicObject> graphicObjList=frame.getSortedObjects();
                if(graphicObjList!=null && graphicObjList.size()>0) {
                    //Position specific objects. Iterate through the list.
                    //Based on objects, fill in the corresponding text flows
                    Map<String, MIFTextRect> textRectsWithParas=new HashMap<String, MIFTextRect>();
                    
                    //Sorted list is returned from frame.
                    for(MIFGraphicObject graphicObj : graphicObjList){
                        if(graphicObj instanceof MIFTextRect){
                            MIFTextRect textRect=(MIFTextRect)graphicObj;
                            // Rectangles that share one id collapse to the last one put, and every
                            // occurrence of that id in the rebuilt list gets that same rectangle.
                            textRectsWithParas.put(textRect.getTextRectId(),textRect);
                        } 
                    } 
                    
                    if(textRectsWithParas.size()>0){
                        // The text-flow parser is called only when the frame has at least one text
                        // rectangle, and any exception it throws propagates out of this method.
                        tfParser.getParasForTextRectsInFrame(textRectsWithParas);
                    } 
                    
                    List<MIFGraphicObject> list=new ArrayList<MIFGraphicObject>();
                    for(MIFGraphicObject graphicObj : graphicObjList){
                        if(graphicObj instanceof MIFTextRect){
                            MIFTextRect textRect=(MIFTextRect)graphicObj;
                            if(textRectsWithParas!=null && textRectsWithParas.containsKey(textRect.getTextRectId())){
                                // A rectangle whose id is no longer in the map after the text-flow
                                // call is dropped from the list.
                                list.add(textRectsWithParas.get(textRect.getTextRectId()));
                            }
                            continue;
                        }
                        list.add(graphicObj);
                    }
                    map.put(aFrameID, list);
                    
                }
            }
        }
        return map;
    }

}
