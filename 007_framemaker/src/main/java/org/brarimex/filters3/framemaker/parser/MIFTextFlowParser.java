/*
 * Turns the paragraphs of FrameMaker MIF text flows into exporter paragraphs made of translatable
 * segments and non-translatable placeables. The constructor asks the MIFFileScanner once for
 * variables, cross-references, conditional and text-inset paragraph sets, table paragraphs and
 * footnote paragraphs, and later calls read these cached collections. Each paragraph first goes
 * through processStringTags, which merges runs of String and Char tags and records any leading
 * placeable. Then parse or exportTranslatableUnit walks the merged lines, sending String tags to
 * processSegment and the markup between them to processPlaceable, and finally writes the
 * paragraph's attributes. parseAndExtractTextFlow handles one text rect at a time and places
 * anchored tables, frames and footnotes before or after each paragraph, while the inTextInset and
 * copyLine fields carry state from one call to the next.
 */
package org.brarimex.filters3.framemaker.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Matcher;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker.parser.components.MIFFileScanner;
import org.brarimex.filters3.framemaker.parser.components.MIFPlaceableProcessor;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFAnchorObject;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFGraphicObject;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFMarker;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFPara;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFTextLine;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFTextRect;
import org.brarimex.filters3.framemaker.util.MIFUtil;
import org.brarimex.filters3.framemaker.xliff.exporter.MIFExporter;
import org.brarimex.foundation.locale.Locale;

/**
 * Uses the base parser's extractionSupport, encoder, mifExporter and placeable pattern; output is
 * written while parsing rather than in export().
 */
public class MIFTextFlowParser extends AbstractMIFParser {

    /**
     * Variable and cross-reference tables from the scanner, handed to the placeable processor
     * whenever a placeable is exported.
     */
    private Map<String, String>   variablesMap;
    private Map<String, String>   xrefsMap;
    /**
     * Paragraph sets and lists collected once in the constructor. The conditional and text-inset
     * sets are passed back to the scanner to shape the paragraph lists it returns, and tableParas
     * and fNoteParas are searched when anchored tables or footnotes are reached.
     */
    private Set<MIFPara>          conditionalTextFlowParas;
    private Set<MIFPara>          textInsetTextflowParas;
    private Set<MIFPara>          conditionalTableParas;
    private Set<MIFPara>          textInsetTableParas;
    private List<MIFPara>         tableParas;
    private Map<String, List<MIFPara>>   fNoteParas;
    private MIFPlaceableProcessor mifPlaceableProcessor;
    /**
     * Unique ids of paragraphs already exported by parseAndExtractTextFlow, so a paragraph reached
     * through several text rects is emitted once; the list is never cleared.
     */
    private List<String>          paraUniqueId;
    protected MIFTextLineParser   tlParser;
    protected MIFMarkersParser    markersParser;
    /**
     * Trimmed text of the most recent segment written by exportTranslatableUnit; processPlaceable
     * checks whether it ends with a period to choose the flag it passes to the placeable
     * processor.
     */
    private String                copyLine = "";
	/**
	 * Text-inset state shared across paragraphs. processStringTags and exportTranslatableUnit copy
	 * it as their starting state, and processStringTags updates it while scanning for leading
	 * placeables, so a paragraph that opens a TextInset without closing it makes the next
	 * paragraph start inside an inset.
	 */
	boolean inTextInset = false; 
   

