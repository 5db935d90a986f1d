/*
 * Writes a translated XLIFF document back out as an SRT subtitle file. align unmerges the
 * document, then runs the whole write twice. The first run goes into a NullWriter with a
 * CodesetChecker, so any character the chosen encoding cannot hold raises an exception before the
 * target file is opened. The second run goes into the real file, in UTF-8 if the first run failed.
 * Each run walks the skeleton, copies the text between paragraph placeholders with CRLF line ends,
 * and writes each paragraph's translation split by breakLines into lines of about maxLineLength
 * characters, breaking only where the line iterator allows.
 */
package org.brarimex.filters3.srt.merge;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullWriter;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.srt.SrtFilterConfigurationConverter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codec.CodesetChecker;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffConstants;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent;
import org.brarimex.foundation3.xliff.notification.XliffNotificationInfo;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationTypeEnum;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;

public class SrtMerger {
  public static final String[] s_validTypes = new String[] {"srt", "x-srt"};
  /**
   * Keys read by setConfiguration; MAXLINELENGTH is the default of 40 characters used when the key
   * is absent.
   */
  public static final String CONFIG_MAXLINELENGTH = "filters.srt.maxlinelength";
  public static final String CONFIG_DEBUG = "filters.srt.debug";
  public static final int MAXLINELENGTH = 40;
  
  /**
   * Matches one line ending of any style (CRLF, LF or a lone CR), so the skeleton text can be
   * rewritten with CRLF throughout.
   */
  private static final Pattern re_eol = Pattern.compile("(\r?\n|\r)",
      Pattern.DOTALL);

  private XliffNotificationListener listener;
  private ProcessStatusListener processListener;
  private Configuration configuration;
  private boolean debug;
  /**
   * Created anew by each align call and consulted while writing, so paragraphs changed by the
   * unmerge replace the document's own.
   */
  private Unmerge unmerge;
  private int maxLineLength = MAXLINELENGTH;
  /**
   * Set from the document's locale at the start of each write; breakLines needs it whenever a text
   * holder does not fit on the current line.
   */
  private BreakIterator lineIterator;
  private String targetEncoding = null;
  /**
   * Non-null only during the dry run in align; while it is set, writeLine throws on text the
   * target encoding cannot hold.
   */
  private CodesetChecker codesetChecker;
  
  /** Constructor. */
  
  public SrtMerger() {
  }

  public void align(XliffDocument document, File targetFile)
      throws IOException {
    //
    //  Unmerge the document
    //
    unmerge = new Unmerge();
    // The unmerge must run before either write, because writeAlignedDocument asks it for updated
    // paragraphs.
    unmerge.unmergeXliffDocument(document);
    Configuration filterTimeConfig = document.getConfiguration(
        new SrtFilterConfigurationConverter());

    //
    //  Align the document into a NullWriter first to detect encoding exceptions.
    //  This prevents from having partial/inconsistent target files.
    //
    String encoding = null;
    String temp = getTargetEncoding();

    // An encoding set through setTargetEncoding wins; otherwise the "encoding" value from the
    // document's filter-time configuration is used.
    if (temp == null) {
      encoding = filterTimeConfig.getString("encoding");
    }
    else {
      encoding = temp;
    }

    try {
      // Any RuntimeException from the checker, including the one checkEncoding throws, sends
      // control to the UTF-8 fallback below.
      setCodesetChecker(new CodesetChecker(encoding));
      //
      //  Aligning to a NullWriter just simulates aligning the document
      //
      writeAlignedDocument(document, targetFile, encoding, new NullWriter());
    }
    catch (RuntimeException ex) {
      //
      //  Output encoding has a problem. Switch to UTF-8
      //
      String newFilename = targetFile.getName();
      String errorMessage = "Cannot write `" + newFilename + "' in encoding `" + encoding +
        "', using UTF8.";
      // With max 50 and count 0, speak reports a percentage of 0.
      speak(0, 50, errorMessage);
      encoding = "UTF-8";
    }

    // Cleared so the real write below skips the per-string checks, whether or not the dry run
    // succeeded.
    setCodesetChecker(null);

    //
    //  Fine. Save it directly
    //
    Writer writer = new BufferedWriter(new OutputStreamWriter(
        new FileOutputStream(targetFile), encoding));
    // Second pass over the same document, now writing to the file; writeAlignedDocument closes the
    // writer.
    writeAlignedDocument(document, targetFile, encoding, writer);
  } // end of align(XliffDocument,File)
  
