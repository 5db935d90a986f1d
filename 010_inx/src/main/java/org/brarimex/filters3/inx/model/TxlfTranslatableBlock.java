/*
 * Builds one block's content in an XLIFF segment builder. Text is decoded from XML entities before
 * it is appended. Each placeholder becomes a standalone typed placeable, numbered 1, 2, 3 and so
 * on within the block. Consecutive updatePlaceable calls of the same type are merged into one
 * pending placeable. That pending placeable is written only when addText follows, or when
 * updatePlaceable brings a different type.
 */
package org.brarimex.filters3.inx.model;

import java.util.List;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xml.XmlUtils;

public class TxlfTranslatableBlock implements TranslatableBlock {
    
    /**
     * This array is indexed by PlacableType ordinal: DEFAULT maps to "", LINEBREAK to "lb",
     * UNKNOWN to "x-unknown". Its order must match the enum's declaration order.
     */
    String[] txlfPlacableType = {"", "lb", "x-unknown"}; 

    // Xliff block fields
    String srcParagraphId; // Which paragraph does the block belong to
    /**
     * The value -1 means no id has been assigned, and hasBlockId tests for exactly that value.
     */
    int blockId = -1; // optional feature

    /**
     * Next placeable id, starting at 1. addPlaceable increments it, so ids are unique and
     * ascending within this block.
     */
    int counter = 1;
    
    XliffTranslatableContentBuilder contentBuilder;
    
    /**
     * Content of the merged placeable that has not been written yet. An empty buffer means nothing
     * is pending.
     */
    StringBuffer hangingPlaceable = new StringBuffer();
    /**
     * Type of the pending placeable, or null when none is pending. updatePlaceable compares
     * against it to decide between merging and flushing.
     */
    TranslatableBlock.PlacableType hangingPlaceableType = null;

    /**
     * Package-private constructor that the document uses to give the block its sequential id and a
     * paragraph id.
     */
    TxlfTranslatableBlock(int blockId, String parId) {
        this.blockId = blockId;
        this.srcParagraphId = parId;
        contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
    }    
    
    /**
     * Leaves blockId at -1 and the paragraph id null. TxlfTranslatableDocument.addBlock fills in
     * whichever of the two is missing.
     */
    public TxlfTranslatableBlock() {
        contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
    }
    
    public TxlfTranslatableBlock(String parId) {
        this.srcParagraphId = parId;
        contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
    }
    
    @Override
    public void addText(String text) {
        // Flushes the pending placeable first, so that it lands before this text in the segment.
        // After the flush the pending state is reset.
        if (hangingPlaceable.length() > 0) {
            addPlaceable(hangingPlaceable.toString(), hangingPlaceableType);
            hangingPlaceableType = null;
            hangingPlaceable = new StringBuffer();
        }
        // Entities in the incoming text are decoded before it is stored.
        contentBuilder.addText(XmlUtils.decodeXmlEntities(text));
    }

    @Override
    public void addPlaceable(String content, TranslatableBlock.PlacableType type) {
        
        XliffPlaceableContentBuilder tagBuilder = new XliffPlaceableContentBuilder();
        tagBuilder.addText(content);
        
        // Every placeable is created as standalone, never as an opening or closing pair.
        PlaceableClosingType posType = PlaceableClosingType.STANDALONE;
        PlaceableTypeHolder placeabletype = PlaceableTypeHolder.createInstance(txlfPlacableType[type.ordinal()]);

        // The current counter value, as a string, becomes the placeable id. The first placeable
        // gets "1".
        TypedPlaceable placeable = new TypedPlaceable(posType, tagBuilder.getPlaceableContent(), placeabletype, String.valueOf(counter) );

        contentBuilder.addPlaceable(placeable);
        counter++;
    }

    @Override
    public void updatePlaceable(String content, TranslatableBlock.PlacableType type) {
        // Example: updatePlaceable("a", LINEBREAK) and then updatePlaceable("b", LINEBREAK) leave
        // "ab" pending. A following updatePlaceable("c", DEFAULT) writes "ab" as an "lb" placeable
        // and leaves "c" pending as DEFAULT.
        if (hangingPlaceableType != null) {
            if (hangingPlaceableType != type) { //Base on type, close the previous hanging placeable and create a new one
                addPlaceable(hangingPlaceable.toString(), hangingPlaceableType);
                hangingPlaceable = new StringBuffer(content);
                hangingPlaceableType = type;
                return;
            }
        }
        // This runs when nothing is pending or the type matches. The content is appended to the
        // pending placeable.
        hangingPlaceable.append(content);
        hangingPlaceableType = type;
    }
    
    @Override
    public void addPlaceable(List<String> content, TranslatableBlock.PlacableType type) {
    }
    
    @Override
    public void addUnknownPlaceable() {
        // Writes the fixed content "###" as an "x-unknown" placeable.
        addPlaceable("###", TranslatableBlock.PlacableType.UNKNOWN);
    }

    @Override
    public void setBlockId(int id) {
        this.blockId = id;
    }
    
    @Override
    public boolean hasBlockId() {
        return (blockId != -1);
    }

    @Override
    public int getBlockId() {
        return blockId;
    }

    @Override
    public void setParagraphId(String parId) {
        this.srcParagraphId = parId;
    }
    
    @Override
    public boolean hasParagraphId() {
        return (srcParagraphId != null);
    }

    @Override
    public String getParagraphId() {
        return srcParagraphId;
    }
    
    @Override
    public String getContent() {
        // Returns the content as the builder currently serialises it, including placeables.
        return contentBuilder.getTranslatableContent().getContent();
    }

    @Override
    public boolean hasContent() {
        // True only when the serialised content is a non-empty string.
        return (!contentBuilder.getTranslatableContent().getContent().equals(""));
    }

}
