/*
 * Splits an index entry's field runs around the first two quotes that are not escaped by a
 * backslash, editing the runs in place. Text up to and including the opening quote goes to the
 * start value, text from the closing quote on goes to the end value, and only the quoted text
 * stays in the runs. An empty list leaves the previous results as they were.
 */
package org.brarimex.filters3.msoffice.word.fields;

import com.aspose.words.Run;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.msoffice.word.Messages;

class IndexEntryParser {

	/**
	 * Matches either a quote at the very start of the text or any character except a backslash
	 * followed by a quote, so the match always ends just after the quote.
	 */
	private static final Pattern QUOTE_PATTERN = Pattern.compile("^\"|[^\\\\]\""); //$NON-NLS-1$

	private static final String BACKSLASH_SIGN = "\\"; //$NON-NLS-1$

	private String _fieldStart = ""; //$NON-NLS-1$

	private String _fieldEnd = ""; //$NON-NLS-1$

	String getFieldEndValue() {
		return _fieldEnd;
	}

	String getFieldStartValue() {
		return _fieldStart;
	}

	void parse(List<Run> fieldRuns) {

		if (!fieldRuns.isEmpty()) {

			int quoteCounter = 0;

			StringBuffer fieldStartBuffer = new StringBuffer();
			StringBuffer fieldEndBuffer = new StringBuffer();

			try {
				// If true indicates that previous run text ends with backslash
				// "\".
				boolean previousRunEndsWithBackslash = false;
				for (Run run : fieldRuns) {
					String runText = run.getText();

					Matcher matcher = QUOTE_PATTERN.matcher(runText);
					if (matcher.find() && quoteCounter < 2) {
						// A quote at the start of a run that follows a run ending in a backslash
						// is escaped, so the first match is kept consumed and the scan goes on
						// after it; in every other case the scan starts over from the beginning.
						if (matcher.end() != 1 || !previousRunEndsWithBackslash) {
							matcher.reset();
						}

						int previousMatchEnd = 0;
						while (matcher.find()) {
							if (quoteCounter == 0) {
								int matcherEnd = matcher.end();
								fieldStartBuffer.append(runText.substring(0, matcherEnd));
								run.setText(runText.substring(matcherEnd));
								previousMatchEnd = matcherEnd;
							} else if (quoteCounter == 1) {
								int matcherEnd = matcher.end();
								// For the run ab"cd"e the first match ends at 3, so the start
								// value gets ab" and the run becomes cd"e; the second match ends
								// at 6, so the run keeps cd and the end value gets "e.
								run.setText(runText.substring(previousMatchEnd, matcherEnd - 1));
								fieldEndBuffer.append(runText.substring(matcherEnd - 1));
								previousMatchEnd = matcherEnd;
							} else {
								break;
							}
							quoteCounter++;
						}

					} else if (quoteCounter == 0) {
						fieldStartBuffer.append(runText);
						run.setText(""); //$NON-NLS-1$

					} else if (quoteCounter >= 2) {
						fieldEndBuffer.append(runText);
						run.setText(""); //$NON-NLS-1$
					}

					previousRunEndsWithBackslash = runText.endsWith(BACKSLASH_SIGN);
				}

			} catch (Exception e) {
				// Any failure while reading or changing the runs is rethrown as a RuntimeException
				// with a localized message.
				throw new RuntimeException(Messages.getString("IndexEntryParser.0"), e); //$NON-NLS-1$
			}

			_fieldStart = fieldStartBuffer.toString();
			_fieldEnd = fieldEndBuffer.toString();

		}
	}
}
