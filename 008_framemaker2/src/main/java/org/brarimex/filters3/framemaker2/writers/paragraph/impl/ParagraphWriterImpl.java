/*
 * Writes every object of a paragraph in document order, walking its lines one after another and
 * passing each object to writeMifObject, after setting the paragraph's inherited font as the
 * processed font.
 */
package org.brarimex.filters3.framemaker2.writers.paragraph.impl;

import java.util.List;

import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.configuration.MifConfiguration;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.Paragraph;
import org.brarimex.filters3.framemaker2.elements.ParagraphLine;
import org.brarimex.filters3.framemaker2.writers.paragraph.AbstractParagraphWriter;

public class ParagraphWriterImpl extends AbstractParagraphWriter {

    public ParagraphWriterImpl(TranslatableContentBuilderHelper contentBuilderHelper, MifConfiguration configuration) {
        super(contentBuilderHelper, configuration);
    }

    @Override
    public void write(Paragraph paragraph) {
        // Sets the processed font before any line because the font-properties writer is created
        // once and reused across calls to write.
        getFontPropertiesWriter().setProcessedFont(paragraph.getInheritedFont());
        List<ParagraphLine> paragraphLines = paragraph.getParagraphLines();
        
        // Nothing is written between lines, so the objects of all lines form one continuous run.
        for (ParagraphLine paragraphLine : paragraphLines) {
            List<MifObject> lineContent = paragraphLine.getLineContent();
            
            for (MifObject mifObject : lineContent) {
                writeMifObject(mifObject);
            }            
        }        
    }

}