  /**
   * Shared by both passes of align. The writer is closed on every path, including the early return
   * when the notification listener declines. If the skeleton is blank, only a BOM can be written.
   */
  private void writeAlignedDocument(XliffDocument document, 
      File targetfile, String encoding, Writer writer) 
      throws IOException, RuntimeException 
  {
    if (listener != null) {
      XliffNotificationInfo notificationInfo = new XliffNotificationInfo(
          XliffNotificationTypeEnum.PERCENTAGE_SAVE,
          new Date().getTime());
      // A false answer from the listener stops this write without error; align then goes on to its
      // next step.
      if (! listener.handleEvent(notificationInfo)) {
        IOUtils.closeQuietly(writer);
        return;
      }
    }

    initLineIterator(document);
    
    try {
      //
      //  Write a BOM if needed
      //
      boolean bom = "true".equals(
          document.getUserAttributes().get("target-bom"));
      
      // A BOM is written only when the encoding is a Unicode one and the document's user attribute
      // target-bom is exactly "true".
      if (CodesetMapper.isJavaUnicodeEncoding(encoding) && bom) {
        writer.write('\ufeff');
      }
      
      //
      //  Get the skeleton
      //
      String skeleton = XliffUtils.getSkeleton(document);
      
      if (StringUtils.isBlank(skeleton)) {
        return;
      }
      
      //
      //  Replace each paragraph placeholder in the skeleton with
      //  the paragraph's translation.
      //
      Matcher matcher = XliffConstants.re_skeletonPids.matcher(skeleton);
      int pos = 0;
      
      // For a skeleton such as "1\n<pid>\n\n", the "1\n" is written as "1\r\n", then the
      // paragraph's lines, then the remaining "\n\n" as "\r\n\r\n" after the loop.
      while (matcher.find(pos)) {
        String text = skeleton.substring(pos, matcher.start());
        writer.write(re_eol.matcher(text).replaceAll("\r\n"));
        String pid = matcher.group(1);
        XliffParagraph paragraph = document.getParagraphById(pid);
        String id = paragraph.getId();
        
        // The id comes from the paragraph itself, and the unmerge's updated copy is used in its
        // place.
        if (unmerge.isUpdated(id)) {
          paragraph = unmerge.getUpdatedParagraph(id);
        }

        writeParagraph(writer, paragraph);
        pos = matcher.end();
      }
      
      // Copies whatever follows the last placeholder, or the whole skeleton if it has no
      // placeholders.
      writer.write(re_eol.matcher(skeleton.substring(pos)).replaceAll("\r\n"));
    }
    finally {
      IOUtils.closeQuietly(writer);
    }
  }
  
  private void writeParagraph(Writer writer, XliffParagraph paragraph) 
      throws IOException
  {
    XliffTranslatedParagraphContent content = paragraph
        .getTranslatedParagraphContent();
    List<TextHolder> holders = XliffUtils.getContentAsList(content);
    // Every line, including the last, ends with CRLF; empty content yields no lines and writes
    // nothing.
    List<List<TextHolder>> lines = breakLines(holders);  
    int max = lines.size();
    
    for (int i = 0; i < max; i++) {
      writeLine(writer, lines.get(i));
      writer.write("\r\n");
    }
  }
  
