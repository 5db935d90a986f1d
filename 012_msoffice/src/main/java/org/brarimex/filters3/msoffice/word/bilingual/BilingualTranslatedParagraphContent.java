/*
 * Holds the translated contents of one paragraph in an ordered, growable list.
 */
package org.brarimex.filters3.msoffice.word.bilingual;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.placeables.TranslatedContent;

public class BilingualTranslatedParagraphContent
{
	private List<TranslatedContent> _listOfTranslatedContent = new ArrayList<TranslatedContent>();

	/**
	 * Returns the live list, so callers add entries to it directly.
	 */
	public List<TranslatedContent> getListOfTranslatedContent()
	{
		return _listOfTranslatedContent;
	}

	public void setListOfTranslatedContent(
			List<TranslatedContent> listOfTranslatedContent)
	{
		_listOfTranslatedContent = listOfTranslatedContent;
	}

}
