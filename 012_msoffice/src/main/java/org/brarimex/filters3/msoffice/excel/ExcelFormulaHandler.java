package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Cell;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.extraction.ExtractionSupport;

/**
 * Finds quoted literals in formulas and puts translated text back in their place, in order.
 */
public abstract class ExcelFormulaHandler {

	private static final String DOLLAR_SIGN = "$"; //$NON-NLS-1$

	private static final String DOUBLE_BACKSLASH = "\\\\"; //$NON-NLS-1$

	private static final String DOUBLE_QUOTE = "\""; //$NON-NLS-1$

	private static final String ESCAPED_DOLLAR_SIGN = "\\$"; //$NON-NLS-1$

	// Return groups (1) and (4) are quote signs.
	// Return group (2) is a translatable formula part.
	// Groups (1) and (4) must always contain corresponding,
	// consecutive quote signs - either single or double.
	private static final Pattern OLD_TRANSLATABLE_FORMULA_PART = Pattern.compile("([\"'])(([^\"']|\"\"|'')*)(\\1)"); //$NON-NLS-1$

	private static final String SINGLE_BACKSLASH = "\\"; //$NON-NLS-1$

	private static final String SINGLE_QUOTE = "'"; //$NON-NLS-1$

	// Group 1 is translatable formula part with double quotes.
	// Group 2 is translatable formula part with single quotes.
	private static final Pattern TRANSLATABLE_FORMULA_PART = Pattern.compile("\"([^\"]*)\"|'([^']*)'"); //$NON-NLS-1$

	private ExtractionSupport _extractionSupport;

	private Matcher _oldTranslatableFormulaPartMatcher;

	private boolean _preventTranslatingFormula;

	private StringBuilder _tempFormulaPartBuffer;

	private Matcher _translatableFormulaPartMatcher;

	private List<String> _translatedFormulaParts;

	private ExcelDocumentIterator.WorksheetNames _worksheetNames;

	ExcelFormulaHandler(final ExtractionSupport extractionSupport) {
		_extractionSupport = extractionSupport;
		_translatedFormulaParts = new ArrayList<String>();
		resetFormulaPartBuffer();
		_preventTranslatingFormula = false;
		// Regex matchers are created so that they can be reused.
		_oldTranslatableFormulaPartMatcher = OLD_TRANSLATABLE_FORMULA_PART.matcher(""); //$NON-NLS-1$
		_translatableFormulaPartMatcher = TRANSLATABLE_FORMULA_PART.matcher(""); //$NON-NLS-1$
	}

	protected abstract void addNewFormulaRange(Cell realCell, String range);

	protected void appendToFormulaPartBuffer(final String string) {
		getTempFormulaPartBuffer().append(string);
	}

	/**
	 * Returns true if the cell text has extractable quoted parts which the old
	 * regex does not find. If both regexes find extractable parts and any of
	 * them contains a quote, translating the formula is prevented.
	 * 
	 * @return a <code>boolean</code>
	 */
	protected boolean cellHaveFormulaPartWithQuote(final String cellText) {
		// Set text to check for translatable formula parts.
		setTranslatableFormulaPartMatcher(cellText);
		setOldTranslatableFormulaPartMatcher(cellText);
		if (hasTranslatableParts()) {
			if (!hasTranslatablePartsUsingOldRegex()) {
				// Returns true when the new regex finds extractable parts that the old regex does
				// not find.
				return true;
			}
			// A quote inside a part means doubled quotes were split apart, so replacing parts
			// would corrupt the formula.
			if (isQuoteInAnyTranslatablePart()) {
				setPreventTranslatingFormula(true);
			}
		}
		return false;
	}

	protected abstract boolean cellIsInAlreadyProcessedArray(Cell row, boolean b);

	protected void clear() {
		getTranslatedFormulaParts().clear();
	}

