package org.brarimex.filters3.srt.osgi.services.impl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent;

/**
 * <p>SrtDocumentAligner does the align task without writing out an XLIFF
 * document.  It receives the XLIFF paragraphs by a
 * NotificationBlockingQueue with paragraphs.</p>
 * 
 */
public class SrtDocumentAligner implements XliffAligner {
  static final Pattern patternPids = Pattern.compile(
      Pattern.quote("\ufffc{")
      + ".*?"
      + Pattern.quote("}\ufffc"));

  private static final Pattern re_eol = Pattern.compile("(\r?\n|\r)",
      Pattern.DOTALL);

  /** Holds the paragraph queue.*/
  private NotificationBlockingQueue<XliffParagraph> paragraphsQueue; 
  
  private Locale sourceLocale;
  private Locale targetLocale;

  /** Holds the skeleton, with pids where each "hidden" paragraph was.*/
  private String skeleton;

  public boolean initializeWithSkeleton() {
    return true;
  }
  
  public void initializeAligner(XliffAlignerInitializeInfo info,
      NotificationBlockingQueue<XliffParagraph> paragraphs) 
  {
    this.skeleton = info.getSkeleton();
    this.paragraphsQueue = paragraphs;
    this.sourceLocale = info.getSourceLocale();
    this.targetLocale = info.getTargetLocale();
  }

  /**
   * Paragraphs are consumed until the queue yields null. Fewer paragraphs than placeholders is an
   * error, but extra paragraphs are accepted. consumerDone is always called so the producer is
   * released even when aligning fails.
   */
  public void align() throws Exception {
    // The queue is always released, even when aligning fails.
    int expectedParas = countPlaceholders(skeleton);
    
    try {
      int count = 0;
      
      while (true) {
        XliffParagraph paragraph = paragraphsQueue.get();

        if (paragraph == null) {
          //
          //  We've finished reading all paragraphs
          //
          if (count < expectedParas) {
            throw new RuntimeException(
                "There are no more paragraphs in the XLIFF document.");
          }

          break; // end of while(true)
        }
        
        count++;
        String id = paragraph.getId();
        String text = getTargetText(paragraph);
        replaceParagraph(id, text);
      }
    } finally {
      paragraphsQueue.consumerDone();
      paragraphsQueue = null;
    }
  }

  /**
   * Replaces the first placeholder of the paragraph id in the skeleton with text.
   * @param id the paragraph id to replace
   * @param text, text to use in replacing
   */
  private void replaceParagraph(String id, String text) {
    // The id is inserted unquoted into the regex, so it is read as a pattern. The replacement text
    // is quoted, so $ and \ in a translation are written literally.
    String pattern = Pattern.quote("\ufffc{")
        + id
        + Pattern.quote("}\ufffc");
    Matcher matcher = Pattern.compile(pattern).matcher(skeleton);
    
    if (matcher.find()) {
      // Only the first placeholder with this id is replaced.
      skeleton =  skeleton.replaceFirst(pattern, Matcher.quoteReplacement(text));
    }
  } // end of replaceParagraph(String,String)
  
  public void writeAlignedDocument(File targetFile) {
    try {
      Writer writer 
          = new BufferedWriter(new OutputStreamWriter(
          new FileOutputStream(targetFile), "UTF-8"));
      // The merged skeleton is always written in UTF-8 with CRLF line endings. Unlike SrtMerger,
      // it does no line breaking and writes no BOM.
      writer.write(re_eol.matcher(skeleton).replaceAll("\r\n"));
      writer.close();
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }
  
  private int countPlaceholders(String skeleton) {
    int result = 0;
    Matcher matcher = patternPids.matcher(skeleton);
    
    // Each search starts at the end of the previous match, so no placeholder is counted twice.
    for (int pos = 0; matcher.find(pos); pos = matcher.end()) {
      result++;
    }
    
    return result;
  }

  private String getTargetText(XliffParagraph paragraph) {
    StringBuffer result = new StringBuffer();
    XliffTranslatedParagraphContent content = paragraph
        .getTranslatedParagraphContent();
    
    for (TextHolder holder : content.getTextHolderIterator()) {
      if (holder instanceof BreakPlaceable) {
        // A break becomes CRLF. Typed placeables and plain text are written as their text.
        result.append("\r\n");
      }
      else if (holder instanceof TypedPlaceable) {
        result.append(holder.getText());
      }
      else {
        result.append(holder.getText());
      }
    }
    
    // The last line ends with CRLF too, as in SrtMerger; the CRLF after the placeholder in the
    // skeleton is the blank line that ends the subtitle.
    result.append("\r\n");
    return result.toString();
  }
}
