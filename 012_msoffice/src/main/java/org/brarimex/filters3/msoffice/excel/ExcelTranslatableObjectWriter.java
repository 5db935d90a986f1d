/*
 * Turns ExcelObject instances into translatable content by feeding their text and formatting into
 * a single ExcelTranslatableContentBuilderHelper created in the constructor. That helper
 * accumulates content across calls until getTranslatableContent reads it. writeTranslatableObject
 * picks the text source by object type; formatted text goes through handleCharacters,
 * handleFontFormatting or handleSymbol, and plain text goes through handleText. handleText can
 * split the text with the configured regex before writeText hands it to the helper. Only cell and
 * cell-paragraph text is checked against the regex; titles, names, validations, formulas and
 * margin content are written directly.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Cell;
import com.aspose.cells.Font;
import com.aspose.cells.FontSetting;
import com.aspose.cells.Series;
import com.aspose.cells.Shape;
import com.aspose.cells.Title;
import com.aspose.cells.Validation;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.msoffice.common.StyleFontInfo;
import org.brarimex.filters3.msoffice.common.SymbolHelper;
import org.brarimex.filters3.msoffice.common.SymbolInfo;
import org.brarimex.filters3.msoffice.common.TranslatableContentBuilderHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.FontFormatInfo;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;

public class ExcelTranslatableObjectWriter {

	/**
	 * Shared sink for every write, so placeables and the current style state carry over from one
	 * object to the next.
	 */
	private TranslatableContentBuilderHelper _contentBuilderHelper;

	/**
	 * May be null, in which case checkForRegex writes the text without splitting it.
	 */
	private Pattern _regex;

	Locale _sourceLocale;

	public ExcelTranslatableObjectWriter(Pattern regex,
			Locale sourceLocale,
			SoftReturnStrategyType softReturnStrategyType) {
		_contentBuilderHelper = new ExcelTranslatableContentBuilderHelper(softReturnStrategyType);
		// The baseline style state is set before any content is written, so later style placeable
		// handling starts from no underline in Excel mode.
		_contentBuilderHelper.getCurrentStyleFontInfo().setUnderlineType(0);
		_contentBuilderHelper.getCurrentStyleFontInfo().setExcel(true);
		_regex = regex;
		setSourceLocale(sourceLocale);
	}

	public void writeTranslatableObject(ExcelObject translatableObject) throws Exception {
		switch (translatableObject.getObjectType()) {
		// A cell with no rich-text runs is written in one piece with its display font, or as a
		// symbol placeable when that font is a symbol font; otherwise the runs split the text.
		case CELL:
			Cell sourceCell = translatableObject.getSourceCell();
			Font cellFont = sourceCell.getDisplayStyle().getFont();
			boolean isSymbol = SymbolHelper.isSymbol(cellFont.getName());
			String cellText = ExcelUtils.getStringValue(sourceCell, getSourceLocale());
			FontSettings characters = new FontSettings();
			characters.addFontSettings(sourceCell.getCharacters());
			if (characters.isEmpty()) {
				if (isSymbol) {
					handleSymbol(cellFont, cellText);
				} else {
					handleFontFormatting(cellFont);
					handleText(cellText, true);
				}
			} else {
				handleCharacters(characters, cellText, cellFont, true, isSymbol);
			}

			break;
		case CELL_PARAGRAPH:
			Font textFont = translatableObject.getParagraphFont();
			String paragraphText = translatableObject.getParagraphText();
			isSymbol = SymbolHelper.isSymbol(textFont.getName());
			characters = translatableObject.getParagraphCharacters();
			// Unlike the CELL branch, a missing set of runs shows up here as a null FontSettings
			// rather than an empty one.
			if (characters == null) {
				if (isSymbol) {
					handleSymbol(textFont, paragraphText);
				} else {
					handleFontFormatting(textFont);
					handleText(paragraphText, true);
				}
			} else {
				handleCharacters(characters, paragraphText, textFont, true, isSymbol);
			}

			break;

		case CHART_TITLE:
			Title chartTitle = translatableObject.getChartTitle();
			writeChartText(chartTitle);
			break;
		case CHART_LEGEND_ENTRY:
			Series legendEntry = translatableObject.getLegendEntry();
			// The series display name is written as plain text, with no font placeables and no
			// regex splitting.
			String legendEntryName = legendEntry.getDisplayName();
			handleText(legendEntryName, false);
			break;

		case WORKSHEET:
			String workSheetName = translatableObject.getWorksheet().getName();
			handleText(workSheetName, false);
			break;
		case SHAPE:
			Shape shape = translatableObject.getShape();
			Font shapeFont = shape.getFont();
			String shapeText = shape.getText();
			List<FontSetting> characters2 = shape.getCharacters();
			writeShapeText(shapeFont, shapeText, characters2);
			break;
		case VALIDATION_INPUT_TITLE:
			Validation validation = translatableObject.getValidation();
			String validationInputTitle = validation.getInputTitle();
			handleText(validationInputTitle, false);
			break;
		case VALIDATION_INPUT_MESSAGE:
			validation = translatableObject.getValidation();
			String validationInputMessage = validation.getInputMessage();
			handleText(validationInputMessage, false);
			break;
		case VALIDATION_ERROR_TITLE:
			validation = translatableObject.getValidation();
			String validationErrorTitle = validation.getErrorTitle();
			handleText(validationErrorTitle, false);
			break;
		case VALIDATION_ERROR_MESSAGE:
			validation = translatableObject.getValidation();
			String validationErrorMessage = validation.getErrorMessage();
			handleText(validationErrorMessage, false);
			break;
		case VALIDATION_DROP_DOWN_LIST:
			validation = translatableObject.getValidation();
			// The drop-down list source is taken from the validation's first formula and written
			// as plain text.
			String validationDropDownString = validation.getFormula1();
			handleText(validationDropDownString, false);
			break;
		case FORMULA:
			ExcelFormulaHandler excelFormulaHandler = translatableObject.getExcelFormulaHandler();
			List<String> translatableFormulaParts = excelFormulaHandler.collectTranslatableFormulaParts();
			// A formula placeable separates consecutive parts, so three parts produce part,
			// placeable, part, placeable, part.
			for (int i = 0; i < translatableFormulaParts.size(); i++) {
				if (i != 0) {
					getContentBuilderHelper().addExcelFormulaPlaceable();
				}
				handleText(translatableFormulaParts.get(i), false);
			}
			break;
		case MARGIN_CONTENT:
			ExcelMarginContentHandler marginContentHandler = translatableObject.getMarginContentHandler();
			Map<String, List<ExcelMarginContent>> translatableSections = marginContentHandler.getTranslatableSections();
			// Each section is introduced by a placeable carrying its position, followed by its
			// parts in list order; sections follow the key order of the returned map.
			for (String sectionName : translatableSections.keySet()) {
				getContentBuilderHelper().addMarginSectionPlaceable(marginContentHandler.getSectionPosition(sectionName));
				List<ExcelMarginContent> sectionParsedContent = translatableSections.get(sectionName);
				for (ExcelMarginContent marginContentPart : sectionParsedContent) {
					// Command parts become command placeables; only the remaining parts are
					// written as text.
					if (marginContentPart.isCommand()) {
						getContentBuilderHelper().addMarginContentCommandPlaceable(marginContentPart.getContent());
					} else {
						handleText(marginContentPart.getContent(), false);
					}
				}
			}
			break;
		default:
			// do nothing
		}
	}

	/**
	 * Splits the text around each match of the regex; for the pattern \d+ and "a12b", "a" is
	 * written as text, "12" becomes a regex placeable, and then "b" is written.
	 */
	private void checkForRegex(String text) {
		Pattern pattern = getRegex();
		if (pattern == null) {
			writeText(text);
			return;
		}

		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			// The reset is needed because the find used for the test consumed the first match,
			// which the loop must see again.
			matcher.reset();
			TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();
			for (; matcher.find();) {

				StringBuffer buffer = new StringBuffer();
				// With an empty replacement, the buffer receives only the text between the
				// previous match and this one.
				matcher.appendReplacement(buffer, "");
				writeText(buffer.toString());
				contentBuilderHelper.addRegexPlaceable(matcher.group());
			}

			StringBuffer buffer = new StringBuffer();
			matcher.appendTail(buffer);
			writeText(buffer.toString());
		} else {
			writeText(text);
		}
	}

	/**
	 * The symbol text is kept as UTF-8 bytes together with the font name and its format info.
	 */
	private SymbolInfo createSymbolInfo(Font font, String text) {
		FontFormatInfo fontFormatInfo = ExcelUtils.createFontFormatInfo(font);
		String symbolFontName = font.getName();
		SymbolInfo symbolInfo = new SymbolInfo(fontFormatInfo,
				symbolFontName, text.getBytes(StandardCharsets.UTF_8));
		return symbolInfo;
	}

	protected TranslatableContentBuilder.TranslatableContent getTranslatableContent() {
		return getContentBuilderHelper().getTranslatableContent();
	}

	private TranslatableContentBuilderHelper getContentBuilderHelper() {
		return _contentBuilderHelper;
	}

	private Pattern getRegex() {
		return _regex;
	}

	private Locale getSourceLocale() {
		return _sourceLocale;
	}

	/**
	 * Walks the text one position at a time and consumes runs in index order: text before a run's
	 * start uses the base font, the run uses its own font, and anything after the last run uses
	 * the base font again. For "Hello World" with one run at 6 of length 5, "Hello " is written
	 * with cellFont and "World" with the run font. A run is matched only when the scan lands
	 * exactly on its start, so runs are expected to be sorted and non-overlapping.
	 */
	private void handleCharacters(FontSettings charactersArray, String text, Font cellFont, boolean checkForRegex,
			boolean isCellSymbol) {
		int charactersLength = charactersArray.count();
		int textLength = text.length();
		int richTextCounter = 0;
		int textStart = 0;
		int textPosition = 0;
		// Empty text skips the loop, so nothing is written.
		while (textPosition < textLength) {
			if (richTextCounter < charactersLength) {
				FontSettingHolder characters = charactersArray.getByIndex(richTextCounter);
				Font charactersFont = characters.getFont();
					boolean isCharactersSymbol = SymbolHelper.isSymbol(charactersFont.getName());
					int richTextStart = characters.getStartIndex();
					if (textPosition == richTextStart) {
						if (textStart < textPosition) {
							String textToWrite = text.substring(textStart, textPosition);
							if (isCellSymbol) {
								handleSymbol(cellFont, textToWrite);
							} else {
								handleFontFormatting(cellFont);
								handleText(textToWrite, checkForRegex);
							}
						}
						int richTextLength = characters.getLength();
						String textToWrite = text.substring(richTextStart, richTextLength + richTextStart);
						if (isCharactersSymbol) {
							handleSymbol(charactersFont, textToWrite);
						} else {
							handleFontFormatting(characters.getFont());
							handleText(textToWrite, checkForRegex);
						}

						// Jumps past the run, so the next plain segment starts right after it.
						textPosition += richTextLength;
						textStart = textPosition;
						richTextCounter++;
					} else {
						textPosition++;
					}
			}
			else {
				// All runs are used up: the remainder is written with the base font, and setting
				// the position to the end stops the loop.
				String textToWrite = text.substring(textStart, textLength);
				if (isCellSymbol) {
					handleSymbol(cellFont, textToWrite);
				} else {
					handleFontFormatting(cellFont);
					handleText(textToWrite, checkForRegex);
				}

				textPosition = textLength;
			}
		}
	}

	/**
	 * Emits font-format placeables and then style placeables for the given font, so the helper can
	 * close or open formatting to match it.
	 */
	private void handleFontFormatting(Font font) {
		FontFormatInfo fontFormatInfo = ExcelUtils.createFontFormatInfo(font);
		TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();
		contentBuilderHelper.handleFontFormatPlaceables(fontFormatInfo);

		StyleFontInfo styleFontInfo = ExcelUtils.createStyleFontInfo(font);
		contentBuilderHelper.handleStylePlaceables(styleFontInfo);
	}

	/**
	 * Symbol fonts get style placeables and a single symbol placeable, with no font-format
	 * placeables and no text writing.
	 */
	private void handleSymbol(Font font, String text) {
		TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();
		contentBuilderHelper.handleStylePlaceables(ExcelUtils.createStyleFontInfo(font));
		SymbolInfo symbolInfo = createSymbolInfo(font, text);
		contentBuilderHelper.addSymbolPlaceable(symbolInfo);
	}

	/**
	 * A true flag routes the text through regex splitting; false writes it directly.
	 */
	private void handleText(String text, boolean checkForRegex) {
		if (checkForRegex) {
			checkForRegex(text);
		} else {
			writeText(text);
		}
	}

	private void setSourceLocale(Locale sourceLocale) {
		_sourceLocale = sourceLocale;
	}

	/**
	 * Follows the same logic as the CELL branch, except that the regex is never applied to chart
	 * titles.
	 */
	private void writeChartText(Title title) {
		Font chartFont = title.getFont();
			boolean isSymbol = SymbolHelper.isSymbol(chartFont.getName());
			String chartText = title.getText();
			FontSettings characters = new FontSettings();
			characters.addFontSettings(title.characters());
			if (characters.isEmpty()) {
				if (isSymbol) {
					handleSymbol(chartFont, chartText);
				} else {
					handleFontFormatting(chartFont);
					handleText(chartText, false);
				}
			} else {
				handleCharacters(characters, chartText, chartFont, false, isSymbol);
			}
	}

	/**
	 * A null run list writes the whole shape text with the shape font; otherwise the runs are
	 * converted to FontSettings and split as for cells, without the regex.
	 */
	private void writeShapeText(Font font, String shapeText, List<FontSetting> charactersList) {
		boolean isSymbol = SymbolHelper.isSymbol(font.getName());
		if (charactersList == null) {
			if (isSymbol) {
				handleSymbol(font, shapeText);
			} else {
				handleFontFormatting(font);
				handleText(shapeText, false);
			}
		} else {
			FontSettings characters = new FontSettings();
			characters.addFontSettings(charactersList.toArray(new FontSetting[charactersList.size()]));
			handleCharacters(characters, shapeText, font, false, isSymbol);
		}
	}

	/**
	 * Every text segment goes to the helper with writePlaceable set to true.
	 */
	private void writeText(String textToWrite) {
		getContentBuilderHelper().writeText(textToWrite, true);
	}
}
