package org.brarimex.filters3.framemaker2;

import java.util.List;

import org.brarimex.filters3.framemaker2.elements.Paragraph;
import org.brarimex.filters3.framemaker2.elements.SubParagraph;

/**
 * The interface {@link ParagraphSplitter} defines method signatures used to
 * check the splittability of paragraphs, and to split them.
 * 
 */
public interface ParagraphSplitter {

    /**
     * Checks if the given paragraph can be split or not.
     * 
     * @param paragraph
     *            the {@link Paragraph} to be checked for splittability
     * @return true if the paragraph is splittable, false otherwise
     */
    public boolean isSplittable(Paragraph paragraph);

    /**
     * Splits the given paragraph and returns a list of sub-paragraphs.
     * 
     * @param paragraph
     *            the {@link Paragraph} to be split
     * @return the list of sub-paragraphs
     */
    public List<SubParagraph> split(Paragraph paragraph);

}
