/*
 * Interface for a document built out of translatable blocks. Blocks are created or added, and a
 * paragraph order is recorded. rearrangeBlocks then lays out the output, and saveToFile writes it
 * to a named file.
 */
package org.brarimex.filters3.inx.model;

import org.dom4j.Document;
import org.brarimex.foundation.locale.Locale;

public interface TranslatableDocument {
    public void setTargetLanguage(Locale lang);
    public TranslatableBlock createBlock(String parId);
    public TranslatableBlock createBlock();
    public TranslatableBlock addBlock(TranslatableBlock block);
    public void addParagraphOrder(String parId);
    public TranslatableBlock getBlockByBlockId(int id);
    public int getNextAvailableBlockId();
    public void rearrangeBlocks();
    public Document getDocument();
    public void saveToFile(String filename);
}
