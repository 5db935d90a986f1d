/*
 * Exports translatable marker text, one marker per call to parse(MIFMarker). The constructor takes
 * every marker from the scanner and groups them by trimmed type name. parse checks that the type
 * is in the configured included list, then finds the markers of that type with the same unique ID
 * (ignoring case). It writes each translatable one as a paragraph of text segments and placeables,
 * split by MIF_PLACEABLE_PATTERN. Index markers go through processIndexMarker instead, which can
 * split one marker into several paragraphs when the configured strategy ends with "Break". The
 * no-argument parse and export do nothing.
 */
package org.brarimex.filters3.framemaker.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker.parser.components.MIFFileScanner;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFMarker;
import org.brarimex.filters3.framemaker.xliff.exporter.MIFExporter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.PlaceableClosingType;

/**
 * This class models the functionality to extract the translatable components
 * from the Markers of a MIF File
 * 
 * 
 */
public class MIFMarkersParser extends AbstractMIFParser {
	
	// Map of all available markers(including non-translatable markers)
	private Map<String, MIFMarker> markersMap;
    
	// The MIF Markers sorted based on the marker type
    private Map<String, List<MIFMarker>> sortedMarkersMap;
    
	/**
	 * Constructor
	 * 
	 * @param mifFileScanner
	 * @param mifConfig
	 * @param sourceLocale
	 * @param mifExporter
	 */
	public MIFMarkersParser(MIFFileScanner mifFileScanner,
			Configuration mifConfig, Locale sourceLocale,
			MIFExporter mifExporter) {
		super(mifFileScanner, mifConfig, sourceLocale, mifExporter);
		
		// Must be set before sortMarkersByType, which iterates it.
		markersMap = mifFileScanner.extractMarkers();
		
		sortMarkersByType();		
	}
	
	/**
	 * Not used; markers are parsed one at a time with {@link #parse(MIFMarker)}
	 */
	@Override
	public void parse() {

	}
	
	/**
	 * Method not required
	 */
	@Override
	public void export() {
    
    }
	
	/**
	 * Sort all the markers based on the marker types
	 */
	private void sortMarkersByType() {
		
		this.sortedMarkersMap = new HashMap<String, List<MIFMarker>>();
		for (MIFMarker marker : markersMap.values()) {
			
			// Markers without a unique ID are never grouped, so parse can never match them.
			if (marker != null && StringUtils.isNotEmpty(marker.getUniqueId())) {
				
				// Keys are trimmed, and getMarkers trims its argument too, so "Index " and "Index"
				// share one list.
				String markerTypeName = marker.getMarkerTypeName().trim();
				if (sortedMarkersMap.containsKey(markerTypeName)) {
					sortedMarkersMap.get(markerTypeName).add(marker);
				} else {
                    List<MIFMarker> ll = new ArrayList<MIFMarker>();
					ll.add(marker);
					sortedMarkersMap.put(markerTypeName, ll);
				}
			}
		}
	}
	
	/**
	 * Returns the list of all markers for a particular Marker Type
	 * 
	 * @param markerTypeName
	 * @return list of markers
	 */
	private List<MIFMarker> getMarkers(String markerTypeName) {

        // Returns the stored list itself when the type is known, otherwise a new empty list.
        List<MIFMarker> ll = new ArrayList<MIFMarker>();
		if (sortedMarkersMap.containsKey(markerTypeName.trim())) {
			return sortedMarkersMap.get(markerTypeName.trim());
		}
		
		return ll;
	}
	
	/**
     * Determines whether the passed property value is translatable
     * 
     * @param String
     *            The string to be checked.
     * 
     * @return boolean Return true if the propertyText is translatable.
     */
	@Override
	protected boolean isTranslatable(String text) {

		if (StringUtils.isEmpty(text)) {
            return false;
        }
		
		// Placeables are stripped from the decoded form, so isTranslatable and processSegment both
		// see the text after decoding.
		text = encoder.decode(text, this.sourceLocale.getCode());
		boolean translatable = false;
		int count = 0;
		String newValue = text;
		
		Matcher matcher = MIF_PLACEABLE_PATTERN.matcher(text);
		while (matcher.find()) {
			count++;
			String placeable = matcher.group();
			// Every occurrence of the matched literal is removed, not just the match position.
			newValue = newValue.replace(placeable, "");
		}
		
		// With no placeables, the whole decoded text is judged. Otherwise what remains must be
		// non-blank. A text made only of placeables therefore returns false without consulting
		// extractionSupport.
		if (count == 0) {
			if(extractionSupport.isExtractable(text)) {
				translatable = true;
			}
		} else {
			if (StringUtils.isNotEmpty(newValue.trim())
					&& extractionSupport.isExtractable(newValue)) {
				translatable = true;
			}
		}
		
		return translatable;
	}
	
