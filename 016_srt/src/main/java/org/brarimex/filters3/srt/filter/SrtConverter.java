/*
 * Converts an SRT subtitle file into an XLIFF document. write detects the encoding, records filter
 * settings and hands the file to convertFile. convertFile walks the subtitle blocks with a small
 * state machine: it copies counters, time stamps and blank lines into a skeleton and turns each
 * block's text lines into one paragraph. convertLines first runs htmlPairTagsHelper over a block
 * to decide which HTML-like tags open and close in pairs, then emits text, tags, entities and line
 * breaks as placeables, numbered by a counter that both passes must advance in step. The setters
 * store values that write, convertDocument and convertFile read, so they take effect only if
 * called before conversion.
 */
package org.brarimex.filters3.srt.filter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.filters3.srt.SrtFilterConfigurationConverter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.encoding.CharsetPrinter;
import org.brarimex.foundation3.io.model.FileStatus;
import org.brarimex.foundation3.io.utils.FileUtils;
import org.brarimex.foundation3.placeables.BreakPlaceableType;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

public class SrtConverter {
  public static final String ENCODING = "encoding";
  private static final String DATATYPE = "srt";
  /**
   * Lowercase names of tags that count as formatting; only tags named here can be paired, and only
   * these become isolated placeables when unpaired.
   */
  private static final String[] s_paired = {
      "a",
      "abbr",
      "acronym",
      "article",
      "audio",
      "b",
      "bdo",
      "big",
      "blink",
      "blockquote",
      "body",
      "button",
      "canvas",
      "caption",
      "cite",
      "center",
      "code",
      "colgroup",
      "command",
      "datalist",
      "del",
      "dd",
      "details",
      "dfn",
      "dialog",
      "dir",
      "div",
      "dl",
      "dt",
      "em",
      "fieldset",
      "figure",
      "font",
      "footer",
      "form",
      "frameset",
      "h1",
      "h2",
      "h3",
      "h4",
      "h5",
      "h6",
      "head",
      "header",
      "html",
      "i",
      "ins",
      "kbd",
      "label",
      "legend",
      "li",
      "map",
      "mark",
      "menu",
      "menuitem",
      "nav",
      "nobr",
      "noframes",
      "noscript",
      "object",
      "ol",
      "optgroup",
      "option",
      "p",
      "param",
      "plaintext",
      "pre",
      "progress",
      "q",
      "rp",
      "rt",
      "ruby",
      "s",
      "samp",
      "select",
      "selection",
      "small",
      "span",
      "style",
      "strike",
      "strong",
      "sub",
      "summary",
      "sup",
      "tbody",
      "table",
      "textarea",
      "td",
      "tfoot",
      "time",
      "title",
      "time",
      "th",
      "thead",
      "tt",
      "tr",
      "u",
      "ul",
      "var",
      "wbr",
      "xmp"
  };
  private static final Set<String> paired_set = new HashSet< String >(Arrays
      .asList(s_paired));
  /**
   * Group 1 captures the inside of an opening tag, such as "font color=red" from "<font
   * color=red>", group 2 the name of a closing tag and group 3 the name of a self-closing tag; no
   * group may contain "/" or ">", and a "<" followed by a space or another "<" is left as text.
   */
  private static final Pattern patternHTML = Pattern
      .compile(
          "<(?!<)(?![ ])([^/>]+)>|</([^/>]+)>|<([^/>]+)/>",
          Pattern.CASE_INSENSITIVE);
  /**
   * Group 1 matches "&nbsp;" and its double-escaped form "&amp;nbsp;"; convertEntities types these
   * as x-nbsp. The other groups match named, hex and decimal entities, which are typed x-entity.
   */
  private static final Pattern patternEntities = Pattern
      .compile(
          "(&(amp;)?nbsp;)|(&(amp;)?[a-z]+;)|(&#x[0-9A-F]+;)|(&#[0-9]+;)",
          Pattern.CASE_INSENSITIVE);
  /**
   * Configuration key read by setConfiguration; its value is the allowed length of one subtitle
   * line.
   */
  public static String CONFIG_MAXLEN = "srt.maxlen";
  /**
   * Per-line length used when no configuration, or no such key, is given.
   */
  public static final int MAXLINELENGTH = 40;
  private static final String SPACE = " ";
  private static final String BR = "br";

