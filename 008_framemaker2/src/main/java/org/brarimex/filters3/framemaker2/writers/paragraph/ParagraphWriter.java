/*
 * Contract for writing one paragraph's content; ParagraphWriterFactory picks the implementation.
 */
package org.brarimex.filters3.framemaker2.writers.paragraph;

import org.brarimex.filters3.framemaker2.elements.Paragraph;

public interface ParagraphWriter {
    
    public void write(Paragraph paragraph);
    
}
