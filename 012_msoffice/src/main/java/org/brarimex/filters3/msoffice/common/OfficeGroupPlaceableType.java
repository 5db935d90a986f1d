/*
 * Creates group placeables and splits their text into bookmark placeables. getPlaceableContents
 * finds tag-shaped substrings with a regular expression, keeps only those containing "bookmark",
 * and pairs them by exact text: the first occurrence becomes a START placeable and is remembered
 * in a static list, and the next identical one becomes an END and is removed from that list. The
 * index counter and the list are static and shared by every instance and thread, and
 * createInstance must run first because both start as null.
 */
package org.brarimex.filters3.msoffice.common;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.msoffice.word.placeables.WordBookmarkPlaceableType;
import org.brarimex.foundation3.placeables.DefaultPlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class OfficeGroupPlaceableType implements PlaceableType {

    public static final String GROUP_PLACEABLE_TYPE = "x-placeable-group";
    public static final String BOOKMARK = "bookmark";
    /**
     * Matches an opening, closing or self-closing tag with optional name="value" attributes.
     */
    private static final Pattern GROUP_CONTENT_SPLITTER = Pattern
            .compile("</?\\w+?(\\s?(\\w+=\\\"((.(?!/?></?))*|.)+\\\"))*/?>");
    private static final Pattern BOOKMARK_FINDER = Pattern.compile(BOOKMARK);

    private static String _index;
    private static List<String> _contentComparator;

    /**
     * Resets the shared state: it empties the list and sets the index to "0", so the first
     * bookmark found afterwards gets index "1".
     */
    public static OfficeGroupPlaceableType createInstance() {
        _contentComparator = new ArrayList<String>();
        setIndex(String.valueOf(0));
        return new OfficeGroupPlaceableType();
    }
    
    public static TypedPlaceable createOfficeGroupPlaceable(PlaceableContentBuilder.PlaceableContent content, String index) {
    	return new OfficeGroupPlaceable(content, index);
    }
    
    /**
     * Adds each holder's text as its own text piece, in list order.
     */
    public static PlaceableContentBuilder.PlaceableContent createPlaceableContentFromTextHolderList(List<TextHolder> contentList) {
    	PlaceableContentBuilder content = new DefaultPlaceableContentBuilder();
    	for (int i = 0; i < contentList.size(); i++) {
    		content.addText(contentList.get(i).getText());
    	}
    	return content.getPlaceableContent();
    }
    
    private static List<String> getContentComparator() {
        return _contentComparator;
    }

    private static String getIndex() {
        return _index;
    }

    /**
     * Parses the decimal string, adds one and stores the result back; for example, "3" becomes
     * "4".
     */
    private static void incrementPlaceableContetnt() {
        int counter = Integer.parseInt(getIndex());
        counter++;
        setIndex(String.valueOf(counter));
    }
    
    private static void setIndex(final String index) {
        _index = index;
    }

    /**
     * Parses the text into bookmark holders first, then rebuilds the content from their texts, so
     * any text that is not a matched bookmark tag is dropped.
     */
    public TypedPlaceable createOfficeGroupPlaceable(String text, String index) {
        PlaceableContentBuilder.PlaceableContent content = createPlaceableContentFromTextHolderList(getPlaceableContents(text));
        return new OfficeGroupPlaceable(content, index);
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent placeableContent,
            String index) {
        return null;
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, String index) {
    	return null;
    }
    
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String text,
            final String index) {
    	PlaceableContentBuilder contentbuilder = new DefaultPlaceableContentBuilder(); 
    	contentbuilder.addText(text);
    	PlaceableContentBuilder.PlaceableContent content = contentbuilder.getPlaceableContent();
        return new OfficeGroupPlaceable(content, index);
    }
    
    public String type() {
        return GROUP_PLACEABLE_TYPE;
    }

    protected List<TextHolder> getPlaceableContents(final String text) {
    	
        List<String> comparator = getContentComparator();
        List<TextHolder> contentList = new LinkedList<TextHolder>();
        Matcher splitMatcher = GROUP_CONTENT_SPLITTER.matcher(text);

        while (splitMatcher.find()) {
            String placeableText = text.substring(splitMatcher.start(), splitMatcher.end());
            // The search is case-sensitive and looks anywhere in the tag, including attribute
            // values; tags without the word produce no holder.
            Matcher findMatcher = BOOKMARK_FINDER.matcher(placeableText);
            if (findMatcher.find()) {
            	// Incremented before either branch, so a start and its end get distinct indexes;
            	// for example, two identical tags right after createInstance get "1" and "2".
            	incrementPlaceableContetnt();
            	// Pairing is by identical matched text, so a start tag and an end tag whose
            	// strings differ are both treated as starts.
            	if (comparator.contains(placeableText)) {
            		contentList.add(
            				WordBookmarkPlaceableType.END.createPlaceable(PlaceableClosingType.STANDALONE, placeableText, getIndex()));
            		comparator.remove(placeableText);
            	} else {
            		contentList.add(
            				WordBookmarkPlaceableType.START.createPlaceable(PlaceableClosingType.STANDALONE, placeableText, getIndex()));
            		comparator.add(placeableText);
            	}
            }
        }
    	
        return contentList;
    }
}
