/*
 * Collects blocks in creation order. Block ids are assigned sequentially from 0, and paragraph ids
 * 1, 2, ... are generated where a block lacks one. A list of distinct paragraph ids records the
 * order to use. rearrangeBlocks builds a fresh XLIFF builder from the stored locales,
 * paragraphs-per-page and configuration, and emits one XLIFF paragraph per block. Blocks whose
 * paragraph id is not recorded come first; the rest follow, grouped in recorded order. saveToFile
 * and getTxlfBuilder use the builder that rearrangeBlocks creates.
 */
package org.brarimex.filters3.inx.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.dom4j.Document;
import org.brarimex.filters3.inx.config.INXXliffConfigurationConverter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.XliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

/**
 * <p>This class should support the following generic translatable structure</p>
 * <p>
 *    Format => &lt;blocklist&gt;<br>
 *     &lt;block id="" parid=""&gt;BLOCK 1&lt;/block&gt;<br>
 *     &lt;block id="" parid=""&gt;BLOCK 2&lt;/block&gt;<br>
 *     &lt;block id="" parid=""&gt;BLOCK 3&lt;/block&gt;<br> 
 * &lt;/blocklist&gt;<br>
 * </p>
 * <p>Blocks within this document without a paragraph Id will be treated as unique paragraphs.</p>
 * @see TranslatableDocument
 */
public class TxlfTranslatableDocument implements TranslatableDocument {
    
    /**
     * Data type given to the XLIFF builder.
     */
    private static final String DATA_TYPE = "inx";
    public static final String CURRENT_FILTER_VERSION = "1";
    
    /**
     * Distinct paragraph ids, kept in the order each was first recorded.
     */
    private ArrayList<String> paragraphOrder = new ArrayList<String>();
    private ArrayList<TxlfTranslatableBlock> blockList = new ArrayList<TxlfTranslatableBlock>();
    /**
     * Starts at -1 so that the first pre-increment hands out block id 0.
     */
    private int lastBlockId = -1;
    /**
     * Starts at 0 so that the first generated paragraph id is "1".
     */
    private int dummyParagraphId = 0;
    private DefaultXliffBuilder txlfBuilder;
    private Locale srcLocale;
    private Locale tgtLocale;
    private String origFilename;
    
    private int paraPerPage;
    private Configuration config;
    
    public TxlfTranslatableDocument(Locale sourceLocale, String originalFilename, int paraPerPage, Configuration config) {
        this.srcLocale = sourceLocale;
        this.origFilename = originalFilename;
        this.paraPerPage = paraPerPage;
        this.config = config;
    }
    
    @Override
    public void setTargetLanguage(Locale lang) {
        this.tgtLocale = lang;
    }
    
    @Override
    public TranslatableBlock createBlock(String parId) {
        // The block gets the next sequential id and the caller's paragraph id, and is appended to
        // the list.
        TxlfTranslatableBlock transBlock = new TxlfTranslatableBlock(++lastBlockId, parId);
        blockList.add(transBlock);
        return transBlock;
    }

    @Override
    public TranslatableBlock createBlock() {
        // A block created without a paragraph id gets its own generated id, so it forms a
        // paragraph of its own.
        String paragraphId = String.valueOf(++dummyParagraphId);
        TxlfTranslatableBlock transBlock = new TxlfTranslatableBlock(++lastBlockId, paragraphId);
        blockList.add(transBlock); 
        return transBlock;
    }
    
    @Override
    public TranslatableBlock addBlock(TranslatableBlock block) {
        // Only this implementation is accepted, because rearrangeBlocks reads its content builder
        // directly.
        if (!(block instanceof TxlfTranslatableBlock)) throw new RuntimeException("Cannot add generic TranslatableBlock to TxmlTranslatableBlock");
        TxlfTranslatableBlock txlfBlock = (TxlfTranslatableBlock)block;
        
        // Only missing ids are filled in. A block with a preset paragraph id or block id keeps it.
        if (!txlfBlock.hasParagraphId()) { //block doesn't have paragraph Id, create one
            txlfBlock.setParagraphId(String.valueOf(++dummyParagraphId));
        }
        if (!txlfBlock.hasBlockId()) {
            txlfBlock.setBlockId( ++lastBlockId);
        }
        
        blockList.add(txlfBlock);
        return block;
    }
    