  /**
   * Splits the holders into output lines. A BreakPlaceable always ends the current line, typed
   * placeables never count toward the length, and a text holder that fits is kept whole. One that
   * does not fit is cut into line-iterator segments. Example with a limit of 40 and 30 characters
   * already on the line: "hello world again" gives room 10; "hello " fits, since the trailing
   * space is not counted (5 <= 10); "world " makes 11 > 10, so the line ends and "world again"
   * starts a new one.
   */
  List<List<TextHolder>> breakLines(List<TextHolder> content) {
    ArrayList<List<TextHolder>> result = new ArrayList<List<TextHolder>>();
    ArrayList<TextHolder> current = new ArrayList<TextHolder>();
    StringBuffer currentText = new StringBuffer();
    
    for (int i = 0, max = content.size(); i < max; i++) {
      TextHolder holder = content.get(i);

      // Consecutive breaks produce empty lines, since the current list is added even when it holds
      // nothing.
      if (holder instanceof BreakPlaceable) {
        result.add(current);
        current = new ArrayList<TextHolder>();
        currentText.setLength(0);
      }
      else if (holder instanceof TypedPlaceable) {
        current.add(holder);
      }
      else {
        String text = holder.getText();
        
        if (currentText.length() + text.length() <= maxLineLength) {
          current.add(holder);
          currentText.append(text);
        }
        else {
          if (debug) {
            System.err.println();
            System.err.println("Breaking line. Have: `" + currentText + 
                "' (" + currentText.length() + 
                ") adding `" + text + 
                "' (" + text.length() + ")");
          }
          
          //
          //  Segmentate the line using java.text.BreakIterator
          //
          lineIterator.setText(text);
          int start = lineIterator.first();
          int end = lineIterator.next();
          // Room left on the line when this holder started; lineLength counts only this holder's
          // segments since the last break.
          int canAdd = maxLineLength - currentText.length();
          int lineLength = 0;
          
          while (end != BreakIterator.DONE) {
            if (debug) {
              System.err.println("Have: `" + currentText + 
                  "' (" + currentText.length() + ")" +
                  " lineLength=" + lineLength + 
                  " maxLength=" + maxLineLength +
                  " canAdd=" + canAdd);
            }
            
            String word = text.substring(start, end);
            lineLength += word.length();
            // The number of trailing whitespace characters in the segment, so a word fits if its
            // visible part fits.
            int spaceAdjust = word.length() 
                    - StringUtils.stripEnd(word, null).length();
            
            // A break happens only when the line already has text, so a single word longer than
            // the limit stays whole on its own line.
            if (lineLength - spaceAdjust > canAdd && currentText.length() > 0) {
              if (debug) {
                System.err.println("BREAK before word `" + word + 
                    "' (" + word.length() + ")");
              }
              
              result.add(current);
              current = new ArrayList<TextHolder>();
              currentText.setLength(0);
              // The new line starts with this word, with the full maxLineLength as room.
              lineLength = word.length();
              canAdd = maxLineLength;
            }

            if (debug) {
              System.err.println("Added word `" + word + "'");
            }
            
            current.add(new TextHolder(word));
            currentText.append(word);
            start = end;
            end = lineIterator.next();
          }
        }
      }
    }

    // A trailing empty line is dropped, so content ending in a break does not add a blank line.
    if (current.size() > 0) {
      result.add(current);
    }
    
    return result;
  }
  
  /**
   * Trailing whitespace is stripped only from the line's last holder, which removes the space a
   * line-iterator segment keeps before the break.
   */
  private void writeLine(Writer writer, List<TextHolder> content) 
      throws IOException 
  {
    int max = content.size();
    
    for (int i = 0; i < max; i++) {
      String text = content.get(i).getText();
      
      if (i == max - 1) {
        text = StringUtils.stripEnd(text, null);
      }

      checkEncoding(codesetChecker, text);
      writer.write(text);
    }
  }
  
