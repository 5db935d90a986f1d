/*
 * Collects extracted content in a PseudoDom, which extractors fill through getPseudoDom, and turns
 * it into output on demand. buildXliff runs PseudoDomXliffWriter over the PseudoDom into a
 * DefaultXliffBuilder, saves the result and returns the built document. buildTxml renders TXML
 * text and writes it next to the original file, and produceParagraphs feeds paragraphs to a
 * callback without saving. Each call rebuilds from the current PseudoDom, so the output reflects
 * whatever has been added so far.
 */
package org.brarimex.filters3.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.brarimex.filters3.pseudodom.PseudoDom;
import org.brarimex.filters3.pseudodom.PseudoDomTxmlWriter;
import org.brarimex.filters3.pseudodom.PseudoDomXliffWriter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.XliffBuilder;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;

public class ExtractorOutputImpl implements
                                ExtractorOutput {

  private String sourceLocale;
  private String originalFilename;
  private String datatype;
  private int paragraphsPerPage;
  private File targetXliffFile;

  private PseudoDom pseudoDom;

  // ------------------------------------------------------------------------------------

  /**
   * @param sourceLocale
   * @param filename
   * @param datatype
   * @param paragraphsPerPage
   * @param targetXliffFile
   */
  public ExtractorOutputImpl(String sourceLocale, String filename,
                             String datatype,
                             int paragraphsPerPage, File targetXliffFile) {

    pseudoDom = new PseudoDom();

    this.sourceLocale = sourceLocale;
    this.originalFilename = filename;
    this.datatype = datatype;
    this.paragraphsPerPage = paragraphsPerPage;
    this.targetXliffFile = targetXliffFile;
  }

  /**
   * Copy constructor.
   * 
   * @param other
   */
  public ExtractorOutputImpl(ExtractorOutputImpl other) {

    // The copy takes the other instance's settings but starts with a new, empty PseudoDom, so
    // content already extracted into the other instance is not carried over.
    pseudoDom = new PseudoDom();

    sourceLocale = other.sourceLocale;
    originalFilename = other.originalFilename;
    datatype = other.datatype;
    paragraphsPerPage = other.paragraphsPerPage;
    targetXliffFile = other.targetXliffFile;
  }

  // ------------------------------------------------------------------------------------

  public PseudoDom getPseudoDom() {
    return pseudoDom;
  }

  // ------------------------------------------------------------------------------------

  public XliffDocument getDocument() {
    return buildXliff(null);
  }

  public XliffDocument getDocument(Locale targetLocale) {
    return buildXliff(targetLocale);
  }

  private XliffDocument buildXliff(Locale targetLocale) {
    XliffBuilder builder =
      new DefaultXliffBuilder(Locale.makeLocale(sourceLocale),
                              originalFilename, datatype);
    builder.setParagraphsPerPage(paragraphsPerPage);
    // getDocument() passes null here, which builds XLIFF with no target locale.
    builder.setTargetLocale(targetLocale);
    PseudoDomXliffWriter writer = new PseudoDomXliffWriter();
    writer.writeXliff(getPseudoDom(), builder, null);
    // Without a target file the XLIFF is saved next to the original: an originalFilename of
    // docs/a.html gives docs/a.html.txlf. Every getDocument call writes this file again.
    builder.save(targetXliffFile != null ? targetXliffFile : new File(
      originalFilename + DOT_XLIFF_EXTENSION));
    return builder.getXliffDocument();
  }

  public String getTxmlDocument() {
    return buildTxml();
  }

  private String buildTxml() {
    String txml = PseudoDomTxmlWriter.writeTxml(getPseudoDom());
    try {
      // Written to originalFilename plus .txml in UTF-8, replacing any existing file. An
      // IOException becomes a RuntimeException, and the TXML string is returned only after a
      // successful write.
      Writer w =
        new OutputStreamWriter(new FileOutputStream(originalFilename + ".txml"),
                               "UTF-8");
      w.write(txml);
      w.close();
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
    return txml;
  }

  /**
   * 
   * Applies the given callback to paragraphs produced by this output.
   * 
   * @param callback
   * @param targetLocale
   */
  public void produceParagraphs(XliffParagraphReaderCallback callback,
                                Locale targetLocale) {
    // Unlike buildXliff, this sets no paragraphsPerPage and never saves, so the callback is the
    // only consumer of the paragraphs.
    DefaultXliffBuilder builder =
      new DefaultXliffBuilder(Locale.makeLocale(sourceLocale),
                              originalFilename,
                              datatype);

    // Disable format element tags generation
    builder.setCanAddFormatting(false);

    // When no locale is given, the builder's target locale is left at its default.
    if (targetLocale != null) {
      builder.setTargetLocale(targetLocale);
    }

    PseudoDomXliffWriter writer = new PseudoDomXliffWriter();
    writer.writeXliff(getPseudoDom(), builder, callback);
  }
}