    public MIFTextFlowParser(MIFFileScanner mifFileScanner, MIFTextLineParser textLineParser,
                             MIFMarkersParser markersParser, Configuration config, 
                             Locale sourceLocale, MIFExporter mifExporter) {
        super(mifFileScanner, config, sourceLocale, mifExporter);
        variablesMap = this.mifFileScanner.getAllVariables();
        xrefsMap = this.mifFileScanner.getAllXrefs();
        mifPlaceableProcessor = new MIFPlaceableProcessor(mifExporter);
        Map<String, String> conditionalMap = this.mifFileScanner.getAllConditionalTags();
        // The master, reference and body page flags from configuration select which pages' text
        // flows are scanned; parse passes the same flags again.
        this.textInsetTextflowParas = this.mifFileScanner.extractTextInsetDetailsFromTextFlow(mifConfigReader.getMIFConfigurations().isMasterPageTranslatable(),
                mifConfigReader.getMIFConfigurations().isReferencePageTranslatable(), mifConfigReader.getMIFConfigurations().isBodyPageTranslatable());
        this.conditionalTextFlowParas = this.mifFileScanner.extractConditionalParaDetailsFromTextFlow(mifConfigReader.getMIFConfigurations().isMasterPageTranslatable(),
                mifConfigReader.getMIFConfigurations().isReferencePageTranslatable(),
                mifConfigReader.getMIFConfigurations().isBodyPageTranslatable(), conditionalMap);
        this.textInsetTableParas = this.mifFileScanner.extractTextInsetDetailsFromTables();
        this.conditionalTableParas = this.mifFileScanner.extractConditionalParaDetailsFromTables(conditionalMap);
        // Table and footnote paragraphs are built after the conditional and text-inset table sets,
        // because the scanner receives those sets as input.
        this.tableParas = this.mifFileScanner.getTablesParas(this.conditionalTableParas, this.textInsetTableParas);
        this.fNoteParas = this.mifFileScanner.extractFootNotes(this.conditionalTableParas, this.textInsetTableParas);
        tlParser = textLineParser;
        this.markersParser = markersParser;
        paraUniqueId = new ArrayList<String>();
    }

    /**
     * Output is written during parse and the export methods, so nothing remains to do here.
     */
    @Override
    public void export() {}

    @Override
    protected boolean isTranslatable(String text) {
        // Strips every placeable match from the text and counts the matches. Text without
        // placeables is judged whole; text with placeables is translatable only if a non-blank
        // remainder is left and that remainder passes extractionSupport. A paragraph made only of
        // placeables and spaces therefore leaves a blank remainder and is rejected without asking
        // extractionSupport.
        Matcher matcher = MIF_PLACEABLE_PATTERN.matcher(text);
        int count = 0;
        String newValue = text;
        while(matcher.find()) {
            count++;
            String placeable = matcher.group();
            newValue = newValue.replace(placeable, "");            
        }
        if (count == 0) {
            if (extractionSupport.isExtractable(text)) {
                return true;
            }
        } else { 
            if (StringUtils.isNotEmpty(newValue.trim()) && extractionSupport.isExtractable(newValue)) {
                return true;
            }            
        }
        return false;
    }

    @Override
    public void parse() {
        // The scanner receives the configured page flags together with the conditional, text-inset
        // and table sets, and decides from them which text-flow paragraphs come back.
        List<MIFPara> mifParas = mifFileScanner.getTextFlowParas(
                mifConfigReader.getMIFConfigurations().isMasterPageTranslatable(),
                mifConfigReader.getMIFConfigurations().isReferencePageTranslatable(),
                mifConfigReader.getMIFConfigurations().isBodyPageTranslatable(),
                this.conditionalTextFlowParas, this.textInsetTextflowParas, this.tableParas);
        for (MIFPara mifPara : mifParas) {
            // processStringTags must run first: it replaces the paragraph's merged lines and fills
            // the string tag lines that are read just below.
            processStringTags(mifPara);
            String content = "" ;
		      for (String stringTags: mifPara.getStringTagLines() ) { 
                  String text = MIFUtil.getDecodedStringTagContents(stringTags);
                  // Text that still contains a backslash-x escape is decoded for the source locale
                  // before the paragraph is judged translatable.
                  if(text.contains("\\x")) {
                      text = encoder.decode(text, sourceLocale.getCode());   
                  }
                  content += text;
              }
              if (isTranslatable(content)) {
				  
                mifExporter.createNewParagraph();
                List<String> replaceableLines = new ArrayList<String>();	
			  // With several String tags, the first becomes a segment. Every later non-String line
			  // is collected as placeable markup and flushed just before the next String segment,
			  // so segments and markup are written in document order. String tags inside an XRef
			  // block fall through to the markup branch.
			  if (mifPara.getStringTagCount() > 1) { 
				int stringCount = 1;
				boolean inXref = false;
				String placeable = "";	
				for (String line: mifPara.getMergedTagLines()) {				
					// An XRef block opens on a line whose trimmed text is exactly the
					// five-character opening tag and closes at XRefEnd; String tags between the
					// two belong to the cross-reference, not to the paragraph text.
					if(line.contains("<XRef") && line.trim().length()==5) {
                        inXref = true;
                    }
                    if(inXref && line.contains("<XRefEnd")) {
                        inXref = false;
                    }				
					if(line.contains("<String ") && stringCount == 1 && !inXref) {
							processSegment(line);
							stringCount++;
							replaceableLines.add(line);
						}
					else if(line.contains("<String ") && stringCount > 1 && !inXref) {		
						if (StringUtils.isNotEmpty(placeable)) {
                            // The indentation in front of the String tag is appended after the
                            // placeable's last newline, and processPlaceable splits it off again
                            // as the trailing spacing.
                            String spacing = line.substring(0, line.indexOf("<"));
                            processPlaceable(placeable+spacing);
							placeable = "";
						}
						processSegment(line);
						stringCount++;
						replaceableLines.add(line);
					}
					else  if(stringCount>1 && stringCount<=mifPara.getStringTagCount()) {
						placeable += line + NL;
						replaceableLines.add(line);	
					}
				}
			 }
			 else if (mifPara.getStringTagCount() == 1) {
					boolean inXref = false;
					for (String line: mifPara.getMergedTagLines()) {							
							if(line.contains("<XRef") && line.trim().length()==5) {
								inXref = true;
							}
							if(inXref && line.contains("<XRefEnd")) {
								inXref = false;
							}
							if(line.contains("<String ") && !inXref) {							
								processSegment(line);
								replaceableLines.add(line);
								break;									
							} 
							
					 } 
				} 
                
                // The paragraph id and its string start and end positions are attached to the
                // written paragraph.
                Map<String, String> attributes = new HashMap<String, String>();
                attributes.put("mifParaId", mifPara.getUniqueParaId());
                attributes.put("mifParaStringStart", String.valueOf(mifPara.getStringStart()));
                attributes.put("mifParaStringEnd", String.valueOf(mifPara.getStringEnd()));
                mifExporter.writeParagraph(attributes);
          }
        }
    }