  private void checkEncoding(CodesetChecker codesetChecker, String string) 
      throws RuntimeException 
  {
    if (codesetChecker != null && ! codesetChecker.canConvert(string)) {
      StringBuffer sb = new StringBuffer();
      
      for (int i = 0, max = string.length(); i < max; i++) {
        if (! codesetChecker.canConvert(string.charAt(i))) {
          if (sb.length() > 0) {
            sb.append(", ");
          }
          
          sb.append("\\u").append(Integer.toHexString(string.charAt(i)));
        }
      }
      
      speak(0, 0, "Unconvertable characters " + sb.toString() + ".");
      // Caught in align, which then switches to UTF-8.
      throw new RuntimeException(sb.toString());
    }
  }

  private void initLineIterator(XliffDocument document) {
    Locale locale = document.getTargetLocale();
    
    // When the target locale is null the source locale is used; breaking then follows the source
    // language's rules.
    if (locale == null) {
      locale = document.getSourceLocale();
    }
    
    lineIterator = BreakIterator.getLineInstance(locale.getJdkLocale());
  }

  /**
   * Sets the iterator directly from a locale so breakLines can run without a document; the next
   * write replaces it.
   */
  void initLineIterator(Locale locale) {
    lineIterator = BreakIterator.getLineInstance(locale.getJdkLocale());
  }
  
  
  /**
   * Reports progress to the process listener if one is set; max 0 gives a percentage of 0,
   * otherwise count * 100 / max is truncated.
   */
  private void speak(int count, int max, String message) {
    if (processListener == null) {
      return;
    }
    
    int percentage = 
        max == 0 ? 0 : (int) (count * 100.0) / max;
        
    try {
      processListener.listen(count, percentage, message);
    }
    catch (IOException ex) {
      // An IOException from the listener is turned into a user abort, which ends the write.
      throw new UserAbortException();
    }
  }
  
  public ProcessStatusListener getProcessListener() {
    return processListener;
  }

  /**
   * This overload sets the process listener that speak reports to; the other setListener sets the
   * notification listener.
   */
  public void setListener(ProcessStatusListener processListener) {
    this.processListener = processListener;
  }

  /**
   * @return Returns the listener.
   */
  public XliffNotificationListener getListener() {
    return listener;
  }

  /**
   * @param listener The listener to set.
   */
  public void setListener(XliffNotificationListener listener) {
    // writeAlignedDocument asks this listener before each pass, and a false answer stops that
    // pass.
    this.listener = listener;
  }

  /**
   * @return Returns the configuration.
   */
  public Configuration getConfiguration() {
    return configuration;
  }

  /**
   * @param configuration The configuration to set.
   */
  public void setConfiguration(Configuration configuration) {
    this.configuration = configuration;
    
    // Must be called before align to take effect. A null configuration keeps the current debug
    // flag and line length.
    if (configuration != null) {
      //
      //  Get properties
      //
      debug = configuration.getBoolean(CONFIG_DEBUG, debug);
      maxLineLength = configuration.getInt(CONFIG_MAXLINELENGTH, 
          maxLineLength);
      
      // A key that is present but zero or negative is rejected, and the configuration is stored
      // even so.
      if (maxLineLength <= 0) {
        throw new IllegalArgumentException("Value of " + CONFIG_MAXLINELENGTH +
            " must be > 0");
      }
    }
  }
  
  /**
   * Takes effect at the next breakLines call; a later setConfiguration whose configuration has the
   * key overrides it.
   */
  public void setMaxLineLength(int maxLineLength) {
    this.maxLineLength = maxLineLength;
  }

/**
 * @param targetEncoding The targetEncoding to set.
 */
public void setTargetEncoding(String targetEncoding) {
  this.targetEncoding = targetEncoding;
}

/**
 * @return Returns the targetEncoding.
 */
public String getTargetEncoding() {
  return this.targetEncoding;
}

/**
 * @param codesetChecker The codesetChecker to set.
 */
public void setCodesetChecker(CodesetChecker codesetChecker) {
  // align sets and clears this itself, so a checker set beforehand is replaced during alignment.
  this.codesetChecker = codesetChecker;
}

/**
 * @return Returns the codesetChecker.
 */
public CodesetChecker getCodesetChecker() {
  return this.codesetChecker;
}

}
