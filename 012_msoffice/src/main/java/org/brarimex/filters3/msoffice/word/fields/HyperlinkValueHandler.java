/*
 * Pulls the text between the first two double quotes out of a field code, and can write a
 * replacement back into that quoted span. saveNodeForUpdate records runs that come directly after
 * a type-88 field start, skipping bookmark ends in between. handleHyperlinkValueReplacement then
 * rewrites the run at the current position, once replacement has been enabled with
 * setUseHyperlinkValueReplacement. Every replacement resets the enable flag and the replacement
 * text, so the flag has to be set again before the next run.
 */
package org.brarimex.filters3.msoffice.word.fields;

import com.aspose.words.BookmarkEnd;
import com.aspose.words.FieldStart;
import com.aspose.words.Node;
import com.aspose.words.Run;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.msoffice.common.FiltersVersion;

public class HyperlinkValueHandler {

	/**
	 * Group 1 runs up to and including the first quote, group 2 lazily to the next quote, and
	 * group 3 is the rest from that quote; DOTALL lets any group span line breaks. For HYPERLINK
	 * "abc" \o x the groups are (HYPERLINK "), (abc) and (" \o x).
	 */
	private Pattern _hyperlinkValuePattern = Pattern.compile("(.*?\")(.*?)(\".*)", //$NON-NLS-1$
			Pattern.DOTALL);

	private boolean _useHyperlinkValueReplacement;

	private String _hyperlinkValueReplacement;

	private List<Run> _runsForUpdate = new ArrayList<Run>();

	/**
	 * Index into the saved runs; it must be below their count when a replacement is applied, or
	 * the list lookup throws.
	 */
	private int _postion = 0;

	private boolean _extractHyperlinkValue;

	/**
	 * Reset leaves replacement disabled. Saving runs is enabled only when both the hyperlink text
	 * key and the hyperlink value key are true.
	 */
	public HyperlinkValueHandler(Configuration wordConfiguration) {
		reset();
		_extractHyperlinkValue = wordConfiguration.getBoolean("word.translateHyperlinkText") //$NON-NLS-1$
				&& wordConfiguration.getBoolean("word.translateHyperlinkValue"); //$NON-NLS-1$
	}

	/**
	 * Returns an empty string when the field code holds fewer than two quotes.
	 */
	public String extractHyperlinkValue(String fieldValue) {
		String hyperlinkValue = ""; //$NON-NLS-1$
		Matcher matcher = getHyperlinkValuePattern().matcher(fieldValue);
		if (matcher.find()) {
			hyperlinkValue = matcher.group(2);
		}
		return hyperlinkValue;
	}

	/**
	 * Returns true whenever replacement is enabled, even if no run was saved. A run whose rewrite
	 * comes back empty keeps its text.
	 */
	public boolean handleHyperlinkValueReplacement(String hyperlinkValueReplacement)
			throws Exception {
		if (useHyperlinkValueReplacement()) {
			setHyperlinkValueReplacement(hyperlinkValueReplacement);
			if (!getRunsForUpdate().isEmpty()) {
				Run run = getRunsForUpdate().get(getPostionCounter());
				String replacedText = replaceHyperlinkValue(run.getText());
				if (StringUtils.isNotEmpty(replacedText)) {
					run.setText(replacedText);
				}
				// The list is cleared and the position set back to 0 only when the last saved run
				// was handled: with 3 runs, position 2 clears it, but position 1 does not.
				resetRunstListAndPosition();
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns an empty string if no replacement is set or the text has no quoted span.
	 */
	public String replaceHyperlinkValue(String fieldValue) {
		String hyperlinkValueReplacement = getHyperlinkValueReplacement();
		String replacedValue = ""; //$NON-NLS-1$

		if (StringUtils.isNotEmpty(hyperlinkValueReplacement)) {
			Matcher matcher = getHyperlinkValuePattern().matcher(fieldValue);
			if (matcher.find()) {
				replacedValue = matcher.group(1) + hyperlinkValueReplacement + matcher.group(3);
			}
		}
		// The reset runs even when nothing matched, so replacement is disabled after every call.
		reset();
		return replacedValue;
	}

	public void saveNodeForUpdate(Node structuredNode) {
		if (isExtractingHyperlinkValue()) {
			Node previousNode = structuredNode.getPreviousSibling();
			// Bookmark ends are skipped so a run still counts as directly following the field
			// start.
			while (previousNode instanceof BookmarkEnd) {
				previousNode = previousNode.getPreviousSibling();
			}

			if (structuredNode instanceof Run && previousNode instanceof FieldStart
					&& ((FieldStart) previousNode).getFieldType() == 88
					&& !FiltersVersion.isVersionUnderElevenFileAligning()) {
				getRunsForUpdate().add((Run) structuredNode);
			}
		}
	}

	public void setPosition(int postion) {
		_postion = postion;
	}

	public void setUseHyperlinkValueReplacement(boolean useHyperlinkValueReplacement) {
		_useHyperlinkValueReplacement = useHyperlinkValueReplacement;
	}

	public boolean useHyperlinkValueReplacement() {
		return _useHyperlinkValueReplacement;
	};

	private Pattern getHyperlinkValuePattern() {
		return _hyperlinkValuePattern;
	}

	private String getHyperlinkValueReplacement() {
		return _hyperlinkValueReplacement;
	}

	private int getPostionCounter() {
		return _postion;
	}

	private List<Run> getRunsForUpdate() {
		return _runsForUpdate;
	}

	private boolean isExtractingHyperlinkValue() {
		return _extractHyperlinkValue;
	}

	private void reset() {
		setUseHyperlinkValueReplacement(false);
		setHyperlinkValueReplacement(""); //$NON-NLS-1$
	}

	private void resetRunstListAndPosition() {
		if (getPostionCounter() + 1 == getRunsForUpdate().size()) {
			getRunsForUpdate().clear();
			setPosition(0);
		}
	}

	private void setHyperlinkValueReplacement(String hyperlinkValueReplacement) {
		_hyperlinkValueReplacement = hyperlinkValueReplacement;
	}
}