    /**
     * Hidden text-flow paragraphs bypass parse's walk and go through exportTranslatableUnit, which
     * also writes leading placeables and passes markers on.
     */
    public void parseAndExportHiddenTextFlows() {
        List<MIFPara> mifParas = mifFileScanner.getHiddenTextFlowParas();
        for (MIFPara mifPara : mifParas) {
            exportTranslatableUnit(mifPara);
        }
    }

    @Override
    protected void processPlaceable(String placeable) {
		// The argument must contain a newline: everything from the last newline onward is the
		// trailing spacing and goes as a separate argument, and the text before it is the
		// placeable body. For example, a markup line followed by NL and two spaces splits into the
		// markup line and NL plus the two spaces.
		String endSpacing = placeable.substring(placeable.lastIndexOf(NL));
        placeable = placeable.substring(0, placeable.lastIndexOf(NL));
        boolean xrefPresent = false;
        // An XRef anywhere in the block sends the whole placeable to the cross-reference handler.
        // Otherwise the last argument is "A" when the last exported segment ended with a period
        // and empty when it did not.
        if(placeable.contains("<XRef")) {
            xrefPresent = true;
        }
        if(xrefPresent) {
            mifPlaceableProcessor.parseAndExportXrefPlaceable(placeable, endSpacing, variablesMap, xrefsMap);
        } 
        else {
				if (copyLine.endsWith(".")) {
					mifPlaceableProcessor.parseAndExportPlaceable(placeable, endSpacing, variablesMap, xrefsMap, "A");
				}
				else mifPlaceableProcessor.parseAndExportPlaceable(placeable, endSpacing, variablesMap, xrefsMap, "");
		}
    }

    @Override
    protected void processSegment(String line) {
        // Decodes the quoted contents of the String tag, resolves backslash-x escapes for the
        // source locale, and writes the result as one segment of the current paragraph.
        String text = MIFUtil.getDecodedStringTagContents(line);
        if(text.contains("\\x")) {
            text = encoder.decode(text, sourceLocale.getCode());
        }
        mifExporter.writeSegment(text);
    }

    /**
     * Maps a Char tag to its text, or returns the marker "ut-tag" when the character must stay a
     * tag. Hyphen characters stay tags when hyphens are configured as included, tabs stay tags
     * when tabs are not included, and any other name returns its CHARACTER_TAGS_MAP text.
     */
    protected String processCharacterTags(String line) {
        String charName = MIFUtil.getSpecialCharacterName(line);
        String specialChar = MIFUtil.CHARACTER_TAGS_MAP.get(charName);
        if(charName.contains("Hyphen")) {
            if(!mifConfigReader.getMIFConfigurations().isHyphenIncluded()) {
                return specialChar;
            }
            return "ut-tag";
        } else if(charName.equals("Tab")) {
            if(mifConfigReader.getMIFConfigurations().isTabIncluded()) {
                return specialChar;
            }
            return "ut-tag";
        }
        return specialChar;
    }