    @Override
    public void addParagraphOrder(String paragraphId) {
        
        // Splits on the regex "o_|rc_" and keeps the second piece with double quotes removed.
        // Example: "\"o_12\"" splits into "\"" and "12\"", and "12" is recorded. An id that
        // contains neither marker is recorded unchanged.
        String[] parComponents = paragraphId.split("o_|rc_");
        if (parComponents != null && parComponents.length > 1) {
            // The duplicate check keeps each id at its first recorded position.
            if (!paragraphOrder.contains(parComponents[1].replace("\"", ""))) paragraphOrder.add(parComponents[1].replace("\"", ""));
        } else {
            if (!paragraphOrder.contains(paragraphId)) paragraphOrder.add(paragraphId);
        }
        
        
    }

    @Override
    public TranslatableBlock getBlockByBlockId(int blockId) {
        // Linear scan in creation order. It returns the first matching block, or null when none
        // matches.
        for(TxlfTranslatableBlock block : blockList) {
            if (block.getBlockId() == blockId) return block;
        }
        return null;
    }

    @Override
    public int getNextAvailableBlockId() {
        // Reports the id the next created block would receive, without reserving it.
        return lastBlockId+1;
    }
    
    @Override
    public void rearrangeBlocks() {
        
        // A new builder is made on every call, so calling this again rebuilds the output from
        // scratch.
        txlfBuilder = new DefaultXliffBuilder(srcLocale, origFilename, DATA_TYPE);
        txlfBuilder.setParagraphsPerPage(paraPerPage);
        txlfBuilder.setCanAddFormatting(false);
        // The target locale is set only if setTargetLanguage was called beforehand.
        if (tgtLocale != null) txlfBuilder.setTargetLocale(tgtLocale);
        txlfBuilder.addFiltersVersion(CURRENT_FILTER_VERSION);
        txlfBuilder.addFiltersConfiguration(config, new INXXliffConfigurationConverter());
        
        List<TxlfTranslatableBlock> sortedParBlocks = new ArrayList<TxlfTranslatableBlock>();
        List<TxlfTranslatableBlock> sortedBlocks = new ArrayList<TxlfTranslatableBlock>();
        // sortedBlocks starts as a copy of every block. Each block that matches a recorded
        // paragraph id is removed from it, so only unmatched blocks remain.
        sortedBlocks.addAll(blockList);
        //First sort blocks for regular text
        for(String parId : paragraphOrder) {
            for(TxlfTranslatableBlock block : blockList) {
                if (block.getParagraphId().equals(parId)) {                    
                    sortedParBlocks.add(block);
                    sortedBlocks.remove(block);
                }
            }
        }
        // Example: blocks A with paragraph "1", B with "x" and C with "2", with the order ["2",
        // "1"], give B, C, A.
        sortedBlocks.addAll(sortedParBlocks);
        
        for(TxlfTranslatableBlock block : sortedBlocks) {
            XliffParagraph para = txlfBuilder.addParagraph(block.contentBuilder.getTranslatableContent());
            // Stores the block id on the emitted paragraph as its original block.
            para.setOriginalBlock(String.valueOf(block.getBlockId()));
        }
        
    }

    @Override
    public Document getDocument() {
        return null;
    }
    
    @Override
    public void saveToFile(String filename) {
        // Writes through the builder created by rearrangeBlocks.
        txlfBuilder.save(new File(filename));
    }

    public XliffBuilder getTxlfBuilder() {
        return txlfBuilder;
    }
    
    
}