	/**
	 * Collect all translatable parts that appear in the current cell text.
	 * <P>
	 * A translatable part is any part of formula that is delimited with single
	 * quotes <code>'...'</code> or double quotes <code>"..."</code> and which
	 * can be successfully matched in extractor.
	 * 
	 * @return a <code>List&lt;String&gt;</code> containing translatable parts.
	 *         These parts do not include the delimiting single or double quotes
	 *         and have been added to the list in the order of their appearance
	 *         in the cell.
	 */
	protected List<String> collectTranslatableFormulaParts() {
		// A match where both groups are null keeps the previous value of this variable.
		String translatableFormulaPart = ""; // //$NON-NLS-1$
		ExtractionSupport extractionSupport = getExtractionSupport();
		List<String> translatableFormulaParts = new ArrayList<String>();
		Matcher translatableFormulaPartMatcher = getTranslatableFormulaPartMatcher();
		translatableFormulaPartMatcher.reset();
		while (translatableFormulaPartMatcher.find()) {
			String firstGroup = translatableFormulaPartMatcher.group(1);
			String secondGroup = translatableFormulaPartMatcher.group(2);
			if (firstGroup != null) {
				translatableFormulaPart = firstGroup;
			} else if (secondGroup != null) {
				translatableFormulaPart = secondGroup;
			}
			if (extractionSupport.isExtractable(translatableFormulaPart)) {
				translatableFormulaParts.add(translatableFormulaPart);
			}
		}
		return translatableFormulaParts;
	}

	protected void completeFormulaPart() {
		getTranslatedFormulaParts().add(getTempFormulaPartBuffer().toString());
		resetFormulaPartBuffer();
	}

	/**
	 * Escape both special replacement signs.
	 * <P>
	 * {@link Matcher#appendReplacement(StringBuffer, String)} wants the
	 * replacement argument to be clean before it executes the method.
	 */
	protected String escapeSpecialMatcherReplacementSigns(String string) {
		// Backslashes are escaped first; otherwise the backslashes added before each $ would be
		// doubled again.
		string = string.replace(SINGLE_BACKSLASH, DOUBLE_BACKSLASH);
		return string.replace(DOLLAR_SIGN, ESCAPED_DOLLAR_SIGN);
	}

	protected void finishAligningFormula(final Cell sourceCell, final Cell targetCell) {
		// This flag lasts for one formula only and is cleared here.
		if (getPreventTranslatingFormula()) {
			setPreventTranslatingFormula(false);
		} else {
			String formula = replaceFormulaParts();
			if (targetCell == null) {
				setFormulaOnCell(sourceCell, formula);
			} else {
				setFormulaOnCell(targetCell, formula);
			}
		}
		// Translated parts are always cleared so the next cell starts with an empty list.
		clear();
	}

	/**
	 * Get a reference to currently used extraction support object.
	 * 
	 * @return an instance of {@link ExtractionSupport}.
	 */
	protected ExtractionSupport getExtractionSupport() {
		return _extractionSupport;
	}

	/**
	 * Returns true if currently processed formula part has any unescaped quotes
	 * and should NOT be translated.
	 * 
	 * {@link #cellHaveFormulaPartWithQuote(String)}
	 * 
	 * @return a <code>boolean</code>
	 */
	protected boolean getPreventTranslatingFormula() {
		return _preventTranslatingFormula;
	}

	/**
	 * Get a current reference to the temporary string buffer where formula
	 * parts are put when they are collected.
	 * 
	 * @return a reference to a {@link StringBuilder} object.
	 */
	protected StringBuilder getTempFormulaPartBuffer() {
		return _tempFormulaPartBuffer;
	}

	/**
	 * Returns a reference to Matcher used for matching translatable parts of
	 * the formula.
	 * 
	 * @see #TRANSLATABLE_FORMULA_PART
	 * @return a {@link Matcher}.
	 */
	protected Matcher getTranslatableFormulaPartMatcher() {
		return _translatableFormulaPartMatcher;
	}

	/**
	 * Returns a reference to Matcher used for matching translatable parts of
	 * the formula.
	 * 
	 * @see #OLD_TRANSLATABLE_FORMULA_PART
	 * @return a {@link Matcher}.
	 */
	protected Matcher getTranslatableFormulaPartMatcherOld() {
		return _oldTranslatableFormulaPartMatcher;
	}

	/**
	 * Returns a reference to list of translated translatable parts.
	 * <P>
	 * Translated parts are parts which appear only in aligned file.
	 * 
	 * @return a <code>List&lt;String&gt;</code>.
	 */
	protected List<String> getTranslatedFormulaParts() {
		return _translatedFormulaParts;
	}

	/**
	 * Returns a list of all worksheet names of the workbook.
	 * 
	 * @return a {@link ExcelDocumentIterator.WorksheetNames}.
	 */
	protected ExcelDocumentIterator.WorksheetNames getWorksheetNames() {
		return _worksheetNames;
	}

