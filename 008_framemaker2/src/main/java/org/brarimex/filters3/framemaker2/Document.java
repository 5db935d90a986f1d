/*
 * Parses a MIF file into a DocumentHandler and writes an edited copy of it. The constructor checks
 * that the file exists, reads its version, then parses the stream through a handler built on a
 * MifReader; most getters return that handler's collections. save opens the source read-only and a
 * new target, then runs seven save steps that all share one source file pointer and one output
 * stream. The last step, saveBody, copies whatever source bytes remain after the pointer, so the
 * order of the steps decides the layout of the output.
 */
package org.brarimex.filters3.framemaker2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import org.brarimex.filters3.framemaker2.elements.AutonumberFormatting;
import org.brarimex.filters3.framemaker2.elements.CrossReferenceFormat;
import org.brarimex.filters3.framemaker2.elements.Font;
import org.brarimex.filters3.framemaker2.elements.Paragraph;
import org.brarimex.filters3.framemaker2.elements.ParagraphFormat;
import org.brarimex.filters3.framemaker2.elements.Table;
import org.brarimex.filters3.framemaker2.elements.TableFormat;
import org.brarimex.filters3.framemaker2.elements.TextLine;
import org.brarimex.filters3.framemaker2.elements.VariableFormat;
import org.brarimex.filters3.framemaker2.handlers.DocumentHandler;

public class Document {

    /**
     * Set only by the constructor once parsing begins; every collection getter reads through it
     * and returns the handler's map or list as given.
     */
    private DocumentHandler _documentHandler;
    private String _documentVersion;
    private File _sourceFile;
    /**
     * Parsing never fills this, so it stays null until setDocumentOrientation is called.
     */
    private String _documentOrientation;

