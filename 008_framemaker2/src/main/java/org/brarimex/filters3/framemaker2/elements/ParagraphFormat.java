/*
 * Holds the parts of a paragraph format catalog entry: its alignment, direction and autonumber
 * formatting objects, the order they were read in, and the span of the whole entry. When an
 * orientation is set, save walks the order list in read order. It rewrites each alignment and
 * direction from the orientation and saves dirty autonumber formatting. completeOrientationSave
 * then copies the rest of the entry and appends generated PgfAlignment and PgfDir tags for
 * whichever of the two was not read. Each child copies the gap before itself through the shared
 * file pointer, so the order list must match source order.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class ParagraphFormat implements MifObject {

    private AutonumberFormatting _autonumberFormatting;
    private Orientation _orientation;

    private String _paragraphFormatTag;

    private Font _paragraphFormatFont;
    private ParagraphAlignment _paragraphAlignment;
    private ParagraphDirection _paragraphDirection;
    private String _pgfCatalogAlignmentValue;

    private Position _position;

    /**
     * Types in the order they were read. save relies on this order so that each child's save
     * copies only the bytes between the previous child and itself.
     */
    private List<MifObjectType> _orderList = new ArrayList<>();

    /**
     * Unlike the single tag objects, whose position stays null until set, a format starts with a
     * zero span.
     */
    public ParagraphFormat() {
        _position = new Position();
    }

    /**
     * This method should be used when paragraph does not contain <PgfAlignment> tag. So if paragraph
     * alignment is in "Center", or "Right" and paragraph does not have <PgfAlignment> tag this
     * method should be call to add new tag. This tag should be placed before end of paragraph catalog
     * tag for declaration.
     * 
     * @param targetBufferedOutputStream
     * @throws IOException
     */
    public void addAlignment(final RandomAccessFile sourceRandomAccessFile,
            final BufferedOutputStream targetBufferedOutputStream) throws IOException {
        // Writes at the current target position and does not read the source. An orientation
        // alignment of Right gives <PgfAlignment Right>. getOrientation must be non-null.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<").append("PgfAlignment").append(" ");
        stringBuilder.append(getOrientation().getAlignment());
        stringBuilder.append(">");

        targetBufferedOutputStream.write(stringBuilder.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void addDirection(final RandomAccessFile sourceRandomAccessFile,
            final BufferedOutputStream targetBufferedOutputStream) throws IOException {

        // Same as addAlignment but for the direction, e.g. <PgfDir RTL>.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<").append("PgfDir").append(" ");
        stringBuilder.append(getOrientation().getDirection());
        stringBuilder.append(">");

        targetBufferedOutputStream.write(stringBuilder.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void addToOrderList(final MifObjectType mifObjectType) {

        _orderList.add(mifObjectType);
    }

    public AutonumberFormatting getAutonumberFormatting() {
        return _autonumberFormatting;
    }

    @Override
    public MifObjectType getObjectType() {
        return MifObjectType.PARAGRAPH_FORMAT;
    }

    public List<MifObjectType> getOrderList() {
        return this._orderList;
    }

    public Orientation getOrientation() {
        return _orientation;
    }

    public ParagraphAlignment getParagraphAlignment() {
        return _paragraphAlignment;
    }

    public ParagraphDirection getParagraphDirection() {
        return _paragraphDirection;
    }

    public Font getParagraphFormatFont() {
        return _paragraphFormatFont;
    }

    public String getParagraphFormatTag() {
        return _paragraphFormatTag;
    }

    public String getPgfCatalogAlignmentValue() {
        return _pgfCatalogAlignmentValue;
    }

    public Position getPosition() {
        return _position;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.filters3.framemaker2.elements.MifObject#isExtractable(org.brarimex.filters3.extraction.ExtractionSupport)
     */
    @Override
    public boolean isExtractable(final ExtractionSupport extractionSupport) {
        return false;
    }

    /**
     * When an orientation is set, ParagraphAlignment and ParagraphDirection are saved regardless of
     * whether the objects are dirty, and missing ones are added.
     */
    public void save(final RandomAccessFile sourceRandomAccessFile, final BufferedOutputStream targetBufferedOutputStream)
            throws IOException {

        Orientation orientation = getOrientation();

        // The branch with an orientation is the only one that rewrites alignment and direction or
        // appends missing tags.
        if (orientation != null) {
            ParagraphAlignment paragraphAlignemt = getParagraphAlignment();
            ParagraphDirection paragraphDirection = getParagraphDirection();

            // using the list to save MifObjects in their reading order.
            for (MifObjectType mifObjectType : getOrderList()) {

                // Only these three types are acted on. Other types in the list write nothing here,
                // and their bytes are copied later as part of a gap.
                switch (mifObjectType) {
                case PARA_ALIGNEMENT:
                    // The orientation overrides the value read from the source, so the tag is
                    // rewritten even when the value is the same. A PARA_ALIGNEMENT entry requires
                    // paragraphAlignment to be set, since it is dereferenced without a check.
                    paragraphAlignemt.setAlignment(orientation.getAlignment());
                    paragraphAlignemt.save(sourceRandomAccessFile, targetBufferedOutputStream);
                    break;
                case AUTONUMBER_FORMATTING:
                    AutonumberFormatting autonumberFormatting = getAutonumberFormatting();
                    // Unlike alignment and direction, autonumber formatting is written only when
                    // dirty. A clean one leaves its bytes to be copied verbatim with the next gap.
                    if (autonumberFormatting.isDirty()) {
                        autonumberFormatting.save(sourceRandomAccessFile, targetBufferedOutputStream);
                    }
                    break;
                case PARA_DIRECITON:
                    paragraphDirection.setDirection(orientation.getDirection());
                    paragraphDirection.save(sourceRandomAccessFile, targetBufferedOutputStream);
                    break;
                default:
                    break;
                }
            }

            // Must run after the loop, so that it copies from wherever the last child left the
            // file pointer.
            completeOrientationSave(sourceRandomAccessFile, targetBufferedOutputStream);

        } else {

            // Without an orientation, alignment and direction stay in the source untouched, and
            // only dirty autonumber formatting is written.
            AutonumberFormatting autonumberFormatting = getAutonumberFormatting();
            if (autonumberFormatting != null && autonumberFormatting.isDirty()) {
                autonumberFormatting.save(sourceRandomAccessFile, targetBufferedOutputStream);
            }
        }
    }

    public void setAutonumberFormatting(final AutonumberFormatting autonumberFormatting) {
        _autonumberFormatting = autonumberFormatting;
    }

    public void setOrientation(final Orientation orientation) {
        _orientation = orientation;
    }

    public void setParagraphAlignment(final ParagraphAlignment paragraphAlignment) {
        _paragraphAlignment = paragraphAlignment;
    }

    public void setParagraphDirection(final ParagraphDirection paragraphDirection) {
        _paragraphDirection = paragraphDirection;
    }

    public void setParagraphFormatFont(final Font paragraphFormatFont) {
        _paragraphFormatFont = paragraphFormatFont;
    }

    public void setParagraphFormatTag(final String paragraphFormatTag) {
        _paragraphFormatTag = paragraphFormatTag;
    }

    public void setPgfCatalogAlignmentValue(final String pgfCatalogAlignmentValue) {
        _pgfCatalogAlignmentValue = pgfCatalogAlignmentValue;
    }

    private void completeOrientationSave(final RandomAccessFile sourceRandomAccessFile,
            final BufferedOutputStream targetBufferedOutputStream) throws IOException {

        // save unaffected content
        Position position = getPosition();

        // Copies up to end minus one, leaving the entry's last byte unread so that added tags land
        // before it. For example, pointer 500 and end 620 copy 119 bytes and byte 619 stays in the
        // source.
        int dataLength = (int) (position.getEnd() - 1 - sourceRandomAccessFile.getFilePointer());
        byte[] originalData = new byte[dataLength];

        sourceRandomAccessFile.readFully(originalData);

        targetBufferedOutputStream.write(originalData);

        // add missing paragraph alignment
        if (getParagraphAlignment() == null) {
            // A null alignment means no alignment tag was read for this format, so a new one is
            // generated from the orientation.
            addAlignment(sourceRandomAccessFile, targetBufferedOutputStream);
        }

        if (getParagraphDirection() == null) {
            // Likewise, a direction tag is generated when none was read.
            addDirection(sourceRandomAccessFile, targetBufferedOutputStream);
        }
    }
}