	/**
	 * Consumes the matcher without resetting it, so it must follow a reset.
	 */
	protected boolean hasTranslatableParts() {
		Matcher translatableFormulaPartMatcher = getTranslatableFormulaPartMatcher();
		ExtractionSupport extractionSupport = getExtractionSupport();
		while (translatableFormulaPartMatcher.find()) {
			if (extractionSupport.isExtractable(translatableFormulaPartMatcher.group(1)) || extractionSupport.isExtractable(translatableFormulaPartMatcher.group(2))) {
				return true;
			}
		}
		return false;
	}

	protected boolean hasTranslatablePartsUsingOldRegex() {
		Matcher translatableFormulaPartMatcher = getTranslatableFormulaPartMatcherOld();
		ExtractionSupport extractionSupport = getExtractionSupport();
		while (translatableFormulaPartMatcher.find()) {
			if (extractionSupport.isExtractable(translatableFormulaPartMatcher.group(2))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if any quote (single or double) appears in any of
	 * translatable parts collected with {@link #collectTranslatableFormulaParts()} method.
	 * 
	 * @return a <code>boolean</code>.
	 */
	protected boolean isQuoteInAnyTranslatablePart() {
		List<String> translatableFormulaParts = collectTranslatableFormulaParts();
		for (int position = 0; position < translatableFormulaParts.size(); position++) {
			if (StringUtils.containsAny(translatableFormulaParts.get(position), "'\"")) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	protected String replaceFormulaParts() {
		int position = 0;
		ExtractionSupport extractionSupport = getExtractionSupport();
		StringBuffer formulaBuffer = new StringBuffer();
		List<String> translatedFormulaParts = getTranslatedFormulaParts();
		Matcher translatableFormulaPartMatcher = getTranslatableFormulaPartMatcher();
		translatableFormulaPartMatcher.reset();
		while (translatableFormulaPartMatcher.find()) {
			String firstGroup = translatableFormulaPartMatcher.group(1);
			String secondGroup = translatableFormulaPartMatcher.group(2);
			// Skips the same non-extractable parts that collection skipped, so positions stay in
			// line with translatedFormulaParts.
			if (!extractionSupport.isExtractable(firstGroup) && !extractionSupport.isExtractable(secondGroup)) {
				continue;
			}
			String quote = ""; //$NON-NLS-1$
			String translatableFormulaPart = ""; //$NON-NLS-1$
			if (firstGroup != null) {
				quote = DOUBLE_QUOTE;
				translatableFormulaPart = firstGroup;
			} else if (secondGroup != null) {
				quote = SINGLE_QUOTE;
				translatableFormulaPart = secondGroup;
			}
			if (getWorksheetNames() != null) {
				// Skipped worksheet names still use up a position, because a translated part was
				// collected for them.
				if (shouldSkipWorksheetTranslation(translatableFormulaPart)) {
					++position;
					continue;
				}
			}
			// Throws IndexOutOfBoundsException if fewer translated parts were collected than there
			// are matches.
			String translatedFormulaPart = translatedFormulaParts.get(position);
			translatedFormulaPart = escapeSpecialMatcherReplacementSigns(translatedFormulaPart);
			translatableFormulaPartMatcher.appendReplacement(formulaBuffer, (quote + translatedFormulaPart + quote));
			++position;
		}
		translatableFormulaPartMatcher.appendTail(formulaBuffer);
		return formulaBuffer.toString();
	}

	protected void resetFormulaPartBuffer() {
		_tempFormulaPartBuffer = new StringBuilder();
	}

	protected abstract void setFormulaOnCell(Cell targetCell, String formula);

	protected void setOldTranslatableFormulaPartMatcher(final String target) {
		_oldTranslatableFormulaPartMatcher.reset(target);
	}

	protected void setPreventTranslatingFormula(final boolean preventTranslatingFormula) {
		_preventTranslatingFormula = preventTranslatingFormula;
	}

	protected void setTranslatableFormulaPartMatcher(final String target) {
		_translatableFormulaPartMatcher.reset(target);
	}

	protected void setWorksheetNames(final ExcelDocumentIterator.WorksheetNames worksheetNames) {
		_worksheetNames = worksheetNames;
	}

	protected boolean shouldSkipWorksheetTranslation(final String translatableFormulaPart) {
		// Looks the part up by name; a name that is not listed is translated as usual.
		ExcelDocumentIterator.WorksheetName worksheetName = getWorksheetNames().getSheetNames().get(translatableFormulaPart);
		if (worksheetName == null) {
			return false;
		}
		if (worksheetName.quotesDisappeared()) {
			return true;
		}
		return false;
	}
}