	/**
	 * Exports the translatable content of the given marker if its type is one
	 * of the included marker types
	 * 
	 * @param marker
	 */
	public void parse(MIFMarker marker) {
		
		if (marker == null) {
			return;
		}
        
        String markerTypeName = marker.getMarkerTypeName();
        String markerUniqueId = marker.getUniqueId();
        
        List<String> markers = mifConfigReader.getMIFConfigurations().getIncludedMarkerList();
        
		// This compares the untrimmed type name exactly, while the grouping lookup trims it.
		if (markers == null || !markers.contains(markerTypeName)) {
			
            return;
        }
		
		// Index markers are chosen case-insensitively and take their own path that can split
		// paragraphs.
		if ("Index".equalsIgnoreCase(markerTypeName)) {
			processIndexMarker(marker);
		} else {
			// Every marker of this type whose ID equals this marker's ID, ignoring case, is
			// exported as its own paragraph.
			for (MIFMarker _marker : getMarkers(markerTypeName)) {
				if (_marker != null 
						&& StringUtils.isNotEmpty(_marker.getUniqueId())) {
					// Process the marker
				    if (markerUniqueId.equalsIgnoreCase(_marker.getUniqueId())
							&& isTranslatable(_marker.getMarkerText())) {
						String markerText = _marker.getMarkerText();
						
						Pattern pattern = MIF_PLACEABLE_PATTERN;
						Matcher matcher = pattern.matcher(markerText);
						mifExporter.createNewParagraph();
						
						int end_index = 0;
						int start;
						int count = 0;
						
						while (matcher.find()) {
							count++;
							String placeable = matcher.group();
							// Searching from end_index finds the match's own position, so the text
							// between the previous placeable and this one becomes a segment.
							// Example: if the pattern matched only index 2 of a five-character
							// text, the output is segment [0,2), the placeable, then tail [3,5).
							start = markerText.indexOf(placeable, end_index);
							if (end_index < start) {
								String text = markerText.substring(
										end_index,
										start);
								processSegment(text);
							}
							end_index = start + placeable.length();
							processPlaceable(placeable);
						}
						if (end_index < markerText.length() && count != 0) {
							String text = markerText.substring(end_index);
							processSegment(text);
						}
						
						if (count == 0) {
							processSegment(markerText);
						}
						
						Map<String, String> attributesList = new HashMap<String, String>();
						// The last field is always 0 here, because a non-index marker yields a
						// single paragraph.
						attributesList.put(
								"mifNonParaId",
								"M{" + _marker.getMarkerType() + "|"
										+ _marker.getUniqueId() + "|" + 0 + "}");
						mifExporter.writeParagraph(attributesList);
					}
				}
			}
		}
	}