    /**
     * Rewrites the paragraph in three passes: it finds where a leading placeable starts and
     * records it, merges runs of String and Char tags into single String tags, and collects the
     * String tags that lie outside XRef and TextInset blocks.
     */
    protected void processStringTags(MIFPara mifPara) {
        String previousLine = "";
        List<String> processedList = new ArrayList<String>();
        boolean inXref = false;
        boolean stringFlag = false;
        // Copies of the shared inset flag are taken before the first pass changes the field, so
        // the merging and collecting passes start from the state the paragraph was entered with.
        boolean inTextInsetProcessing = inTextInset;
        boolean inTextInsetCheck = inTextInset;		
        List<String> mergedLines = mifPara.getMergedTagLines();
        int index = 0;
        int lastStringIndex = 0;
	  int paraLineIndex = 0;
      StringBuilder placeable = new StringBuilder();
		
		// Index of the last String tag. A Char is merged into the String before it only if it lies
		// before this index, so characters after the final text stay as markup.
		for (int i = mergedLines.size() - 1; i >= 0; i--) {
                if (mergedLines.get(i).contains("<String ")) {
				lastStringIndex = i;
				break;
			}
        }	
		int j = 0;
		int i = 0;
        // Finds the first ParaLine and checks the line after it, or the line after a TextRectID.
        // If that line is a String, placeableStart is 0; otherwise it is the ParaLine index, or
        // the TextRectID index. For example, ParaLine at 2, TextRectID at 3 and Char at 4 give
        // placeableStart 3. j ends equal to the ParaLine index, and without any ParaLine the
        // previous placeableStart stays.
        while (i < mergedLines.size()) {
			if(mergedLines.get(i).contains("<ParaLine ") && !mergedLines.get(i+1).contains("<String ") && !mergedLines.get(i+1).contains("<TextRectID ")) {
					paraLineIndex = i;
					mifPara.setPlaceableStart(paraLineIndex);
					break;
				}
				else if(mergedLines.get(i).contains("<ParaLine ") && mergedLines.get(i+1).contains("<String ")) {
					mifPara.setPlaceableStart(0);
					break;
				}
				 else if(mergedLines.get(i).contains("<ParaLine ") && mergedLines.get(i+1).contains("<TextRectID ") && !mergedLines.get(i+2).contains("<String ")) {
					i++;
					paraLineIndex = i;
					mifPara.setPlaceableStart(paraLineIndex);
					break;
					} 
				else if(mergedLines.get(i).contains("<ParaLine ") && mergedLines.get(i+1).contains("<TextRectID ") && mergedLines.get(i+2).contains("<String ")) {
					mifPara.setPlaceableStart(0);
					break;
				} else {
				i++;	
				}
			j++;
		}
		
		boolean placeableEndFlag = false;
		
		// With a leading placeable, every line after paraLineIndex is collected, each followed by
		// NL, up to the first String outside XRef and TextInset blocks; TextInset boundaries seen
		// here update the shared inTextInset field.
		if(mifPara.getPlaceableStart() != 0) {
			for(int k = paraLineIndex+1; k < mergedLines.size(); k++) {
				if(mergedLines.get(k).contains("<XRef") && mergedLines.get(k).trim().length()==5) {
						inXref = true;
					}
					else if(mergedLines.get(k).contains("<XRefEnd")) {
						inXref = false;
					} else if (mergedLines.get(k).contains("<TextInset ")) {
                    inTextInset = true;
                } else if (mergedLines.get(k).contains("<TextInsetEnd ")) {
                    inTextInset = false;
                }
                if(!placeableEndFlag) {
							if(mergedLines.get(k).contains("<String ") && !inXref && !inTextInset) {
									placeableEndFlag = true;
							} else {	
									placeable.append(mergedLines.get(k));
                                placeable.append(NL);
                            }
						
				}				
            }
		}
		else { 
			// Text starts at once. Outside an inset the placeable is the literal "empty". Inside
			// one, lines from two past the ParaLine are collected up to a String outside XRef and
			// inset, and placeableStart moves to just after the ParaLine if something was gathered
			// and more lines follow.
			if(!inTextInset) {
			placeable.append("empty");
		}			
		else {
					for(int k = j+2; k < mergedLines.size(); k++) {
							if(mergedLines.get(k).contains("<XRef") && mergedLines.get(k).trim().length()==5) {
                        inXref = true;
                        } else if (mergedLines.get(k).contains("<XRefEnd")) {
							inXref = false;
                        } else if (mergedLines.get(k).contains("<TextInset ")) {
                            inTextInset = true;
                        } else if (mergedLines.get(k).contains("<TextInsetEnd ")) {
                            inTextInset = false;
                        }
                        if(placeableEndFlag) {
							if (!placeable.toString().equals("")) {
                            mifPara.setPlaceableStart(j+1);
                            } 
						} else { 
								 if(mergedLines.get(k).contains("<String ") && !inXref && !inTextInset ) {
										placeableEndFlag = true;
								} else {	
										placeable.append(mergedLines.get(k));
                                    placeable.append(NL);
                                }
							
						}				
					}
			}	
        }
            mifPara.setPlaceables(placeable.toString());
      

        // dividing string tags		
		for (String line : mifPara.getMergedTagLines()) {
            // XRef and TextInset boundary lines are copied unchanged and become previousLine, so a
            // String right after a boundary is never merged across it.
            if (line.contains("<XRef") && line.trim().length() == 5) {
				inXref = true;
				processedList.add(line);
				previousLine = line;
				index++;
				continue;
			} else if (line.contains("<XRefEnd")) {
				inXref = false;
				previousLine = line;
                processedList.add(line);
                index++;
                continue;
            } else if (line.contains("<TextInset ") && line.trim().length() == 10) {
                inTextInsetProcessing = true;
				processedList.add(line);
				previousLine = line;
				index++;
				continue;
                } else if (line.contains("<TextInsetEnd ")) {
                inTextInsetProcessing = false;
                previousLine = line;
				processedList.add(line);
				index++;
				continue;
			} else if(!inXref  && !inTextInsetProcessing && line.contains("<String ") && previousLine.contains("<String ")) {
				stringFlag = true;
					String text = MIFUtil.getDecodedStringTagContents(line);
					line = MIFUtil.replaceLast(previousLine, String.valueOf('\''), text + '\'');
					processedList.remove(processedList.size() - 1);
					processedList.add(line);
						
				} else if(!inXref && !inTextInsetProcessing && previousLine.contains("<String ") && line.contains("<Char ") && index < lastStringIndex && stringFlag && MIFUtil.getDecodedStringTagContents(previousLine).trim().length()>0) {
					String specialChar = processCharacterTags(line);
					if(specialChar.equals("ut-tag")) {
						processedList.add(line);
					} else {
						line = MIFUtil.replaceLast(previousLine, String.valueOf('\''), specialChar + '\'');
						processedList.remove(processedList.size() - 1);
						processedList.add(line);
					}					
			
            } else if(!inXref && !inTextInsetProcessing && previousLine.contains("<Char ") && line.contains("<Char ") && stringFlag) {
                if (MIFUtil.isSameCharacterTags(previousLine, line)) {
					String specialChar = processCharacterTags(line);
					if(specialChar.equals("ut-tag")) {
						processedList.add(line);
					} else {
                        String previousChar = processCharacterTags(previousLine);
                        processedList.remove(processedList.size() - 1);
						line = line.replaceFirst("<.*?\\>", "<String `" + previousChar + specialChar + '\'' + ">");
						processedList.add(line);
					}
                } else {
					String specialChar = processCharacterTags(line);
					if(specialChar.equals("ut-tag")) {
						processedList.add(line);
					} else {
						line = line.replaceFirst("<.*?\\>", "<String `" + specialChar + '\'' + ">");
						processedList.add(line);
                    }
                }
            } else if(!inXref && !inTextInsetProcessing && line.contains("<String ")) {
                stringFlag = true;
                processedList.add(line);
            } else {
                processedList.add(line);
            }
            previousLine = line;
            index++;
        }

        // remove empty lines and add string tags to stringTagList
        inXref = false;
        List<String> stringTagList = new ArrayList<String>();
        if(processedList.size() > 0) {
            Iterator<String> iter = processedList.iterator();
            while(iter.hasNext()) {
                String line = iter.next();
                if(line.contains("<XRef") && line.trim().length()==5) {
						inXref = true;
                } else if(line.contains("<XRefEnd")) {
						inXref = false;
                } else if (line.contains("<TextInset ") && line.trim().length()==10) {
                    inTextInsetCheck = true;
                } else if (line.contains("<TextInsetEnd ")) {
                    inTextInsetCheck = false;					
                } else if(StringUtils.isEmpty(line)) {
                    iter.remove();
                } else if(!inXref && !inTextInsetCheck && line.contains("<String ") ) {
                    stringTagList.add(line);
                }
            }
        }

        mifPara.setMergedTagLines(processedList);
        mifPara.setStringTagLines(stringTagList);
    }

