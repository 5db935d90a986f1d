/*
 * Converts paragraph-difference markup to placeables and back. The three-argument createPlaceable
 * parses existing text into a DiagramParaFormatInfo, and the four-argument one builds text from a
 * differences string. Both use the format "<para differences={...}/>", so opening text built here
 * parses again to the same content when it has no line breaks.
 */
package org.brarimex.filters3.msoffice.visio;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class ParaDifferencesPlaceableType implements PlaceableType
{
	public static final String PARA_DIFFERENCES = "x-paraDifferences";
	
	/**
	 * Anchored at both ends with a greedy group, so "<para differences={a}{b}/>" yields "a}{b".
	 * Because '.' excludes line terminators, differences containing line breaks don't match.
	 */
	private static final Pattern PARA_DIFFERENCES_REGEX = Pattern.compile("^<para differences=\\{(.*)\\}/>$");
	private static final String PARA_DIFFERENCES_VALUE = "<para differences={%s}/>";
	private static final String PARA_DIFFERENCES_CLOSE = "</para differences>";

	public static ParaDifferencesPlaceableType createInstance()
	{
		return new ParaDifferencesPlaceableType();
	}
	
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
			PlaceableContentBuilder.PlaceableContent placeableContent,
			String id)
	{
		throw new RuntimeException("Not implemented 2");		
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableText)
	{
		throw new RuntimeException("Not implemented 1");		
	}

	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableText, String id)
	{
		ParaDifferencesPlaceable placeable = null;
		
		// Opening text that doesn't match the pattern yields null. Any other closing type is
		// wrapped as given, without parsing.
		if (closingType.equals(PlaceableClosingType.OPEN))
		{
			Matcher matcher = getRegex().matcher(placeableText);
			if (matcher.find()) 
			{	
			    String differencesText = matcher.group(1);
			    // Example: "<para differences={abc}/>" passes "abc" here.
			    DiagramParaFormatInfo differences = DiagramFormatUtils.getParaInfoFromPlaceable(differencesText);
			    
			    placeable = new ParaDifferencesPlaceable(closingType, placeableText, id);
			    placeable.setDifferences(differences);
			}
		}
		else
		{
			placeable = new ParaDifferencesPlaceable(closingType, placeableText, id);
		}
		
		return placeable;
	}

	public TypedPlaceable createPlaceable(PlaceableClosingType type, String differences, String index, String rid)
	{
		String placeableText = getPlaceableText(differences);
		ParaDifferencesPlaceable placeable;

		// Any closing type other than OPEN becomes CLOSE with the fixed closing text, so the
		// formatted differences text is used only for OPEN.
		if (type.equals(PlaceableClosingType.OPEN))
		{
			placeable = new ParaDifferencesPlaceable(PlaceableClosingType.OPEN, placeableText, index);
		}
		else
		{
			placeable = new ParaDifferencesPlaceable(PlaceableClosingType.CLOSE, PARA_DIFFERENCES_CLOSE, index);
		}
		placeable.setReferenceId(rid);
		
		return placeable;
	}

	/**
	 * Returns the same string the placeable constructor passes to PlaceableTypeHolder, so the type
	 * and its placeables agree.
	 */
	public String type()
	{
		return ParaDifferencesPlaceableType.PARA_DIFFERENCES;
	}

	private String getPlaceableText(String differences)
	{
		return String.format(PARA_DIFFERENCES_VALUE, differences);
	}
	
	private Pattern getRegex()
	{
		return PARA_DIFFERENCES_REGEX;
	}
}
