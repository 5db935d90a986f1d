package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.FontSetting;
import com.aspose.cells.FontSettingCollection;
import com.aspose.cells.Shape;
import com.aspose.cells.TextParagraph;

import java.util.LinkedList;
import java.util.Queue;

/**
 * It serves to support alignments for textboxes. It collects alignments for all
 * paragraphs at first, then after modification of the textbox text, it uses
 * stored order (queue collection is used deliberately) to put alignments to the
 * corresponding text paragraphs. It means that following prerequisites should
 * be followed: number of text paragraphs in the textbox remains the same after
 * translation order of paragraphs remains the same
 */
public class ExcelTextBoxHelper {

	private Queue<Integer> alignments = new LinkedList<Integer>();

	/**
	 * Alignments are stored first-in, first-out so they are reapplied to paragraphs in the order
	 * they were read.
	 */
	private Queue<Integer> getAlignments() {
		return alignments;
	}

	/**
	 * Before translation
	 */
	void collectAlignments(Shape shape) {
		FontSettingCollection fontSettings = shape.getTextBody();
		for (int i = 0; i < fontSettings.getCount(); i++) {
			FontSetting currentSetting = fontSettings.get(i);
			// Type 1 marks a text paragraph.
			if (currentSetting.getType() == 1) {
				TextParagraph textParagraph = (TextParagraph) (Object) currentSetting;
				getAlignments().add(textParagraph.getAlignmentType());
			}
		}
	}

	/**
	 * After translation
	 */
	void updateAlignments(Shape shape) {
		FontSettingCollection fontSettings = shape.getTextBody();
		for (int i = 0; i < fontSettings.getCount(); i++) {
			FontSetting currentSetting = fontSettings.get(i);
			// If the textbox now has more paragraphs than were collected, the extra ones keep
			// their current alignment because the queue is already empty.
			if (currentSetting.getType() == 1) {
				TextParagraph textParagraph = (TextParagraph) (Object) currentSetting;
				if (getAlignments().size() > 0) {
					textParagraph.setAlignmentType(getAlignments()
							.remove());
				}
			}
		}
	}
}
