/*
 * Interface for one block of translatable content. Text and placeholders are appended in order,
 * and the accumulated content is read back as one string. An optional numeric block id and a
 * paragraph id tie the block to its position and its paragraph.
 */
package org.brarimex.filters3.inx.model;

import java.util.List;

public interface TranslatableBlock {
    public static enum PlacableType {DEFAULT, LINEBREAK, UNKNOWN };
    public void addText(String Text);
    public void addPlaceable(String placeable, PlacableType type);
    public void updatePlaceable(String placeable, PlacableType type);
    public void addPlaceable(List<String> placeable, PlacableType type);
    public void addUnknownPlaceable();
    public void setBlockId(int id);
    public boolean hasBlockId();
    public int getBlockId();
    public void setParagraphId(String parId);
    public boolean hasParagraphId();
    public String getParagraphId();
    public String getContent();
    public boolean hasContent();
}