  /**
   * Returns the datatype name of this converter.
   * 
   * @return the datatype name.
   */
  public static final String getDatatype() {
    return DATATYPE;
  }

  private Configuration configuration;

  private Locale sourceLocale;
  /**
   * Passed to the builder by convertDocument; zero unless setParaPerPage is called.
   */
  private int paraPerPage = 0;
  /**
   * When set, this is stored as the filter's encoding setting in place of the detected one, while
   * the input is still read with the detected encoding.
   */
  private String targetEncoding = null;

  private ProcessStatusListener processListener;

  /**
   * Per-line limit; each paragraph's maximum length is this value times its number of text lines.
   */
  private int maxlen = MAXLINELENGTH;
  
  public void setConfiguration(Configuration configuration) {
    this.configuration = configuration;
    // A null configuration leaves maxlen at its current value.
    if (configuration == null)
      return;

    maxlen = configuration.getInt(CONFIG_MAXLEN, maxlen);
  }

  /**
   * Writes to fileName plus ".txlf" with no target locale, then disposes the returned document
   * because nothing here keeps it.
   */
  public void convertDocument(String fileName) {
    XliffDocument doc =
        write(fileName, new File(fileName + ".txlf"), sourceLocale, null,
            paraPerPage);
    doc.dispose();
  }

  /**
   * Writes the srt contents with given <code>fileName</code> to given
   * <code>targetFile</code>, one paragraph per subtitle with line breaks
   * between its text lines.
   *
   * @param fileName
   *          Name of the srt file to read.
   * @param targetFile
   *          File to write XLIFF content to.
   * @param sourceLocale
   *          Locale of the file.
   * @param targetLocale
   *          Target locale of the file.
   * @param paragraphsPerPage
   *          Number of paragraphs per page.
   * @return XLIFF document containing the contents of the srt file.
   */
  public XliffDocument write(String fileName, File targetFile,
      Locale sourceLocale, Locale targetLocale, int paragraphsPerPage) {

    DefaultXliffBuilder result = new DefaultXliffBuilder(sourceLocale, fileName,
        DATATYPE);
    result.setParagraphsPerPage(paragraphsPerPage);
    result.setCanAddFormatting(false);

    // add filter version number
    result.addFiltersVersion("1");

    // set the translation file locale if available
    if (targetLocale != null) {
      result.setTargetLocale(targetLocale);
    }

    try {
      CharsetPrinter p = new CharsetPrinter();
      String encoding = p.guessEncoding(new File(fileName));

      // Cp1252 is a superset of ASCII, so ASCII content decodes the same under it.
      if ("US-ASCII".equals(encoding)) {
        encoding = "Cp1252";
      }

      if ("UTF-8".equals(encoding)) {
        // "UTF8" is the Java alias for the UTF-8 charset, so both names select the same decoder.
        encoding = "UTF8";
      }

      // A separate configuration holding only the encoding key, stored with the document through
      // the SRT configuration converter.
      Configuration temp = new BaseConfiguration();

      if (targetEncoding != null) {
        temp.setProperty(ENCODING, targetEncoding);
      } else {
        temp.setProperty(ENCODING, encoding);
      }

      result.addFiltersConfiguration(temp, new SrtFilterConfigurationConverter());

      FileStatus status = FileUtils.getStatus(new File(fileName));
      // A byte order mark in the source is recorded as the user attribute target-bom.
      if (status.getBom() != null) {
        result.addUserAttribute("target-bom", "true");
      }

      // convert the content to xliff
      convertFile(fileName, encoding, result);

    } catch (Throwable ex) {
      // Any failure, including runtime errors, is appended as a stack trace to fileName plus
      // ".errors", and the builder is still saved below with whatever paragraphs were added before
      // it. If the listener throws IOException inside speak, the resulting UserAbortException
      // leaves this method before save.
      String errorsFile = fileName + ".errors";
      speak("Extraction error: " + ex);
      logerror(ex, errorsFile);
    }

    result.save(targetFile);

    return result.getXliffDocument();
  }

