/*
 * Gives paragraph splitters two shared helpers: a test for whether a MIF object is a hard-return
 * character, and a builder that turns a run of split-off content into a sub-paragraph carrying a
 * copy of the parent paragraph's inherited font.
 */
package org.brarimex.filters3.framemaker2;

import java.util.List;

import org.brarimex.filters3.framemaker2.elements.Char;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.MifObjectType;
import org.brarimex.filters3.framemaker2.elements.Paragraph;
import org.brarimex.filters3.framemaker2.elements.ParagraphLine;
import org.brarimex.filters3.framemaker2.elements.SubParagraph;

public abstract class AbstractParagraphSplitter implements ParagraphSplitter {

    protected boolean isHardReturnChar(MifObject mifObject) {
        // The null check and the CHAR type test come first, so the cast to Char is only reached
        // for objects of that type.
        return (mifObject != null) && (mifObject.getObjectType() == MifObjectType.CHAR) && (((Char) mifObject).getType() == Char.CharType.HARD_RETURN);
    }

    protected SubParagraph createSubParagraph(List<MifObject> subParagraphContent, Paragraph paragraph) {
        SubParagraph subParagraph = new SubParagraph();
        subParagraph.setInheritedFont(paragraph.getInheritedFont().createCopy());
        // Empty content still yields a sub-paragraph with one blank line rather than one with no
        // lines.
        if (subParagraphContent.isEmpty()) {
            subParagraph.addParagraphLine(new ParagraphLine());
        } else {
            subParagraph.updateContent(subParagraphContent);
        }
        return subParagraph;
    }
}