    /**
     * graphicObj must be a MIFTextRect. Anchored objects are sorted by key; those at or before the
     * paragraph's string start are exported before the paragraph and the rest after it. For
     * example, anchors at 3 and 12 with stringStart 5 give anchor 3, then the paragraph, then
     * anchor 12.
     */
    public void parseAndExtractTextFlow(MIFGraphicObject graphicObj,
            Map<String, List<MIFGraphicObject>> frames, Set<String> textRectIds) {
        MIFTextRect mifTextRect = (MIFTextRect) graphicObj;

        Map<String, String> conditionalMap = mifFileScanner.getAllConditionalTags();
        List<MIFPara> mifParas = mifFileScanner.getTextFlowParasforTextRect(mifTextRect,
                this.conditionalTextFlowParas, this.textInsetTextflowParas, textRectIds, conditionalMap);
        for (MIFPara mifPara : mifParas) {
            if(paraUniqueId.contains(mifPara.getUniqueParaId())) continue;
            paraUniqueId.add(mifPara.getUniqueParaId());
            // The empty TreeMap keeps the size check after export valid for paragraphs without
            // anchors.
            Map<Integer, MIFAnchorObject> anchoredObjects = new TreeMap<Integer, MIFAnchorObject>();
            if (mifPara.getAnchoredObjects().size() > 0){
            anchoredObjects = new TreeMap<Integer, MIFAnchorObject>(mifPara.getAnchoredObjects());
            int stringStart =  mifPara.getStringStart();
            List<Integer> processed = new ArrayList<Integer>();
            for (Map.Entry<Integer, MIFAnchorObject> entry: anchoredObjects.entrySet()) {
            	 if (entry.getKey() <= stringStart) {
            		 MIFAnchorObject anchorObj = entry.getValue();
                     processAnchoredParas(anchorObj, frames);
                     processed.add(entry.getKey());
            	 }
             }
            // Keys are removed after the loop rather than inside it, because removing from the map
            // while iterating its entry set would throw.
            if (processed.size() > 0) {
            	for (Integer i : processed) {
            		anchoredObjects.remove(i);
            	}
            }
            }
            exportTranslatableUnit(mifPara);
            if (anchoredObjects.size() > 0){
           for (Map.Entry<Integer, MIFAnchorObject> entry: anchoredObjects.entrySet()) {
                MIFAnchorObject anchorObj = entry.getValue();
                processAnchoredParas(anchorObj, frames);
          }
            }
        }
    }

