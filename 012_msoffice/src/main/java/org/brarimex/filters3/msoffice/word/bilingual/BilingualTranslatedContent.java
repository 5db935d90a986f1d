/*
 * Holds the source and target content of one translated unit together with a translation memory
 * score.
 */
package org.brarimex.filters3.msoffice.word.bilingual;

import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TranslatedContent;

public class BilingualTranslatedContent implements TranslatedContent
{

	private TranslatableContentBuilder.TranslatableContent _sourceContent = null;
	private TranslatableContentBuilder.TranslatableContent _targetContent = null;

	/**
	 * Defaults to 0 when setTmScore is never called.
	 */
	private int _tmScore = 0;

	public TranslatableContentBuilder.TranslatableContent getSourceContent()
	{
		return this._sourceContent;
	}

	public TranslatableContentBuilder.TranslatableContent getTargetContent()
	{
		return this._targetContent;
	}

	public int getTmScore()
	{
		return this._tmScore;
	}

	/**
	 * True only when no source content has been set, or when null was set; content that is present
	 * but holds no text still counts as not empty.
	 */
	public boolean isEmptySourceContent()
	{
		return this._sourceContent == null;
	}

	/**
	 * Follows the same null-only rule for the target side.
	 */
	public boolean isEmptyTargetContent()
	{
		return this._targetContent == null;
	}

	public void setSourceContent(TranslatableContentBuilder.TranslatableContent sourceContent)
	{
		this._sourceContent = sourceContent;
	}

	public void setTargetContent(TranslatableContentBuilder.TranslatableContent targetContent)
	{
		this._targetContent = targetContent;
	}

	public void setTmScore(int tmScore)
	{
		this._tmScore = tmScore;
	}

}