    public Document(File mifFile) throws FileNotFoundException, MifParseException
	{
		// The null test comes first so that exists() is never called on a null reference.
		if ((null == mifFile) || (!mifFile.exists())) {
			throw new FileNotFoundException(Messages.getString("Document.0")); //$NON-NLS-1$
		}
		
		_sourceFile = mifFile;

		// The version is read before the content is parsed.
		_documentVersion = MifFileVersionHelper.getFileVersion(mifFile);

		// Read and I/O errors during parsing are passed on to the caller, so the constructor never
		// returns with _documentHandler still null.
		try (InputStream fileStream = new FileInputStream(mifFile))
		{
		    _documentHandler = new DocumentHandler(new MifReader());
            _documentHandler.parse(fileStream);
		} catch (FileNotFoundException fileNotFound) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first; it
			// is rethrown unchanged to keep the checked type the constructor declares.
			throw fileNotFound;
		} catch (IOException inputOutput) {
			// Other I/O failures are wrapped as unchecked because the constructor does not declare
			// IOException.
			throw new UncheckedIOException(inputOutput);
		}
	}

    /**
     * A null path fails inside new File with a NullPointerException, before the null check of the
     * other constructor is reached.
     */
    public Document(String mifFilePath) throws FileNotFoundException, MifParseException
	{
		this(new File(mifFilePath));
	}

	public Map<String, List<TextLine>> getAframesTextLines()
	{
		return this.getDocumentHandler().getAframesTextLines();
	}

	public String getDocumentOrientation()
	{
		return this._documentOrientation;
	}

	public String getDocumentVersion() {
		return this._documentVersion;
	}

	public List<TextLine> getPagesTextLines()
	{
		return this.getDocumentHandler().getPagesTextLines();
	}

	public List<Paragraph> getParagraphs()
	{
		return this.getDocumentHandler().getParagraphs();
	}

	public Map<String, PageType> getTextLineLocations()
	{
		return this.getDocumentHandler().getTextLinesLocations();
	}

	public Map<String, VariableFormat> getVariableFormats()
	{
		return this.getDocumentHandler().getVariableFormats();
	}

	public void setDocumentOrientation(String documentOrientation)
	{
		this._documentOrientation = documentOrientation;
	}

	private DocumentHandler getDocumentHandler()
	{
		return this._documentHandler;
	}

    private File getSourceFile() {
        return _sourceFile;
    }


	/**
	 * Walks every frame's list in the map's iteration order and writes only the lines flagged as
	 * used.
	 */
	private void saveAframesTextLines(RandomAccessFile sourceRandomAccessFile, BufferedOutputStream targetBufferedOutputStream) throws IOException
	{
		for (List<TextLine> textLines : this.getAframesTextLines().values())
		{
			for (TextLine textLine : textLines) {
				if (textLine.isUsed()) {
					textLine.save(sourceRandomAccessFile, targetBufferedOutputStream);
				}
			}

		}
	}

	/**
	 * Paragraph formats without autonumbering are skipped, and only changed (dirty) autonumbering
	 * is written.
	 */
	private void saveAutonumberFormatting(RandomAccessFile sourceRandomAccessFile, BufferedOutputStream targetBufferedOutputStream) throws IOException
	{
		Map<String, ParagraphFormat> paragraphCatalog = this.getParagraphCatalog();
		for (ParagraphFormat paragraphFormat : paragraphCatalog.values())
		{
			AutonumberFormatting autonumberFormatting = paragraphFormat.getAutonumberFormatting();
			if ((null != autonumberFormatting) && (autonumberFormatting.isDirty())) {
				autonumberFormatting.save(sourceRandomAccessFile, targetBufferedOutputStream);
			}
		}

	}

	/**
	 * Paragraphs are written first, and then the rest of the source is copied verbatim to finish
	 * the file.
	 */
	private void saveBody(RandomAccessFile sourceRandomAccessFile, BufferedOutputStream targetBufferedOutputStream) throws IOException
	{
		for (Paragraph paragraph : this.getParagraphs()) {
			paragraph.save(sourceRandomAccessFile, targetBufferedOutputStream);
		}

		// This counts the bytes from the current pointer to the end of the source; for example, a
		// length of 10,000 with the pointer at 9,200 gives 800 bytes. If the pointer is already at
		// the end, the array is empty and nothing is written.
		int dataLength = (int)(sourceRandomAccessFile.length() - sourceRandomAccessFile.getFilePointer());
		byte[] originalData = new byte[dataLength];
		// readFully throws EOFException if fewer bytes than requested can be read.
		sourceRandomAccessFile.readFully(originalData);
		targetBufferedOutputStream.write(originalData);
	}

	private void saveCrossReferenceFormats(RandomAccessFile sourceRandomAccessFile, BufferedOutputStream targetBufferedOutputStream) throws IOException {
		for (CrossReferenceFormat crossReferenceFormat : this.getCrossReferenceFormats().values()) {
			if (crossReferenceFormat.isDirty()) {
				crossReferenceFormat.save(sourceRandomAccessFile, targetBufferedOutputStream);
			}
		}
	}

	/**
	 * Unlike the other steps, every page text line is written, with no used or dirty filter.
	 */
	private void savePagesTextLines(RandomAccessFile sourceRandomAccessFile, BufferedOutputStream targetBufferedOutputStream) throws IOException
	{
		for (TextLine textLine : this.getPagesTextLines())
			textLine.save(sourceRandomAccessFile, targetBufferedOutputStream);
	}

	private void saveTables(RandomAccessFile sourceRandomAccessFile, BufferedOutputStream targetBufferedOutputStream) throws IOException
	{
		// Only tables flagged as used are written; the others are left for the final verbatim
		// copy.
		for (Table table : this.getTables().values()) {
			if (table.isUsed()) {
				table.save(sourceRandomAccessFile, targetBufferedOutputStream);
			}
		}
	}

	private void saveVariables(RandomAccessFile sourceRandomAccessFile, BufferedOutputStream targetBufferedOutputStream) throws IOException
	{
		for (VariableFormat variableFormat : this.getVariableFormats().values()) {
			if (variableFormat.isDirty()) {
				variableFormat.save(sourceRandomAccessFile, targetBufferedOutputStream);
			}
		}
	}

	Map<String, CrossReferenceFormat> getCrossReferenceFormats() {
		return this.getDocumentHandler().getCrossReferenceFormats();
	}

	Map<String, Font> getFontCatalog()
	{
		return this.getDocumentHandler().getFontCatalog();
	}

	Map<String, List<Paragraph>> getHiddenMarkerParagraphs()
	{
		return this.getDocumentHandler().getHiddenMarkerParagraphs();
	}

	Map<String, Integer> getPagesCount()
	{
		return this.getDocumentHandler().getPagesCountMap();
	}

	Map<String, ParagraphFormat> getParagraphCatalog()
	{
		return this.getDocumentHandler().getParagraphCatalog();
	}

	Map<String, TableFormat> getTableCatalog() {
		return this.getDocumentHandler().getTableCatalog();
	}

	Map<String, Table> getTables()
	{
		return this.getDocumentHandler().getTables();
	}

	Map<String, PageType> getTextFramesLocations() {
		return this.getDocumentHandler().getTextFramesLocations();
	}

	List<Paragraph> getTextInsetParagraphs()
	{
		return this.getDocumentHandler().getTextInsetParagraphs();
	}

	/**
	 * The target is opened before the source, and try-with-resources closes them in reverse order,
	 * which also flushes the buffered output. A missing file on either open is reported as
	 * FILE_NOT_FOUND, and any other I/O error as IO.
	 */
	void save(File targetFile) throws MifSaveException
	{
		try (BufferedOutputStream targetBufferedOutputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
			 RandomAccessFile sourceRandomAccessFile = new RandomAccessFile(this.getSourceFile(), "r")) //$NON-NLS-1$
		{
			// The steps run in a fixed sequence because each one writes to the same output stream
			// and reads from the same source position that the previous step left behind.
			this.saveAutonumberFormatting(sourceRandomAccessFile, targetBufferedOutputStream);
			this.saveVariables(sourceRandomAccessFile, targetBufferedOutputStream);
			this.saveCrossReferenceFormats(sourceRandomAccessFile, targetBufferedOutputStream);
			this.saveAframesTextLines(sourceRandomAccessFile, targetBufferedOutputStream);
			this.saveTables(sourceRandomAccessFile, targetBufferedOutputStream);
			this.savePagesTextLines(sourceRandomAccessFile, targetBufferedOutputStream);
			this.saveBody(sourceRandomAccessFile, targetBufferedOutputStream);
		} catch (FileNotFoundException fileNotFound) {
			throw new MifSaveException(fileNotFound, MifSaveException.CauseTypeEnum.FILE_NOT_FOUND);
		} catch (IOException inputOutput) {
			throw new MifSaveException(inputOutput, MifSaveException.CauseTypeEnum.IO);
		}
	}
}
