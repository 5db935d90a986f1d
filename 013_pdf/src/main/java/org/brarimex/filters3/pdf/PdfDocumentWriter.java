package org.brarimex.filters3.pdf;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.SaveFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.brarimex.filters3.msoffice.word.WordDocumentWriter;
import org.brarimex.filters3.pdf.bcl.BclMediator;
import org.brarimex.foundation.locale.Locale;

//####################################################################################################################
//	CLASSES
//####################################################################################################################
/**
 * Writes the XLIFF of a PDF document: the PDF is converted to a Word document, which is then written as Word.
 */
public class PdfDocumentWriter
	extends
	WordDocumentWriter {

	// ================================================================================================================
	//	CONSTANTS
	// ================================================================================================================
	/**
	 * Marks the end of a paragraph in the text read from the PDF.
	 */
	private static final String PARAGRAPH_END = "\u2029";

	// ================================================================================================================
	//	CONSTRUCTORS
	// ================================================================================================================
	/**
	 * Default constructor.
	 */
	public PdfDocumentWriter() {

		super();
	}

	// ================================================================================================================
	//	PUBLIC METHODS
	// ================================================================================================================
	/**
	 * Converts the PDF file to a Word document holding its text, one Word paragraph for each paragraph of the PDF,
	 * page after page. The Word document is saved as Word 2007 (content-detected when read back), whatever the
	 * extension of {@code docPath}; an existing file is overwritten. Any failure is rethrown unchecked.
	 * 
	 * @param pdfPath the PDF file to read.
	 * @param docPath the Word file to write.
	 */
	public static void convertPdfToDocInternal(
		String pdfPath,
		String docPath ) {

		final List<String> paragraphs = new ArrayList<String>();
		// The BCL extraction path, once set on activation, holds the scratch files of the reading:
		final String scratchPath = BclMediator.getBclExtractionPath();
		// Without a BCL extraction path, PDFBox's default stream cache is used; with one, the
		// cache goes to temp files in that directory.
		try ( PDDocument pdf = scratchPath == null
			? Loader.loadPDF( new File( pdfPath ) )
			: Loader.loadPDF( new File( pdfPath ), MemoryUsageSetting.setupTempFileOnly().setTempDir( new File( scratchPath ) ).streamCache ) ) {

			final PDFTextStripper stripper = new PDFTextStripper();
			// Text is ordered by its position on the page rather than by the order of the content
			// stream.
			stripper.setSortByPosition( true );
			stripper.setLineSeparator( "\n" );
			stripper.setParagraphEnd( PARAGRAPH_END );
			// A page end also ends a paragraph, so no paragraph spans two pages.
			stripper.setPageEnd( PARAGRAPH_END );
			// The lines of a paragraph are joined with a space:
			for ( final String paragraph : stripper.getText( pdf ).split( PARAGRAPH_END ) ) {
				// For example, "Hello \n  world " becomes "Hello world".
				final String text = paragraph.replaceAll( "\\s*\n\\s*", " " ).trim();
				if ( !text.isEmpty() ) {
					paragraphs.add( text );
				}
			}
		} catch ( final IOException exception ) {
			throw new RuntimeException( exception );
		}

		try {
			final Document document = new Document();
			final DocumentBuilder builder = new DocumentBuilder( document );
			for ( int i = 0; i < paragraphs.size(); i++ ) {
				// A paragraph break goes only between paragraphs, so no empty paragraph follows
				// the last one. A PDF with no text gives a document with no written text.
				if ( i > 0 ) {
					builder.insertParagraph();
				}
				builder.write( paragraphs.get( i ) );
			}
			// DOCX is written even when docPath ends in .doc.
			document.save( docPath, SaveFormat.DOCX );
		} catch ( final Exception exception ) {
			throw new RuntimeException( exception );
		}
	}

	/**
	 * Converts the PDF file to a Word file beside it ({@code <file>.doc}) and reads that file.
	 */
	@Override
	public void initializeReader(
		File inputFile,
		Configuration config,
		Locale sourceLocale ) {

		// The Word file is written beside the PDF, replacing any file of that name, and is not
		// removed here.
		final File wordFile = new File( inputFile.getPath() + ".doc" );
		convertPdfToDocInternal( inputFile.getPath(), wordFile.getPath() );
		super.initializeReader( wordFile, config, sourceLocale );
	}
}