    /**
     * Dispatches by anchor type. Tables go to processTableParas, footnotes go to
     * processFNoteParas, and a frame's text lines and text-rect paragraphs are exported from the
     * frames map; a frame id missing from that map is skipped.
     */
    private void processAnchoredParas(MIFAnchorObject anchorObj,
            Map<String, List<MIFGraphicObject>> frames) {
        if (anchorObj.getType() == MIFAnchorObject.AnchorObjectType.ATbl) {
            String aTblId = anchorObj.getAnchorId();
            processTableParas(aTblId);
        } else if (anchorObj.getType() == MIFAnchorObject.AnchorObjectType.AFrame) {
            String aFrameId = anchorObj.getAnchorId();
            List<MIFGraphicObject> frameGraphicObjs = frames.get(aFrameId);
            if (frameGraphicObjs != null){
                for (MIFGraphicObject frameGraphicObj : frameGraphicObjs) {
                    if(frameGraphicObj instanceof MIFTextLine) {
                        tlParser.parseAndExtractTextLine(frameGraphicObj);
                    } else if(frameGraphicObj instanceof MIFTextRect) {
                        MIFTextRect textRect = (MIFTextRect) frameGraphicObj;
                        List<MIFPara> textRectParas = textRect.getParas();
                        for(MIFPara trPara : textRectParas) {
                            exportTranslatableUnit(trPara);
                        }
                    }
                }
            }
        } else if (anchorObj.getType() == MIFAnchorObject.AnchorObjectType.FNote) {
            // FootNote Paras
            String fNoteId = anchorObj.getAnchorId();
            processFNoteParas(fNoteId);
        }
    }