	/**
     * Process a Index Marker
     * 
     * @param marker
     *            <code>MIFMarker</code> object to be processed
     */
    protected void processIndexMarker(MIFMarker marker) {
        
		if (marker == null) {
			return;
		}
        
		String indexMarkerStrategy = mifConfigReader.getMIFConfigurations()
                .getIndexMarkerStrategy();

        String markerTypeName = marker.getMarkerTypeName();
        String markerUniqueId = marker.getUniqueId();

		for (MIFMarker indexMarker : getMarkers(markerTypeName)) {
			if (indexMarker != null
					&& StringUtils.isNotEmpty(indexMarker.getUniqueId())) {
				if (markerUniqueId.equalsIgnoreCase(indexMarker.getUniqueId())
						&& isTranslatable(indexMarker.getMarkerText())) {
					String markerText = indexMarker.getMarkerText();
					
					Pattern pattern = MIF_INDEX_MARKER_PLACEABLE_PATTERN;
					Matcher matcher = pattern.matcher(markerText);
					
					mifExporter.createNewParagraph();
					
					int end_index = 0;
					int start;
					int count = 0;					
					
					// indexSegmentation records whether any break closed a paragraph. pending
					// records whether the open paragraph holds a placeable written after the last
					// break.
					boolean indexSegmentation = false;
					boolean pending = false;
					Map<Integer, String> map = new HashMap<Integer, String>();
					List<Integer> list = new ArrayList<Integer>();
					
					while (matcher.find()) {												
						// The first pass collects only the end offset of each match.
						list.add(matcher.end());
					}
					if(list.size() != 0)
					{
						for (int i = 0; i < list.size() - 1; i++) {
									// Entry i runs from the end of match i up to one character
									// before the end of match i+1. Example: ends at 4 and 9 give
									// substring(4,8), which is exactly the gap when the next match
									// is one character. The last entry is everything after the
									// final match.
									map.put(count,markerText.substring( list.get(i),list.get(i + 1) - 1));
									count++;
						}
					    map.put(count,markerText.substring(list.get(list.size() - 1)));
					}
					
					count = 0;
					// The second pass restarts count at 0 so that count keeps indexing map by
					// match number.
					matcher = pattern.matcher(markerText);
					while (matcher.find()) {

						String placeable = matcher.group();
						start = markerText.indexOf(
								placeable,
								end_index);
						
						// Under a Break strategy, a match whose following piece is not
						// translatable is skipped without writing anything. Because end_index
						// stays put, that placeable and its piece become part of the next text
						// segment or the tail. count still advances to stay aligned with map.
						if (indexMarkerStrategy.endsWith("Break")
								&& map.get(count) != null
								&& !isTranslatable(map.get(count))) {
							placeable = placeable + map.get(count);
							count++;
							continue;
						}

						if (end_index < start) {
							String text = markerText.substring(
									end_index,
									start);
							processSegment(text);
						}
						
						end_index = start + placeable.length();
						// Returns true only for ";" or ":" under a Break strategy. The open
						// paragraph is then closed with the match index as its last ID field and
						// reopened empty.
						boolean paraBreak = processIndexMarkerPlaceable(
								placeable,
								indexMarkerStrategy);
						pending = !paraBreak;
						if (paraBreak) {
							indexSegmentation = true;
							Map<String, String> attributesList = new HashMap<String, String>();
							attributesList.put(
									"mifNonParaId",
									"M{" + indexMarker.getMarkerType() + "|"
											+ indexMarker.getUniqueId() + "|"
											+ count
											+ "}");
							attributesList.put(
									"mifParaSplit",
									"true");
							mifExporter.writeParagraph(attributesList);
							mifExporter.createNewParagraph();
						}
						count++;
					}
					boolean trans = pending;
					// Trailing text is written if translatable or if the paragraph already has
					// content, so an untranslatable tail alone adds no paragraph.
					if (end_index < markerText.length() && count != 0) {
						String text = markerText.substring(end_index);
						if (trans || isTranslatable(text)) {
							trans = true;
							processSegment(text);
						}
					}

					// With no matches, the whole marker text is one segment.
					if (count == 0) {
						trans = true;
						processSegment(markerText);
					}

					if (trans) {
						Map<String, String> attributesList = new HashMap<String, String>();
						// Without any break, the final paragraph ends with |0, like non-index
						// markers. After breaks, count equals the total match count. Example: with
						// three matches and a break at the second, the IDs end with |1 and then
						// |3.
						if (!indexSegmentation) {
							count = 0;
							attributesList.put(
									"mifParaSplit",
									"false");
						} else {
							attributesList.put(
									"mifParaSplit",
									"true");
						}
						attributesList.put(
								"mifNonParaId",
								"M{" + indexMarker.getMarkerType() + "|"
										+ indexMarker.getUniqueId() + "|"
										+ count
										+ "}");
						mifExporter.writeParagraph(attributesList);
					}
				}
			}
		}
    }
	
    /** 
     * Process Placeable
     * 
     * @param placeable
     *            <code>placeable</code> object to be processed
     *             
     */
    @Override
	protected void processPlaceable(String placeable) {

		String displayText = "";

		// Only ";" and ":" get a display label; the raw placeable is compared before it is
		// decoded.
		if (placeable.equals(";")) {
			displayText = " Semi-colon ";
		} else if (placeable.equals(":")) {
			displayText = " Colon ";
		}

		mifExporter.writePlaceable(
				encoder.decode(
						placeable,
						sourceLocale.getCode()),
				displayText,
				"x-unknown",

				PlaceableClosingType.STANDALONE, "");
    }

	/**
	 * Process Index Marker Placeables
	 * 
	 * @param placeable
	 *            <code>placeable</code> object to be processed
	 * @param indexMarkerStrategy
	 * 
	 */
	protected boolean processIndexMarkerPlaceable(String placeable,
			String indexMarkerStrategy) {
		boolean breakSegment = false;
		String displayText = "";

		if (placeable.equals(";")) {
			displayText = " Semi-colon ";
		} else if (placeable.equals(":")) {
			displayText = " Colon ";
		}

		// A break needs both a strategy ending in "Break" and a ";" or ":" placeable. Such a
		// placeable is written with type "lb" instead of "x-unknown", and the caller is told to
		// close the paragraph.
		if (indexMarkerStrategy.endsWith("Break")
				&& !displayText.equals("")) {

			mifExporter.writePlaceable(
					encoder.decode(
							placeable,
							sourceLocale.getCode()),
					displayText,
					"lb",

					PlaceableClosingType.STANDALONE, "");

			breakSegment = true;
		} else {
			mifExporter.writePlaceable(
					encoder.decode(
							placeable,
							sourceLocale.getCode()),
					displayText,
					"x-unknown",

					PlaceableClosingType.STANDALONE, "");
		}
		return breakSegment;
	}
    
    /**
     * Process a text segment of a marker
     * 
     * @param segment
     *            text to be processed
     */
    @Override
    protected void processSegment(String segment) {
    	
        // Decoding here matches the decoding in isTranslatable, so the written text is the same
        // form that was judged.
        segment = encoder.decode(segment, sourceLocale.getCode());
        mifExporter.writeSegment(segment);
    }
}
