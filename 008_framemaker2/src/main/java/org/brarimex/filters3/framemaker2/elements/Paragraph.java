/*
 * Represents one MIF paragraph as lines of MifObjects, together with its tag, formats, fonts,
 * orientation and source position, and writes it back into a copy of the source file. Content is
 * added object by object through addMifObject, which opens a new line after each hard-return
 * character. When sub-paragraphs are present, their lines replace the paragraph's own for every
 * read. createOrientation derives an Orientation from the document direction and the catalog and
 * local formats; save later hands that orientation to the local format, or emits it as a new Pgf
 * block, before splicing the serialized paragraph over its original byte range.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.extraction.ExtractionSupport;

public class Paragraph implements MifObject {
    /**
     * Caches the isExtractable result; null means it has not been computed yet.
     */
    private Boolean _extractable;
    private Font _inheritedFont;
    private Font _localFont;
    private Orientation _orientation;
    /**
     * Read only while there are no sub-paragraphs; see getParagraphLines.
     */
    private List<ParagraphLine> _paragraphLines = new ArrayList<ParagraphLine>();
    private ParagraphFormat _paragraphFormat;
    private String _paragraphTag;
    // position of this paragraph in original file
    private Position _position;
    // id of the text rectangle containing this paragraph
    private String _textRectId;
    private List<SubParagraph> _subParagraphs = new ArrayList<SubParagraph>();

    public Paragraph() {
    }

    /**
     * Objects go to the last line after prepare has opened a new one when needed, so a hard return
     * ends its line and the next object starts another. For example, text, a hard return and more
     * text become two lines.
     */
    public void addMifObject(MifObject mifObject) {
        prepare();
        getLastParagraphLine().addToLineContent(mifObject);
    }

    public void addParagraphLine(ParagraphLine paragraphLine) {
        getParagraphLines().add(paragraphLine);
    }

    /**
     * Empties the stored lines but leaves the cached extractability as it was.
     */
    public void clearContent() {
        getParagraphLines().clear();
    }

    /**
     * Returns true as soon as one line reports the type; a paragraph with no lines gives false.
     */
    public boolean containsObjectOfType(MifObjectType objectType) {
        List<ParagraphLine> paragraphLines = getParagraphLines();
        for (ParagraphLine paragraphLine : paragraphLines) {
            if (paragraphLine.containsObjectOfType(objectType)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsObjectsOfTypes(MifObjectType[] objectTypes) {
        List<ParagraphLine> paragraphLines = getParagraphLines();
        for (ParagraphLine paragraphLine : paragraphLines) {
            if (paragraphLine.containsObjectsOfTypes(objectTypes)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty direction clears the orientation. Otherwise a catalog format for the tag
     * whose alignment is "Center" gives Center. A local format with an alignment then overrides
     * it: Center stays Center, and anything else becomes the start side of the direction. With
     * neither set, the start side is used. For example, RTL with catalog Center and local
     * alignment Left gives Right, and RTL with no formats gives Right.
     */
    public void createOrientation(String documentDirection, Map<String, ParagraphFormat> paragraphCatalog) {
        if (StringUtils.isNotEmpty(documentDirection)) {
            _orientation = new Orientation();
            _orientation.setDirection(documentDirection);
            String paragraphTag = getParagraphTag();
            ParagraphFormat paragraphFormat;
            if (paragraphTag != null && (paragraphFormat = paragraphCatalog.get(paragraphTag)) != null && "Center".equals(paragraphFormat.getPgfCatalogAlignmentValue())) {
                _orientation.setAlignment("Center");
            }

            ParagraphFormat localParagraphFormat = getParagraphFormat();
            if (localParagraphFormat != null) {
                ParagraphAlignment paragraphAlignment;
                if ((paragraphAlignment = localParagraphFormat.getParagraphAlignment()) != null) {
                    if (paragraphAlignment.getAlignment().equals("Center")) {
                        _orientation.setAlignment("Center");
                    } else {
                        // Any direction other than "RTL" falls back to Left.
                        _orientation.setAlignment(documentDirection.equals("RTL") ? "Right" : "Left");
                    }
                } else {
                    if (_orientation.getAlignment() == null) {
                        _orientation.setAlignment(documentDirection.equals("RTL") ? "Right" : "Left");
                    }
                }
            } else {
                if (_orientation.getAlignment() == null) {
                    _orientation.setAlignment(documentDirection.equals("RTL") ? "Right" : "Left");
                }
            }
        } else {
            _orientation = null;
        }
    }

    /**
     * Copies the objects of all lines, in line order, into a new list, so the iterator walks that
     * copy and later line edits do not reach it.
     */
    public Iterator<MifObject> createParagraphContentIterator() {
        List<MifObject> paragraphContent = new ArrayList<MifObject>();
        for (ParagraphLine paragraphLine : getParagraphLines()) {
            paragraphContent.addAll(paragraphLine.getLineContent());
        }
        return paragraphContent.iterator();
    }

    public Font getInheritedFont() {
        return _inheritedFont;
    }

    public Font getLocalFont() {
        return _localFont;
    }

    @Override
    public MifObjectType getObjectType() {
        return MifObjectType.PARAGRAPH;
    }

    /**
     * Collects matching objects from every line, in line order, into a new list that is empty when
     * nothing matches.
     */
    public List<MifObject> getObjects(MifObjectType objectType) {
        List<MifObject> objects = new ArrayList<MifObject>();
        for (ParagraphLine paragraphLine : getParagraphLines()) {
            objects.addAll(paragraphLine.getObjects(objectType));
        }
        return objects;
    }

    public List<MifObject> getObjects(MifObjectType[] objectTypes) {
        List<MifObject> objects = new ArrayList<MifObject>();
        for (ParagraphLine paragraphLine : getParagraphLines()) {
            objects.addAll(paragraphLine.getObjects(objectTypes));
        }
        return objects;
    }

    public Orientation getOrientation() {
        return _orientation;
    }

    public ParagraphFormat getParagraphFormat() {
        return _paragraphFormat;
    }

    /**
     * When sub-paragraphs exist, a new list is built on each call, so changes made to the returned
     * list are not kept. Otherwise the stored list itself is returned.
     */
    public List<ParagraphLine> getParagraphLines() {
        return !getSubParagraphs().isEmpty() ? getParagraphLinesOfSubParagraphs() : _paragraphLines;
    }

    public String getParagraphTag() {
        return _paragraphTag;
    }

    public Position getPosition() {
        return _position;
    }

    @Override
    public String getStringRepresentation() {
        StringBuilder stringBuilder = new StringBuilder();
        // Sub-paragraphs are concatenated with no separator, while plain lines each get a trailing
        // newline, so lines A and B yield "A\nB\n".
        if (!getSubParagraphs().isEmpty()) {
            stringBuilder.append(getStringRepresentationOfSubParagraphs());
        } else {
            List<ParagraphLine> paragraphLines = getParagraphLines();
            for (ParagraphLine paragraphLine : paragraphLines) {
                stringBuilder.append(paragraphLine.getStringRepresentation()).append("\n");
            }
        }
        return stringBuilder.toString();
    }

    public List<SubParagraph> getSubParagraphs() {
        return _subParagraphs;
    }

    /**
     * Concatenates the toString of each line with no separator and skips null entries.
     */
    public String getText() {
        StringBuilder builder = new StringBuilder();
        for (ParagraphLine paragraphLine : getParagraphLines()) {
            if (paragraphLine != null) {
                builder.append(paragraphLine.toString());
            }
        }
        return builder.toString();
    }

    public String getTextRectId() {
        return _textRectId;
    }

    /**
     * The first call computes and stores the result. Later calls return the stored value without
     * asking extractionSupport, even after clearContent or updateContent.
     */
    @Override
    public boolean isExtractable(ExtractionSupport extractionSupport) {
        Boolean extractable = getExtractable();
        if (extractable != null) {
            return extractable.booleanValue();
        }

        for (ParagraphLine paragraphLine : getParagraphLines()) {
            if (paragraphLine.isExtractable(extractionSupport)) {
                setExtractable(Boolean.TRUE);
                return true;
            }
        }

        setExtractable(Boolean.FALSE);
        return false;
    }

    public boolean localFontExists() {
        return getLocalFont() != null;
    }

    public boolean paragraphTagExists() {
        return getParagraphTag() != null;
    }

    /**
     * The source pointer must be at or before this paragraph's format and start positions, and
     * paragraphs must be saved in file order. For example, with the pointer at 100 and the start
     * at 250, the format step may copy part of the gap, the rest of the bytes up to 250 are
     * copied, the content is written in UTF-8, and the source then jumps to the end so the
     * original paragraph bytes are skipped.
     */
    public void save(RandomAccessFile sourceRandomAccessFile, BufferedOutputStream targetBufferedOutputStream) throws IOException {
        saveParagraphFormat(sourceRandomAccessFile, targetBufferedOutputStream);
        Position paragraphPosition = getPosition();
        // If the pointer is past the start, the size is negative and the array allocation throws.
        int dataLength = (int) (paragraphPosition.getStart() - sourceRandomAccessFile.getFilePointer());
        byte[] originalData = new byte[dataLength];
        sourceRandomAccessFile.readFully(originalData);
        targetBufferedOutputStream.write(originalData);
        targetBufferedOutputStream.write(getStringRepresentation().getBytes(StandardCharsets.UTF_8));
        sourceRandomAccessFile.seek(paragraphPosition.getEnd());
    }

    public void setInheritedFont(Font inheritedFont) {
        _inheritedFont = inheritedFont;
    }

    public void setLocalFont(Font localParagraphFont) {
        _localFont = localParagraphFont;
    }

    public void setOrientation(Orientation orientation) {
        _orientation = orientation;
    }

    public void setParagraphFormat(ParagraphFormat paragraphFormat) {
        _paragraphFormat = paragraphFormat;
    }

    public void setParagraphTag(String paragraphTag) {
        _paragraphTag = paragraphTag;
    }

    public void setPosition(Position position) {
        _position = position;
    }

    public void setTextRectId(String textRectId) {
        _textRectId = textRectId;
    }

    /**
     * Line breaks are rebuilt from the hard returns in the new content, not from the old lines.
     */
    public void updateContent(List<MifObject> content) {
        clearContent();
        for (MifObject mifObject : content) {
            addMifObject(mifObject);
        }
    }

    private void addEmptyParagraphLine() {
        getParagraphLines().add(new ParagraphLine());
    }

    private Boolean getExtractable() {
        return _extractable;
    }

    /**
     * Returns null for a paragraph with no lines; prepare handles that by adding a line first.
     */
    private ParagraphLine getLastParagraphLine() {
        List<ParagraphLine> paragraphLines = getParagraphLines();
        int paragraphLinesCount = paragraphLines.size();
        return paragraphLinesCount > 0 ? paragraphLines.get(paragraphLinesCount - 1) : null;
    }

    private List<ParagraphLine> getParagraphLinesOfSubParagraphs() {
        List<ParagraphLine> paragraphLines = new ArrayList<ParagraphLine>();
        for (SubParagraph subParagraph : getSubParagraphs()) {
            paragraphLines.addAll(subParagraph.getParagraphLines());
        }
        return paragraphLines;
    }

    private String getStringRepresentationOfSubParagraphs() {
        StringBuilder stringBuilder = new StringBuilder();
        for (SubParagraph subParagraph : getSubParagraphs()) {
            stringBuilder.append(subParagraph.getStringRepresentation());
        }
        return stringBuilder.toString();
    }

    /**
     * Runs only when there is an orientation but no local format. It copies the source bytes up to
     * the paragraph start and writes a Pgf block holding PgfAlignment and PgfDir. save then finds
     * a zero-length gap and writes the content right after that block.
     */
    private void insertParagraphOrientation(RandomAccessFile sourceRandomAccessFile, BufferedOutputStream targetBufferedOutputStream) throws IOException {
        //copy data up to paragraph position
        int dataLength = (int) (getPosition().getStart() - sourceRandomAccessFile.getFilePointer());
        byte[] originalData = new byte[dataLength];
        sourceRandomAccessFile.readFully(originalData);
        targetBufferedOutputStream.write(originalData);

        // and add new paragraph format
        Orientation orientation = getOrientation();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('<').append("Pgf").append(' ').append("\n");
        stringBuilder.append('<').append("PgfAlignment").append(' ');
        stringBuilder.append(orientation.getAlignment());
        stringBuilder.append('>').append("\n");

        stringBuilder.append('<').append("PgfDir").append(' ');
        stringBuilder.append(orientation.getDirection());
        stringBuilder.append('>').append("\n");
        stringBuilder.append('>');
        targetBufferedOutputStream.write(stringBuilder.toString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean isHardReturnChar(MifObject mifObject) {
        // The type check runs before the cast, so only objects that report CHAR are cast to Char.
        return mifObject != null && mifObject.getObjectType() == MifObjectType.CHAR && ((Char) mifObject).getType() == Char.CharType.HARD_RETURN;
    }

    /**
     * Adds a line when there is none, or when the last line ends with a hard return; an empty last
     * line is reused.
     */
    private void prepare() {
        ParagraphLine lastParagraphLine = getLastParagraphLine();
        if (lastParagraphLine != null) {
            List<MifObject> lineContent = lastParagraphLine.getLineContent();
            int lineContentSize = lineContent.size();
            if (lineContentSize > 0) {
                MifObject mifObject = lineContent.get(lineContentSize - 1);
                if (isHardReturnChar(mifObject)) {
                    addEmptyParagraphLine();
                }
            }
        } else {
            addEmptyParagraphLine();
        }
    }

    /**
     * The orientation, which may be null, is handed to the local format before that format saves
     * itself. Without a local format, a new Pgf block is written only if an orientation exists;
     * with neither, nothing is written.
     */
    private void saveParagraphFormat(RandomAccessFile sourceRandomAccessFile, BufferedOutputStream targetBufferedOutputStream) throws IOException {
        ParagraphFormat paragraphFormat = getParagraphFormat();
        Orientation orientation = getOrientation();
        if (paragraphFormat != null) {
            paragraphFormat.setOrientation(orientation);
            paragraphFormat.save(sourceRandomAccessFile, targetBufferedOutputStream);
        } else if (orientation != null) {
            insertParagraphOrientation(sourceRandomAccessFile, targetBufferedOutputStream);
        }
    }

    private void setExtractable(Boolean extractable) {
        _extractable = extractable;
    }
}