    /**
     * Reuses processStringTags, then writes any leading placeable, the segments and the in-between
     * placeables for translatable text. Every Marker block is then handed to the markers parser,
     * whether or not the text was translatable.
     */
    public void exportTranslatableUnit(MIFPara mifPara) {
        // Local copy taken before processStringTags changes the shared field, so the walk below
        // starts from the paragraph's entry state.
        boolean inTextInset = this.inTextInset;
        processStringTags(mifPara);
        String content = "" ;
		      for (String stringTags: mifPara.getStringTagLines() ) { 
                  String text = MIFUtil.getDecodedStringTagContents(stringTags);
                  if(text.contains("\\x")) {
                      text = encoder.decode(text, sourceLocale.getCode());   
                  }
                  content += text;
              }
          // Recorded placeables that contain the paragraph's closing line mean the leading scan
          // found no String to stop at; such a paragraph is skipped entirely, markers included.
          if(!mifPara.getPlaceables().contains("> # end of Para")) {  
                if (isTranslatable(content)) {
				mifExporter.createNewParagraph();			  
				// A non-zero placeableStart means markup comes before the first String, so it is
				// written ahead of any segment.
				if(mifPara.getPlaceableStart() != 0) {
				processPlaceable(mifPara.getPlaceables());
				}
				List<String> replaceableLines = new ArrayList<String>();	
			  if (mifPara.getStringTagCount() > 1) { 
				int stringCount = 1;
				boolean inXref = false;
				String placeable = "";	
				for (String line: mifPara.getMergedTagLines()) {				
					if(line.contains("<XRef") && line.trim().length()==5) {
                        inXref = true;
                    }
                    if(inXref && line.contains("<XRefEnd")) {
                        inXref = false;
                    }
                    if (line.contains("<TextInset ")) {
                        inTextInset = true;
                    }
                    else if (line.contains("<TextInsetEnd ")) {
                        inTextInset = false;
                    }
                    // copyLine is refreshed from each non-blank segment so that the next placeable
                    // can check whether the preceding text ended with a period.
                    if(line.contains("<String ") && stringCount == 1 && !inXref  && !inTextInset) {
							copyLine = MIFUtil.getDecodedStringTagContents(line).trim();
							processSegment(line);
							stringCount++;
							replaceableLines.add(line);
						}
					else if(line.contains("<String ") && stringCount > 1 && !inXref && !inTextInset) {		
						// A blank String after the first is not written as a segment. If markup is
						// pending, the blank String is folded into that placeable as a closed
						// String tag line ending in NL, so its whitespace stays in the markup;
						// with nothing pending it produces no output.
						if (StringUtils.isNotBlank(MIFUtil.getDecodedStringTagContents(line))) {
						if (StringUtils.isNotEmpty(placeable)) {
                            String spacing = line.substring(0, line.indexOf("<"));
                            processPlaceable(placeable+spacing);
							placeable = "";
						}
						copyLine = MIFUtil.getDecodedStringTagContents(line).trim();
						processSegment(line);
						} else if(StringUtils.isNotEmpty(placeable)) {
							String spacing = line.substring(0, line.indexOf("<"));							
							if (MIFUtil.getDecodedStringTagContents(line).trim().length()!=0 && stringCount == mifPara.getStringTagCount()) {
								processPlaceable(placeable+spacing+("<String ")+'`'+MIFUtil.getDecodedStringTagContents(line));
							} else 
							processPlaceable(placeable+spacing+("<String ")+'`'+MIFUtil.getDecodedStringTagContents(line)+'\''+">"+NL);
							placeable = "";
						}
						stringCount++;
						replaceableLines.add(line);
					}
					else  if(stringCount>1 && stringCount<=mifPara.getStringTagCount()) {
						placeable += line + NL;
						replaceableLines.add(line);	
					}
				}
			 }
			 else if (mifPara.getStringTagCount() == 1) {
					boolean inXref = false;
				for (String line: mifPara.getMergedTagLines()) {							
							if(line.contains("<XRef") && line.trim().length()==5) {
								inXref = true;
							}
							if(inXref && line.contains("<XRefEnd")) {
								inXref = false;
							}
							if (line.contains("<TextInset ")) {
                            inTextInset = true;
                        }
                        else if (line.contains("<TextInsetEnd ")) {
                            inTextInset = false;
                        }
							if(line.contains("<String ") && !inXref && !inTextInset) {							
								processSegment(line);
								replaceableLines.add(line);
								break;									
							} 
							
					 } 
				} 
                
                Map<String, String> attributes = new HashMap<String, String>();
                attributes.put("mifParaId", mifPara.getUniqueParaId());
                attributes.put("mifParaStringStart", String.valueOf(mifPara.getStringStart()));
                attributes.put("mifParaStringEnd", String.valueOf(mifPara.getStringEnd()));
                attributes.put("mifParaPlaceableStart", String.valueOf(mifPara.getPlaceableStart()));
                mifExporter.writeParagraph(attributes);
             } 
            // Scans the original, unmerged lines for Marker blocks. The stack holds open
            // multi-line tags: lines that start with '<' and lack a closing '>' push, and lines
            // that start with '>' pop. When the stack empties, the collected marker goes to
            // markersParser.
            boolean inMarker = false;
            MIFMarker marker = null;
            Stack<String> markerStack = new Stack<String>();
            for(       String line: mifPara.getOriginalTagLines() ) { 
                line = line.trim();
                if(line.contains("<Marker ".trim()) && line.length() == 7) {
                    inMarker = true;
                    markerStack.push(line);
                    marker = new MIFMarker();
                } else if (inMarker) {
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length()-1) != '>') {
                        markerStack.push(line);
                    } else if (line.length() > 0 && line.charAt(0) == '>') {
                        markerStack.pop();
                    }
                    if(markerStack.isEmpty()) {
                        inMarker = false;
                        markersParser.parse(marker);
                    } else if(line.contains("<Unique ".trim())) {
                        marker.setUniqueId(MIFUtil.getUniqueId(line));
                    } else if(line.contains("<MTypeName ".trim())) {
                        marker.setMarkerTypeName(MIFUtil.getDecodedTagContents(line));
                    } else if(line.contains("<MType ".trim())) {
                        marker.setMarkerType(Integer.parseInt(MIFUtil.getUniqueId(line)));
                    } else if(line.contains("<MText ".trim())) {
                        marker.setMarkerText(MIFUtil.getDecodedTagContents(line));
                    }
                }
            }
        }
    }

    /**
     * Scans all table paragraphs for those of type Table whose parent id equals tableId, ignoring
     * case; each is exported, and the footnotes anchored in it are exported right after it.
     */
    public void processTableParas(String tableId) {
        for(MIFPara mifPara : this.tableParas) {
            if (mifPara.getParaType() == MIFPara.ParaType.Table && mifPara.getParentId().equalsIgnoreCase(tableId)) {
                exportTranslatableUnit(mifPara);
                if (mifPara.getAnchoredObjects().size() > 0){
                 for (Map.Entry<Integer, MIFAnchorObject> entry: mifPara.getAnchoredObjects().entrySet()) {
                    MIFAnchorObject anchorObj = entry.getValue();
                if (anchorObj.getType() == MIFAnchorObject.AnchorObjectType.FNote) {
                    String fNoteId = anchorObj.getAnchorId();
                    processFNoteParas(fNoteId);
                }
                } } 
            }
        }
    }

    /**
     * Footnote paragraphs are grouped by footnote id; a missing map or id exports nothing, and
     * only FootNote paragraphs whose parent id matches are exported.
     */
    public void processFNoteParas(String fNoteId) {
        if(this.fNoteParas != null) {
            List<MIFPara> paras = this.fNoteParas.get(fNoteId);
            if (paras != null) {
                for(MIFPara mifPara : paras) {
                    if (mifPara.getParaType() == MIFPara.ParaType.FootNote && mifPara.getParentId().equalsIgnoreCase(fNoteId)) {
                        exportTranslatableUnit(mifPara);
                    }
                }
            }
        }
    }

    /**
     * Passes the caller's map and the cached conditional and text-inset sets to the scanner;
     * nothing is returned, so any result is whatever the scanner places in that map.
     */
    public void getParasForTextRectsInFrame(Map<String, MIFTextRect> textRectsWithParas) {
        this.mifFileScanner.populateTextRectsWithParasForFrame(textRectsWithParas,
                this.conditionalTextFlowParas, this.textInsetTextflowParas);
    }
}