  /**
   * Reads the file line by line and writes every counter, time stamp and blank line to the
   * skeleton, with each block's text replaced by a placeholder that holds the paragraph id between
   * U+FFFC marks. Every skeleton line ends in CRLF, whatever line ends the input used.
   */
  private void convertFile(String fileName, String encoding,
      DefaultXliffBuilder result) throws IOException {
    final int STATE_START = 0; // the srt file start state
    final int STATE_COUNT = 1; // the line number state
    final int STATE_TIME = 2; // the time stamp state
    final int STATE_TEXT = 3; // the text state
    // Example: for "1", "00:00:01,000 --> 00:00:02,000", "Hello", "World", "": START copies "1"
    // and jumps to TIME, TIME copies the stamp, TEXT collects two lines, and the empty line turns
    // them into one paragraph with maximum length 80 at maxlen 40, then the state becomes COUNT.
    int state = STATE_START;

    StringBuffer skeleton = new StringBuffer();
    XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
        TranslatableContentBuilder.TranslatableContentType.SEGMENT);

    BufferedReader reader = new BufferedReader(new InputStreamReader(
        new FileInputStream(fileName), encoding));

    try {
      String line;
      int srtLineCount = 0; // to keep the srt line count per sentence
      ArrayList<String> lines = new ArrayList< String >();
      // Counts empty lines read in the text state before any text; only a counter line resets it.
      int newLineCnt = 0; // new line count after sentence ends

      while ((line = reader.readLine()) != null) {
        switch (state) {
        // The first line is taken as the first counter, so this state moves straight to TIME
        // rather than passing through COUNT.
        case STATE_START:
          // This is to handle the UTF8-BOM issue
          if (line.startsWith("\uFEFF")) {
            line = line.substring(1);
          }
          skeleton.append(line).append("\r\n");
          state = STATE_TIME;
          break;
        // Blank lines between blocks are copied and leave the state here; the first non-blank line
        // is taken as the next counter.
        case STATE_COUNT:
          skeleton.append(line).append("\r\n");
          if (StringUtils.isBlank(line))
            break;
          state = STATE_TIME;
          lines = new ArrayList< String >();
          newLineCnt = 0;
          break;
        // Whatever line follows the counter is copied as the time stamp, and its format is not
        // checked.
        case STATE_TIME:
          skeleton.append(line).append("\r\n");
          state = STATE_TEXT;
          break;
        case STATE_TEXT:
          // A whitespace-only line ends the block only when text was already collected; before
          // that it fails this test but passes isNotEmpty below and is kept as a text line.
          if (StringUtils.isBlank(line) && !lines.isEmpty()) {
            this.convertLines(builder, lines, new MutableInt(1),
                new MutableInt(1));

            XliffParagraph paragraph =
                result.addParagraph(builder.getTranslatableContent());
            // we set the paragraph maximum length depending upon the number
            // of srt lines
            paragraph.setMaxlen(maxlen * srtLineCount);

            // reset the state for next segment
            builder = new XliffTranslatableContentBuilder(
                TranslatableContentBuilder.TranslatableContentType.SEGMENT);

            // The CRLF after the placeholder stands for the blank line that ended the block.
            skeleton.append("\uFFFC{").append(paragraph.getId()).append("}\uFFFC");
            skeleton.append("\r\n");
            state = STATE_COUNT;
            srtLineCount = 0;
            lines = new ArrayList< String >();
          } else if (StringUtils.isNotEmpty(line)) {
            lines.add(line);
            srtLineCount++;
          } else {
            // An empty line before any text is copied to the skeleton; a second one since the last
            // counter gives up on the block and waits for a counter again.
            ++newLineCnt;
            if (newLineCnt > 1) {
              state = STATE_COUNT;
            }
            skeleton.append("\r\n");
          }

          break;
        }
      }

      // The last subtitle may end at end of file without a blank line, so any lines still
      // collected are flushed here in the same way, but with no line end for a blank line after
      // the placeholder: the merged paragraph ends its last line itself.
      if (!lines.isEmpty()) {
        this.convertLines(builder, lines, new MutableInt(1),
            new MutableInt(1));

        XliffParagraph paragraph =
            result.addParagraph(builder.getTranslatableContent());
        paragraph.setMaxlen(maxlen * srtLineCount);

        // reset the state for next segment
        builder = new XliffTranslatableContentBuilder(
            TranslatableContentBuilder.TranslatableContentType.SEGMENT);

        skeleton.append("\uFFFC{").append(paragraph.getId()).append("}\uFFFC");
      }

      String skeletonString = skeleton.toString();
      // A blank skeleton is not added.
      if (!StringUtils.isBlank(skeletonString)) {
        result.addSkeleton(skeletonString);
      }
    } finally {
      IOUtils.closeQuietly(reader);
    }

  }

  /**
   * Writes one paragraph's lines into builder: a line-break placeable between lines, HTML-like
   * tags as placeables, and other text through convertEntities. id numbers every placeable and
   * must advance exactly as in htmlPairTagsHelper, which keys its map by the same numbers; refId
   * supplies reference ids for opening tags and for unpaired formatting closes.
   */
  private void convertLines(XliffTranslatableContentBuilder builder,
      ArrayList<String> lines, MutableInt id, MutableInt refId) {
    if (lines.size() == 0) {
      return;
    }

    // Holds the name and refId of each open paired tag, so a paired closing tag can take its
    // opener's reference id.
    Stack< Tag > tagStack = new Stack< Tag >();

    // Check the pair relationship among HTML tags
    HashMap< Integer, Boolean > pairTagMap =
        htmlPairTagsHelper(lines, new MutableInt(1));

    StringBuilder tempBuilder = null;
    for (int i = 0, max = lines.size(); i < max; ++i) {
      // append <br> tag when needed for each line
      if (tempBuilder != null) {
        TypedPlaceable br = BreakPlaceableType.LINE_BREAK
            .createPlaceable(PlaceableClosingType.STANDALONE,
                String.valueOf(id.intValue()));
        br.setEquivText(SPACE);
        builder.addPlaceable(br);
        id.increment();
      }

      String line = lines.get(i);

      // convert line into entries and tags
      int pos;
      Matcher matcher;

      // Transform line into entries and tags
      pos = 0;
      matcher = patternHTML.matcher(line);

      while (matcher.find(pos)) {
        // add the preceding text
        if (matcher.start() > pos) {
          String text = line.substring(pos, matcher.start());

          // convert entity references of text
          convertEntities(builder, text, id);
        }

        // add the html tag
        XliffPlaceableContentBuilder xPlaceableBuilder = new XliffPlaceableContentBuilder();
        String text = matcher.group();
        xPlaceableBuilder.addText(text);
        PlaceableContentBuilder.PlaceableContent content = xPlaceableBuilder.getPlaceableContent();

        TypedPlaceable tag = null;

        boolean paired = true;
        boolean formatting = false;

        // htmlTag
        if (matcher.group(1) != null) {
          String tagName;

          if (StringUtils.contains(matcher.group(1), SPACE)) {
            tagName = StringUtils.substringBefore(matcher.group(1), SPACE)
                .trim();

          } else {
            tagName = matcher.group(1).trim();
          }

          tagName = StringUtils.lowerCase(tagName, java.util.Locale.ROOT);

          // The helper's verdict for this id, which is only correct if both passes numbered the
          // placeables alike.
          paired = pairTagMap.get(id.toInteger());
          formatting = paired_set.contains(tagName);

          // Unpaired non-formatting tags become standalone placeholders, unpaired formatting tags
          // become isolated opening tags with their own reference id, and paired tags become begin
          // tags whose refId is pushed for the matching close.
          if (!paired && !formatting) {
            tag = new TypedPlaceable(PlaceableClosingType.STANDALONE,
                content, mapHtmlTagType(PlaceableTagName.PH, tagName),
                String.valueOf(id.intValue()));
          } else if (!paired && formatting) {
            tag = new TypedPlaceable(PlaceableClosingType.OPEN, content,
                mapHtmlTagType(PlaceableTagName.IT, tagName),
                String.valueOf(id.intValue()));

            tag.setReferenceId(String.valueOf(refId.toInteger()));
          } else {
            tag = new TypedPlaceable(PlaceableClosingType.OPEN, content,
                mapHtmlTagType(PlaceableTagName.BPT, tagName),
                String.valueOf(id.intValue()));

            tag.setReferenceId(String.valueOf(refId.toInteger()));
          }

          if (paired) {
            tagStack.push(new Tag(tagName, refId.toInteger()));
          }
          // refId advances for every opening tag, paired or not, so reference ids can skip
          // numbers.
          refId.increment();

        }

        // endHTMLTag
        else if (matcher.group(2) != null) {
          String tagName = matcher.group(2).trim();
          tagName = StringUtils.lowerCase(tagName, java.util.Locale.ROOT);

          paired = pairTagMap.get(id.toInteger());
          formatting = paired_set.contains(tagName);

          if (!paired && !formatting) {
            tag = new TypedPlaceable(PlaceableClosingType.STANDALONE,
                content, mapHtmlTagType(PlaceableTagName.PH, tagName),
                String.valueOf(id.intValue()));
          } else if (!paired && formatting) {
            tag = new TypedPlaceable(PlaceableClosingType.CLOSE, content,
                mapHtmlTagType(PlaceableTagName.IT, tagName),
                String.valueOf(id.intValue()));
          } else {
            tag = new TypedPlaceable(PlaceableClosingType.CLOSE, content,
                mapHtmlTagType(PlaceableTagName.EPT, tagName),
                String.valueOf(id.intValue()));
          }

          // The helper pairs a close only with an opener still open after discarding unmatched
          // tags above it, and only paired openers are pushed here, so the top of the stack is
          // that opener; in "<i>Hi</i>" both tags get reference id 1.
          if (paired && formatting && !tagStack.isEmpty()) {
            Tag prevOpenedTag = tagStack.pop();
            tag.setReferenceId(prevOpenedTag.getIdToString());

          } else if (!paired && formatting) {
            tag.setReferenceId(String.valueOf(refId.toInteger()));
            refId.increment();
          }
        }

        // singleHTMLTag
        else {
          String tagName = (matcher.group(3)).trim();
          tagName = StringUtils.lowerCase(tagName, java.util.Locale.ROOT);

          tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content,
              mapHtmlTagType(PlaceableTagName.PH, tagName),
              String.valueOf(id.intValue()));
          // br gets a space as equivalent text, like the line-break placeables.
          if (StringUtils.equalsIgnoreCase(tagName, BR)) {
            tag.setEquivText(SPACE);
          }
        }

        id.increment();

        // Unpaired formatting tags go in as isolated placeables; everything else goes in as an
        // ordinary placeable.
        if (!paired && formatting) {
          builder.addIsolatedPlaceable(tag);
        } else {
          builder.addPlaceable(tag);
        }
        pos = matcher.end();
      }

      // add the trailing text
      if (pos < line.length()) {
        convertEntities(builder, line.substring(pos), id);
      }
      // Records that a line was written, so the next iteration adds a break first.
      tempBuilder = new StringBuilder(line);
    }

  }

  /**
   * Adds text to builder, turning each entity match into a standalone placeable numbered from id;
   * the number of matches must equal what htmlPairEntityHelper counts for the same text.
   */
  private void convertEntities(XliffTranslatableContentBuilder builder,
      String line, MutableInt id) {
    // add the entity
    int pos = 0;
    Matcher matcher = patternEntities.matcher(line);

    while (matcher.find(pos)) {
      // add the preceding text
      if (matcher.start() > pos) {
        String text = line.substring(pos, matcher.start());
        builder.addText(text);
      }
      XliffPlaceableContentBuilder xPlaceableBuilder =
          new XliffPlaceableContentBuilder();
      String text = matcher.group();
      xPlaceableBuilder.addText(text);
      PlaceableContentBuilder.PlaceableContent content = xPlaceableBuilder.getPlaceableContent();

      PlaceableTypeHolder type;
      if (matcher.group(1) != null) {
        type = PlaceableTypeHolder.createInstance("x-nbsp");
      } else {
        type = PlaceableTypeHolder.createInstance("x-entity");
      }

      TypedPlaceable tag = new TypedPlaceable(
          PlaceableClosingType.STANDALONE, content, type,
          String.valueOf(id.intValue()));

      // unescapeHTML safety:
      // edge case -- disallowed chars: 0x00 - 0x08, 0x0B,
      // 0x0C, 0x0E - 0x1F
      // In this case, create no equivText at all.
      String decodedEntity = StringEscapeUtils.unescapeHtml(text);
      boolean validXmlChar = true;
      // For example, "&lt;" decodes to "<" and keeps it as equivalent text, while "&#1;" decodes
      // to U+0001, so its placeable gets none.
      for (int i = 0, max = decodedEntity.length(); i < max; i++) {
        char ch = decodedEntity.charAt(i);

        if (((ch >= 0x00) && (ch <= 0x08)) || (ch == 0x0B)
            || (ch == 0x0C) || ((ch >= 0x0E) && (ch <= 0x1F))) {
          validXmlChar = false;
          break;
        }
      }

      if (validXmlChar) {
        tag.setEquivText(decodedEntity);
      }
      builder.addPlaceable(tag);

      id.increment();
      pos = matcher.end();
    }

    // add the trailing text
    if (pos < line.length()) {
      builder.addText(line.substring(pos));
    }
  }

  /**
   * Pre-pass that maps the number of each tag and entity in a paragraph to whether the tag belongs
   * to a matched pair. Openers are pushed and marked unpaired; a close pops down to the nearest
   * opener of the same name and, if that name is in paired_set, marks both as paired. Example:
   * "<b><i></b></i>" pairs b at ids 1 and 3 and leaves <i> and </i> unpaired, since popping to <b>
   * removed <i>.
   */
  @SuppressWarnings("unchecked")
  private HashMap< Integer, Boolean > htmlPairTagsHelper(
      ArrayList< String > lines, MutableInt id) {
    HashMap< Integer, Boolean > pairTagMap =
        new HashMap< Integer, Boolean >();
    Stack< Tag > pairTagStack = new Stack< Tag >();
    int pos;
    Matcher matcher;

    // Check the pair relationship among HTML tags
    for (int i = 0, max = lines.size(); i < max; ++i) {
      String line = lines.get(i);

      // Transform line into entries and tags
      pos = 0;
      matcher = patternHTML.matcher(line);

      while (matcher.find(pos)) {
        if (matcher.start() > pos) {
          String text = line.substring(pos, matcher.start());
          htmlPairEntityHelper(text, pairTagMap, id);
        }

        // htmlTag
        if (matcher.group(1) != null) {
          String tagName;

          if (StringUtils.contains(matcher.group(1), SPACE)) {
            tagName = StringUtils.substringBefore(matcher.group(1), SPACE)
                .trim();
          } else {
            tagName = matcher.group(1).trim();
          }

          tagName = StringUtils.lowerCase(tagName, java.util.Locale.ROOT);
          // Every opener is pushed, whatever its name; only a close whose name is in paired_set
          // can pair it.
          pairTagStack.push(new Tag(tagName, id.toInteger()));
          pairTagMap.put(id.toInteger(), false);

        }

        // endHTMLTag
        else if (matcher.group(2) != null) {
          String tagName = matcher.group(2).trim();
          tagName = StringUtils.lowerCase(tagName, java.util.Locale.ROOT);

          if (!pairTagStack.isEmpty()) {
            Tag prevOpenedTag = null;
            // The copy restores the stack when no same-named formatting opener is found, so such a
            // close leaves the open tags alone.
            Stack< Tag > tempStack = (Stack< Tag >) pairTagStack.clone();

            while (!pairTagStack.isEmpty()
                && !pairTagStack.peek().isSameTagName(tagName)) {
              pairTagStack.pop();
            }

            if (paired_set.contains(tagName)) {
              if (!pairTagStack.isEmpty()) {
                prevOpenedTag = pairTagStack.pop();
                pairTagMap.put(prevOpenedTag.getId(), true);
                pairTagMap.put(id.toInteger(), true);
              } else {
                pairTagMap.put(id.toInteger(), false);
                pairTagStack = (Stack< Tag >) tempStack.clone();
              }
            } else {
              pairTagMap.put(id.toInteger(), false);
              pairTagStack = (Stack< Tag >) tempStack.clone();
            }
            tempStack.clear();
          } else {
            pairTagMap.put(id.toInteger(), false);
          }
        }

        // singleHTMLTag
        else {
          String tagName = (matcher.group(3)).trim();
          tagName = StringUtils.lowerCase(tagName, java.util.Locale.ROOT);
          pairTagMap.put(id.toInteger(), false);
        }

        id.increment();
        pos = matcher.end();
      }

      // handle the trailing entries
      if (pos < line.length()) {
        String text = line.substring(pos);
        htmlPairEntityHelper(text, pairTagMap, id);
      }
      // This increment stands for the line-break placeable that convertLines adds before the next
      // line; the one after the last line goes unused.
      id.increment();
    }

    pairTagStack.clear();
    return pairTagMap;
  }

  /**
   * Advances id once per entity match so numbering stays equal to convertEntities; entities are
   * never paired.
   */
  private void htmlPairEntityHelper(String line,
      HashMap< Integer, Boolean > pairTagMap, MutableInt id) {
    int pos = 0;
    Matcher matcher = patternEntities.matcher(line);

    while (matcher.find(pos)) {
      pairTagMap.put(id.toInteger(), false);
      id.increment();
      pos = matcher.end();
    }
  }

  /**
   * Maps a tag name to a placeable type: "a" becomes link, "i" and "em" italic, "b" and "strong"
   * bold, "u" underlined, "sub" and "sup" x-sub and x-sup, and other names go through
   * normalizeType. normalizeTypeForTagType then adjusts the result for the tag kind given.
   */
  private PlaceableTypeHolder mapHtmlTagType(PlaceableTagName tagName,
      String type) {
    if (StringUtils.isEmpty(type)) {
      type = "unknown";
    }

    type = StringUtils.lowerCase(type, java.util.Locale.ROOT);

    if (type.equals("a")) {
      type = "link";
    } else if (type.equals("i") || type.equals("em")) {
      type = "italic";
    } else if (type.equals("b") || type.equals("strong")) {
      type = "bold";
    } else if (type.equals("u")) {
      type = "underlined";
    } else if (type.equals("sub")) {
      type = "x-sub";
    } else if (type.equals("sup")) {
      type = "x-sup";
    } else {
      type = DefaultPlaceableTypes.normalizeType(type);
    }

    return PlaceableTypeHolder
        .createInstance(DefaultPlaceableTypes.normalizeTypeForTagType(tagName,
            type));
  }

  /**
   * Sends a message to the listener if one is set; an IOException from the listener becomes
   * UserAbortException.
   */
  private void speak(String message) {
    if (processListener != null) {
      try {
        processListener.listen(0, 0, message);
      } catch (IOException ex) {
        throw new UserAbortException();
      }
    }
  }

  /**
   * Name and number of an open tag; in htmlPairTagsHelper the number is the placeable id, in
   * convertLines it is the reference id.
   */
  private static class Tag {
    private String tagName;
    private int id;

    public Tag(String tagName, int id) {
      this.tagName = tagName;
      this.id = id;
    }

    public boolean isSameTagName(String newTagName) {
      return StringUtils.equals(tagName, newTagName);
    }

    public int getId() {
      return id;
    }

    public String getIdToString() {
      return String.valueOf(id);
    }
  }

  /**
   * Appends the stack trace, encoded as UTF-8, to errorsFile; an IOException while opening the
   * file is ignored.
   */
  private void logerror(Throwable exception, String errorsFile) {
    String message = ExceptionUtils.getStackTrace(exception);
    try {
      PrintWriter w = new PrintWriter(new OutputStreamWriter(
          new FileOutputStream(errorsFile, true), "UTF8"));
      w.println(message);
      w.close();
    } catch (IOException e) {
    }
  }

  public void setListener(ProcessStatusListener processListener) {
    this.processListener = processListener;
  }

  public void setSourceLanguage(String language) {
    // Stored for convertDocument, which passes it to write as the source locale.
    this.sourceLocale = org.brarimex.foundation.locale.Locale.makeLocale(language);
  }

  public void setParaPerPage(int paraPerPage) {
    this.paraPerPage = paraPerPage;
  }

  public void setTargetEncoding(String targetEncoding) {
    this.targetEncoding = targetEncoding;
  }
}
