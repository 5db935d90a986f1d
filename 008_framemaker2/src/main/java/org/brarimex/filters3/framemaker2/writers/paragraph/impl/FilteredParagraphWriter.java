/*
 * Writes a paragraph after the paragraph content filter splits its content into leading, main and
 * trailing parts. Only main objects pass through writeMifObject. Leading and trailing objects are
 * dropped, except fonts, which update the processed font without being written.
 */
package org.brarimex.filters3.framemaker2.writers.paragraph.impl;

import org.apache.commons.collections.IteratorUtils;
import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.configuration.MifConfiguration;
import org.brarimex.filters3.framemaker2.elements.Font;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.MifObjectType;
import org.brarimex.filters3.framemaker2.elements.Paragraph;
import org.brarimex.filters3.framemaker2.elements.content.FilteredObjectContent;
import org.brarimex.filters3.framemaker2.elements.content.ObjectContentFilterFactory;
import org.brarimex.filters3.framemaker2.elements.content.filter.ObjectContentFilter;
import org.brarimex.filters3.framemaker2.writers.paragraph.AbstractParagraphWriter;

public class FilteredParagraphWriter extends AbstractParagraphWriter {
    
    private ObjectContentFilter _paragraphContentFilter;
    
    public FilteredParagraphWriter(TranslatableContentBuilderHelper contentBuilderHelper,
            MifConfiguration configuration) {
        super(contentBuilderHelper, configuration);
        _paragraphContentFilter = ObjectContentFilterFactory.createParagraphContentFilter();
    }
    
    @Override
    public void write(Paragraph paragraph) {
        // Starts from the paragraph's inherited font, so a font state is set before any object is
        // handled.
        getFontPropertiesWriter().setProcessedFont(paragraph.getInheritedFont());

        // IteratorUtils.toList drains the paragraph's content iterator into a list, the form
        // filterContent takes.
        FilteredObjectContent filteredContent = getParagraphContentFilter().
                filterContent(IteratorUtils.toList(paragraph.createParagraphContentIterator()));
        
        // Leading fonts are applied in order, so the last one before the main content is the font
        // set when the main content starts.
        for (MifObject mifObject: filteredContent.getLeadingContent()) {
            handleUnnecessaryObject(mifObject);
        }
        
        for (MifObject mifObject: filteredContent.getMainContent()) {
            writeMifObject(mifObject);
        }

        // handle objects that should be "written" after paragraph main content
        for (MifObject mifObject: filteredContent.getTrailingContent()) {
            handleUnnecessaryObject(mifObject);
        }
    }
    
    private ObjectContentFilter getParagraphContentFilter() {
        return _paragraphContentFilter;
    }
    
    /**
     * Object types other than FONT are discarded here; a font only changes the processed font and
     * writes nothing itself.
     */
    private void handleUnnecessaryObject(MifObject mifObject) {
        if (MifObjectType.FONT == mifObject.getObjectType()) {
            getFontPropertiesWriter().setProcessedFont((Font) mifObject);
        }
    }
    
    
}
