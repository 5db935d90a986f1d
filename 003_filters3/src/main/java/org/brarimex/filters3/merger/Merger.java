package org.brarimex.filters3.merger;

import java.io.BufferedWriter;
import java.io.CharConversionException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullWriter;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.lang.mutable.MutableObject;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.json.merge.JSONCodec;
import org.brarimex.foundation3.codec.CodesetChecker;
import org.brarimex.foundation3.codec.HtmlCodec;
import org.brarimex.foundation3.codec.JavaMessageFormatCodec;
import org.brarimex.foundation3.codec.JavaPropertiesCodec;
import org.brarimex.foundation3.codec.JavaPropertiesTextCodec;
import org.brarimex.foundation3.codec.JavaUnicodeCodec;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.Sub;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffConstants;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent2;
import org.brarimex.foundation3.xliff.notification.XliffNotificationInfo;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationTypeEnum;
import org.brarimex.foundation3.xliff.placeables.XliffSub;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;
import org.brarimex.foundation3.xml.XmlUtils;

public class Merger {
    private static final Log LOGGER = LogFactory.getLog(Merger.class);

    public static final String CONFIG_MERGETOSOURCE = "filter.merger.mergetosource";

    private static final String TARGET_BOM = "target-bom";
    private static final String ENCODE_ENTITIES = "encode-entities";
    private static final String DECODE_UNICODE_PATTERN = "decoded-unicode-pattern";

    private static final String UTF_8 = StandardCharsets.UTF_8.name();

    private static final String ISO_8859_1 = "ISO-8859-1";

    // tag name used to identify HTML embedded in XML
    private static final String PH_TAG_NAME = "ph";

    private static final String TRUE_TEXT = "true";

    private static final String UNICODE_PREFIX = "\\u";

    private static final String UNICODE_NUM_REFERENCE = "&#x%04x;";

    private static final String EOL_CRLF = "\r\n";

    // data types
    private static final String X_JAVA_PROP = "x-javaprop";

    private static final String X_JAVA_PROP_MSG = "x-javaprop-msg";

    private static final String X_JAVA_PROP_HTML = "x-javaprop-html";

    private static final String X_JAVA_PROP_TEXT = "x-javaprop-text";

    private static final String X_GENERIC_PROP = "x-generic-prop";

    public static final String X_JSON_DATATYPE = "x-json";

    public static final String X_JSON_2_DATATYPE = "x-json2";

    private static final Character SINGLE_QOUTE = '\'';
    private static final Character DOUBLE_QOUTE = '\"';

    private static final Character BOM_CH = '\ufeff';

    private static final Character COLON = ':';

    private static final Character COMMA = ',';

    private static final Character SPACE = ' ';

    private static final Character BACK_SLASH = '/';

    private static final Character SLASH = '\\';

    // End-of-line characters
    private static final Character EOL_CR = '\r';
    private static final Character EOL_LF = '\n';

    private static final Pattern re_xmlDecl = Pattern.compile("^(<\\?xml.*?encoding=['\"])([^'\"]+)(['\"].*?\\?>)",
            Pattern.DOTALL);

    private ProcessStatusListener listener;
    private XliffNotificationListener xliffListener;
    private int xliffMin;
    private int xliffMax;
    private boolean forceNumericEntities;
    private String effectiveEncoding;

    // Merge-to-source feature flag
    private boolean mergeToSource = false;
    private boolean encodeEntity = false;
    private boolean bom = false;
    // The current HTML encoder
    private HtmlCodec m_htmlEncoder = new HtmlCodec();

    // Data type
    private String datatype;

    // the selected end-of-line type
    private String eol;

    // pattern of decoded unicode in non-utf charset
    private Pattern decodedUnicodePattern = null;

    // the newline string to be used based on eol
    private String newline;

    // the current Properties encoder
    private JavaPropertiesCodec jpCodec = new JavaPropertiesCodec();

    // The current Properties encoder for any definitions that
    // may appear in the message-format string we don't split it's
    // content.
    private JavaMessageFormatCodec jpmfCodec = new JavaMessageFormatCodec();

    // The current Properties encoder for any definitions that
    // may appear in the textual string we don't split it's
    // content.
    private JavaPropertiesTextCodec jptxtCodec = new JavaPropertiesTextCodec();

    // The current Generic Properties encoder
    private JavaUnicodeCodec genericPropCodec = new JavaUnicodeCodec();

    // The current JSON encoder
    private JSONCodec jsonCodec = new JSONCodec();

    // HTML entities that are not predefined in XML
    private Pattern embeddedEntitiesPattern = Pattern.compile("&nbsp;|&copy;|&mdash;|&reg;", Pattern.CASE_INSENSITIVE);

    // provides the updated paragraphs after unmerging
    private Unmerge unmerge;

    public void setConfiguration(Configuration config) {
        if (config == null) {
            return;
        }
        mergeToSource = config.getBoolean(CONFIG_MERGETOSOURCE, mergeToSource);
    }

    public void setListener(ProcessStatusListener listener) {
        this.listener = listener;
    }

    public void setXliffNotificationListener(XliffNotificationListener listener) {
        this.xliffListener = listener;
    }

    public String getEffectiveTargetEncoding() {
        return effectiveEncoding;
    }

    public void writeDocument(XliffDocument document, String newFilename, String targetEncodingIana)
            throws IOException {

        // Unmerging runs first so that writeDocument2 can substitute the updated paragraphs by id.
        unmerge = new Unmerge();
        unmerge.unmergeXliffDocument(document);

        // A target encoding stored in the document takes precedence over the one passed in; either
        // way, an IANA name with no Java mapping stops the merge before any file is opened.
        String encoding = null;
        String encodingIana = document.getTargetEncoding();
        if (StringUtils.isNotBlank(encodingIana)) {
            targetEncodingIana = encodingIana;
            effectiveEncoding = encodingIana;
            encoding = CodesetMapper.getJavaEncoding(encodingIana);
            if (encoding == null) {
                throw new RuntimeException(String.format(Messages.getString("Merger.1"), encodingIana)); //$NON-NLS-1$
            }
        } else {
            effectiveEncoding = targetEncodingIana;
            encoding = CodesetMapper.getJavaEncoding(targetEncodingIana);
            if (encoding == null) {
                throw new RuntimeException(String.format(Messages.getString("Merger.2"), targetEncodingIana)); //$NON-NLS-1$
            }
        }

        datatype = document.getDatatype();
        eol = document.getTargetEol();
        // The BOM and entity-encoding flags are on only for the exact text "true"; a missing or
        // differently cased value leaves them off.
        bom = TRUE_TEXT.equals(document.getUserAttributes().get(TARGET_BOM));
        encodeEntity = TRUE_TEXT.equals(document.getUserAttributes().get(ENCODE_ENTITIES));
        // newline depends on eol, so this must run after eol has been read from the document.
        setNewlineType();

        if (document.getUserAttributes().containsKey(DECODE_UNICODE_PATTERN)) {
            String temp = document.getUserAttributes().get(DECODE_UNICODE_PATTERN);
            if (StringUtils.isNotBlank(temp)) {
                decodedUnicodePattern = Pattern.compile(temp.toString(), Pattern.DOTALL);
            }
        }

        String skeleton = XliffUtils.getSkeleton(document);
        if (skeleton == null) {
            throw new RuntimeException(Messages.getString("Merger.3")); //$NON-NLS-1$
        }
        // By default progress is reported over the whole 0..100 range; the dry run below splits it
        // 0..50 and 50..100.
        xliffMin = 0;
        xliffMax = 100;

        CodesetChecker temp = new CodesetChecker(encoding);
        jpCodec.setCodesetChecker(temp);
        jpmfCodec.setCodesetChecker(temp);
        jptxtCodec.setCodesetChecker(temp);
        genericPropCodec.setCodesetChecker(temp);
        jsonCodec.setCodesetChecker(temp);

        // Encodes entire skeleton can be corrupt
        // (e.g. it might contain Kanji in a Latin-1 document which
        // would not be detected until at least some paragraph
        // blocks had been written.) So an initial encode-test
        // is performed before writing anything.
        if (isExtractable(encoding)) {
            try {
                xliffMin = 0;
                xliffMax = 50;

                // Uses dummy/null writer so throughput not degraded
                writeDocument2(document, skeleton, new NullWriter(), new CodesetChecker(encoding));

                xliffMin = 50;
                xliffMax = 100;
            } catch (CharConversionException ex) {
                // We need to fall back to UTF-8
                speak(String.format(Messages.getString("Merger.4"), newFilename, targetEncodingIana)); //$NON-NLS-1$
                // Both the IANA name (used in the XML declaration) and the Java name (used by the
                // writer) switch to UTF-8, so the declaration and the bytes still match.
                effectiveEncoding = UTF_8;
                encoding = UTF_8;
            }

        }

        // Must follow the fallback so that the declaration names the encoding that is actually
        // written.
        skeleton = fixXmlDeclaration(skeleton, effectiveEncoding);
        Writer writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(newFilename), mapToNonBomWritingEncoding(encoding)));
        try {
            if (CodesetMapper.isJavaUnicodeEncoding(encoding) && bom) {
                // Must put BOM if UNICODE and configured
                writer.write(BOM_CH);
            }
            writeDocument2(document, skeleton, writer, null /* codesetChecker */);
        } catch (Throwable ex) {
            IOUtils.closeQuietly(writer);
            FileUtils.deleteQuietly(new File(newFilename));
            throw ex;
        }
    }

    /**
     * Unicode targets, forced numeric entities and the property datatypes skip the dry run; for
     * these the checker is only given to the codecs.
     */
    private boolean isExtractable(String encoding) {
        return !CodesetMapper.isJavaUnicodeEncoding(encoding) && !isForceNumericEntities()
                && !X_JAVA_PROP.equals(datatype) && !X_JAVA_PROP_MSG.equals(datatype)
                && !X_JAVA_PROP_HTML.equals(datatype) && !X_JAVA_PROP_TEXT.equals(datatype)
                && !X_GENERIC_PROP.equals(datatype);
    }

    private void writeDocument2(XliffDocument document, String skeleton, Writer writer, CodesetChecker codesetChecker)
            throws IOException {

        Matcher matcher = XliffConstants.re_skeletonPids.matcher(skeleton);
        int pos = 0;
        int totalCount = 0;

        // Determine the number of entries in the skeleton list
        while (matcher.find(pos)) {
            totalCount++;
            pos = matcher.end();
        }
        matcher.reset();

        pos = 0;
        int currentCount = 0;
        try {
            // For each entry in the skeleton list
            while (matcher.find(pos)) {
                currentCount++;

                // Output the text up to the skeleton backreference pattern
                String text = skeleton.substring(pos, matcher.start());
                // Checking happens before numeric-entity encoding and newline fixing, so the check
                // sees the raw characters; the same order is used for paragraph text and for the
                // trailing skeleton.
                checkEncoding(codesetChecker, text);
                if (isForceNumericEntities()) {
                    text = encodeAsNumRef(text);
                }
                text = fixNewline(text);
                writer.write(text);

                String pid = matcher.group(1);
                // Ok, it's the beginning of a text block

                XliffParagraph paragraph = document.getParagraphById(pid);
                String id = paragraph.getId();

                if (unmerge.isUpdated(id)) {
                    paragraph = unmerge.getUpdatedParagraph(id);
                }

                try {
                    // CDATA state is created fresh for each top-level paragraph and passed down
                    // into sub-paragraphs, so a CDATA section opened in a sub carries on in its
                    // parent.
                    MutableObject mutObj = new MutableObject();
                    MutableBoolean mutBoolean = new MutableBoolean(false);

                    if (mergeToSource) {
                        text = getSourceText(document, paragraph, datatype, mutBoolean, mutObj);
                    } else {
                        text = getTargetText(document, paragraph, datatype, mutBoolean, mutObj);
                    }
                } catch (Exception ex) {
                    LOGGER.error(String.format(Messages.getString("Merger.7"), id, ex));//$NON-NLS-1$ 
                    throw ex;
                }

                checkEncoding(codesetChecker, text);

                if (isForceNumericEntities()) {
                    text = encodeAsNumRef(text);
                }
                text = fixNewline(text);
                writer.write(text);

                pos = matcher.end();
                speakXliff(100 * currentCount / totalCount);
            }

            // write remaining skeleton after the last paragraph
            String text = skeleton.substring(pos);
            checkEncoding(codesetChecker, text);
            if (isForceNumericEntities()) {
                text = encodeAsNumRef(text);
            }
            text = fixNewline(text);
            writer.write(text);
        } finally {
            // Closing in finally also closes the caller's writer, and progress is always reported
            // as complete, even on failure.
            writer.close();
            speakXliff(100);
        }
    }

    private String getSourceText(XliffDocument document, XliffParagraph paragraph, String datatype,
            MutableBoolean inCData, MutableObject inCDataEndRid) {

        // Mirrors getTargetText but always uses the original content and applies no JSON,
        // embedded-HTML or break-placeable handling.
        StringBuffer result = new StringBuffer();
        datatype = StringUtils.defaultString(paragraph.getDatatype(), datatype);

        String type = paragraph.getExtradata();
        String extype = paragraph.getExtype();

        // Always take the source content
        XliffTranslatedParagraphContent content = paragraph.getOriginalParagraphContent();

        for (TextHolder obj : content.getTextHolderIterator()) {
            if (obj instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable) obj;

                for (TextHolder tagObj : tag.getTextHolderIterator()) {
                    if (tagObj instanceof Sub) {
                        Sub sub = (Sub) tagObj;
                        String subId = sub.getSubId();
                        XliffParagraph subPara = document.getParagraphById(subId);
                        String subDatatype = StringUtils.defaultString(subPara.getDatatype(), datatype);
                        result.append(getSourceText(document, subPara, subDatatype, inCData, inCDataEndRid));
                    } else {
                        String temp = tagObj.getText();
                        result.append(temp);
                    }
                }

                // Tag text is always copied verbatim. An open cdata tag starts raw copying of the
                // plain text that follows, until the close tag with the same reference id.
                if (!inCData.booleanValue()) {
                    if (isCDataStart(tag)) {
                        inCData.setValue(true);
                        inCDataEndRid.setValue(tag.getReferenceId());
                    }
                } else {
                    // In CDATA. Has it ended ?
                    if (isCDataEnd(tag, inCDataEndRid)) {
                        inCData.setValue(false);
                        inCDataEndRid.setValue("");
                    }
                }

            } else if (inCData.booleanValue()) {
                // In CDATA. Just use the source characters "as is"
                result.append(obj.getText());
            } else {
                String temp = obj.getText();
                temp = getEncodedText(temp, datatype, extype, type);
                result.append(temp);
            }
        }

        return result.toString();
    }

    private String getTargetText(XliffDocument document, XliffParagraph paragraph, String datatype,
            MutableBoolean inCData, MutableObject inCDataEndRid) {
        StringBuffer result = new StringBuffer();

        // if data type is not set, use the one set at document level
        datatype = StringUtils.defaultString(paragraph.getDatatype(), datatype);

        // the extra data is used during post-encoding
        String type = paragraph.getExtradata();
        String extype = paragraph.getExtype();

        // Falls back to the source content when the paragraph has no translated content.
        XliffTranslatedParagraphContent2 content = paragraph.getTranslatedParagraphContentWithSubs();

        // If there is no target content, just take the source content
        if (content == null) {
            content = paragraph.getOriginalParagraphContentWithSubs();
        }

        // get text content
        for (TextHolder obj : content.getTextHolderIterator()) {
            if (obj instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable) obj;
                for (TextHolder tagObj : tag.getTextHolderIterator()) {
                    if (tagObj instanceof XliffSub) {
                        XliffSub sub = (XliffSub) tagObj;
                        String subId = sub.getSubId();
                        String subParaId = sub.getParagraphId();
                        XliffParagraph subPara = document.getParagraphById(subParaId);
                        if (subPara == null) {
                            throw new RuntimeException(String
                                    .format(Messages.getString("Merger.5"), paragraph.getId(), subId, subParaId)); //$NON-NLS-1$
                        }
                        String subDatatype = StringUtils.defaultString(subPara.getDatatype(), datatype);
                        result.append(getTargetText(document, subPara, subDatatype, inCData, inCDataEndRid));
                    } else if ("html".equals(datatype) && "XML-EMBED".equals(extype) && StringUtils.equals(PH_TAG_NAME, tag.getTagName())) {
                        String tagText = tagObj.getText().trim();

                        Matcher matcher = embeddedEntitiesPattern.matcher(tagText);
                        if (matcher.find()) {
                            result.append(XmlUtils.encodeXmlEntities(tagObj.getText()));
                        } else {
                            result.append(tagObj.getText());
                        }
                    } else if (datatype.equals(X_JSON_DATATYPE) || datatype.equals(X_JSON_2_DATATYPE)) {
                        result.append(StringEscapeUtils.escapeJava(tagObj.getText()));
                    } else {
                        result.append(tagObj.getText());
                    }
                }

                // if break typed placeable, we need to also populate newlines
                if (obj instanceof BreakPlaceable) {
                    BreakPlaceable breakPlaceableTag = (BreakPlaceable) obj;

                    String text = breakPlaceableTag.getEquivText();
                    // An empty equiv text or a single space adds nothing, nor does a break that
                    // holds its own line break text (written above). Without display text the
                    // document newline is used, and fixNewline later converts it again for "mac".
                    if (StringUtils.isNotEmpty(text) && !text.equals(String.valueOf(SPACE))
                            && StringUtils.isEmpty(tag.getText())) {
                        if (breakPlaceableTag.getDisplayText() == null) {
                            text = newline;
                        }

                        // JSON needs the line break escaped
                        if (datatype.equals(X_JSON_DATATYPE) || datatype.equals(X_JSON_2_DATATYPE)) {
                            text = StringEscapeUtils.escapeJava(text);
                        }

                        result.append(text);
                    }
                }

                if (!inCData.booleanValue()) {
                    if (isCDataStart(tag)) {
                        inCData.setValue(true);
                        inCDataEndRid.setValue(tag.getReferenceId());
                    }
                } else {
                    // In CDATA. Has it ended ?
                    if (isCDataEnd(tag, inCDataEndRid)) {
                        inCData.setValue(false);
                        inCDataEndRid.setValue("");
                    }
                }
            } else if (inCData.booleanValue()) {
                // In CDATA. Just use the source characters "as is"
                result.append(obj.getText());
            } else {
                String text = obj.getText();
                text = getEncodedText(text, datatype, extype, type);
                result.append(text);
            }
        }

        return result.toString();
    }

    private boolean isTargetEmpty(XliffTarget target) {
        if (target == null) {
            return true;
        }

        String xliffContent = target.getXliffContent();
        String textOnly = target.extractTextOnly();

        return (target.isEmpty() || StringUtils.isBlank(xliffContent) || StringUtils.isBlank(textOnly));
    }

    private String getEncodedText(String text, String datatype, String extype, String type) {
        datatype = StringUtils.defaultString(datatype);
        extype = StringUtils.defaultString(extype);
        type = StringUtils.defaultString(type);

        // The "x-" prefix is removed, so "x-xml" and "xml" are encoded the same way.
        if (datatype.startsWith("x-")) {
            datatype = datatype.substring("x-".length());
        }

        if ("xml".equals(datatype)) {
            String context = extype;
            if ("XML-ATTR".equals(context)) {
                text = XmlUtils.encodeXmlEntitiesFull(text);
            } else if ("XML-ATTR1".equals(context)) {
                text = XmlUtils.encodeXmlEntitiesDoubleQuote(text);
            } else if ("XML-ATTR2".equals(context)) {
                text = XmlUtils.encodeXmlEntitiesSingleQuote(text);
            } else {
                text = XmlUtils.encodeXmlEntities(text);
            }
        } else if ("html".equals(datatype)) {
            // extype lists nested contexts separated by ':'. They are applied from last to first,
            // so for "XML:XML-ATTR1" the double-quote attribute encoding is applied and "XML" adds
            // nothing.
            String[] contexts = StringUtils.split(extype, ':');
            for (int i = contexts.length - 1; i >= 0; i--) {
                String context = contexts[i];
                if ("XML".equals(context)) {
                    // Do nothing for XML
                } else if ("XML-ATTR".equals(context)) {
                    text = XmlUtils.encodeXmlEntitiesFull(text);
                } else if ("XML-ATTR1".equals(context)) {
                    text = XmlUtils.encodeXmlEntitiesDoubleQuote(text);
                } else if ("XML-ATTR2".equals(context)) {
                    text = XmlUtils.encodeXmlEntitiesSingleQuote(text);
                } else if ("XML-CDATA".equals(context)) {
                    // Do nothing for CDATA
                } else if ("XML-EMBED".equals(context)) {
                    text = XmlUtils.encodeXmlEntities(text);
                }
            }

            // HTML entity encoding runs after any XML context encoding.
            if (encodeEntity) {
                text = m_htmlEncoder.encode(text);
            }
        } else if ("javaprop".equals(datatype)) { // X_JAVA_PROP datatype value without x-
            text = jpCodec.encode(text);
        } else if ("javaprop-html".equals(datatype)) { // X_JAVA_PROP_HTML datatype value without x-
            // XML escaping comes first so that the properties codec then escapes the resulting
            // entities.
            String temp = XmlUtils.encodeXmlEntities(text);
            text = jpCodec.encode(temp);
        } else if ("javaprop-msg".equals(datatype)) { // X_JAVA_PROP_MSG datatype value without x-
            text = jpmfCodec.encode(text);
        } else if ("javaprop-text".equals(datatype)) { // X_JAVA_PROP_TEXT datatype value without x-
            text = jptxtCodec.encode(text);
        } else if ("generic-prop".equals(datatype)) { // X_GENERIC_PROP datatype value without x-
            String encodedUnicodeText = encodeUnicode(text);
            text = genericPropCodec.encode(encodedUnicodeText);
        } else if ("json".equals(datatype)) { // X_JSON_DATATYPE or X_JSON_2_DATATYPE datatype value without x-
            String SQ = "SQ";
            // A trailing "SQ" selects single-quote string escaping and is removed together with
            // its ':' separator, so "XML:SQ" leaves "XML" for the context loop below.
            if (extype.endsWith(SQ)) {
                extype = extype.substring(0, extype.length() - SQ.length());
                extype = StringUtils.stripEnd(extype, String.valueOf(COLON));
                text = jsonCodec.encode(text, SINGLE_QOUTE);
            } else {
                text = jsonCodec.encode(text, DOUBLE_QOUTE);
                // Undo any double escaping of the solidus
                text = fixedDoubleEscapedSolius(text);
            }

            // Each "XML" context adds one level of XML entity encoding on top of the JSON
            // escaping.
            String[] contexts = StringUtils.split(extype, COLON);
            for (int i = contexts.length - 1; i >= 0; i--) {
                String context = contexts[i];
                if ("XML".equals(context)) {
                    text = XmlUtils.encodeXmlEntities(text);
                }
            }
        }

        return text;
    }

    // Assumes strictly that the raw data is valid JSON data in which solidus may
    // have been incorrectly escaped i.e. double escaped.
    private String fixedDoubleEscapedSolius(String text) {

        StringBuffer sb = new StringBuffer();
        char prevChar = Character.MIN_VALUE;
        int max = text.length();
        for (int i = 0; i < max; i++) {

            char c = text.charAt(i);

            // SLASH holds the backslash and BACK_SLASH holds '/'. When the third of the characters
            // \\/ is next, the last backslash already appended is dropped, so \\/ becomes \/; a
            // pair of backslashes followed by anything else is left unchanged.
            if ((c == SLASH) && (prevChar == SLASH)) {
                // Two back-slash characters followed by a solidus are a
                // double escaped solidus; any other third character is kept.
                if ((i < (max - 1)) && (text.charAt(i + 1) == BACK_SLASH)) {
                    // Ok, we have \\/, so remove one of the back-slash char.
                    sb.setLength(sb.length() - 1);
                }
            }

            sb.append(c);
            prevChar = c;
        }

        return sb.toString();
    }

    private void checkEncoding(CodesetChecker codesetChecker, String string) throws CharConversionException {
        if (codesetChecker == null) {
            // No work to do
            return;
        }

        // Whole-string conversion is tried first; the per-character scan runs only on failure.
        if (codesetChecker.canConvert(string)) {
            // Common case - So let's short-cut and go
            return;
        }

        // Otherwise identify all the characters that cannot be converted
        StringBuffer sb = new StringBuffer();

        int max = string.length();
        for (int i = 0; i < max; i++) {
            if (!codesetChecker.canConvert(string.charAt(i))) {
                if (sb.length() > 0) {
                    sb.append(COMMA).append(SPACE);
                }
                sb.append(UNICODE_PREFIX).append(Integer.toHexString(string.charAt(i)));
            }
        }

        // Report to the listener
        speak(String.format(Messages.getString("Merger.6"), sb.toString())); //$NON-NLS-1$

        // If we have a codec error occur then tell the user and then end -
        // there's nothing more we can do.
        throw new CharConversionException(sb.toString());
    }

    private String encodeAsNumRef(String text) {
        StringBuffer result = new StringBuffer();

        int max = text.length();
        for (int i = 0; i < max; i++) {
            char ch = text.charAt(i);
            // Everything above ASCII becomes a hex reference, so 'é' (0xe9) is written as
            // "&#x00e9;".
            if (ch > 0x007f) {
                result.append(String.format(UNICODE_NUM_REFERENCE, (int) ch));
            } else {
                result.append(ch);
            }
        }

        return result.toString();
    }

    private void setNewlineType() {
        // Only "dos" selects CRLF; blank or any other value, "mac" included, gives LF.
        if (StringUtils.isBlank(eol) || eol == null) {
            // Use the Unix newline (default)
            newline = String.valueOf(EOL_LF);
        } else {
            if (eol.equals("dos")) {
                newline = String.valueOf(EOL_CRLF);
            } else {
                newline = String.valueOf(EOL_LF);
            }
        }
    }

    // Converts line endings to the document's target end-of-line type.
    private String fixNewline(String text) {
        // No end-of-line conversion if no target end-of-line type is set
        if (StringUtils.isBlank(eol)) {
            return text;
        }

        // Normalise CRLF to LF first so that CRLF does not become CRCRLF
        if (text.indexOf(EOL_CR) >= 0) {
            text = text.replace(EOL_CRLF, String.valueOf(EOL_LF));
        }
        // Now force the expected newline character for this document
        if (eol.equals("dos")) {
            return text.replace(String.valueOf(EOL_LF), EOL_CRLF);
        } else if (eol.equals("mac")) {
            // Because CRLF was already reduced to LF, both CRLF and LF end up as a single CR.
            return text.replace(EOL_LF, EOL_CR);
        } else {
            // assume "unix" and text as is
            return text;
        }
    }

    private String encodeUnicode(String text) {
        if (decodedUnicodePattern == null) {
            return text;
        }

        int pos = 0;
        Matcher matcher = decodedUnicodePattern.matcher(text);

        // Text between matches is copied unchanged. Each match is replaced by its escapes, except
        // that an escape for a single printable ASCII character stays literal when the target is
        // ISO-8859-1.
        if (matcher.find(pos)) {
            StringBuffer temp = new StringBuffer(text.substring(0, matcher.start()));
            String decodedUnicode = matcher.group();
            String encodedUnicode = stringToUnicode(decodedUnicode);

            // Keep printable ASCII characters as is for ISO-8859-1
            if (validASCIIUnicode(encodedUnicode) && StringUtils.equals(ISO_8859_1, effectiveEncoding)) {
                temp.append(decodedUnicode);
            } else {
                temp.append(encodedUnicode);
            }

            pos = matcher.end();
            while (matcher.find(pos)) {
                temp.append(text.substring(pos, matcher.start()));
                decodedUnicode = matcher.group();
                encodedUnicode = stringToUnicode(decodedUnicode);

                // Keep printable ASCII characters as is for ISO-8859-1
                if (validASCIIUnicode(encodedUnicode) && StringUtils.equals(ISO_8859_1, effectiveEncoding)) {
                    temp.append(decodedUnicode);
                } else {
                    temp.append(encodedUnicode);
                }

                pos = matcher.end();
            }

            if (pos < text.length()) {
                temp.append(text.substring(pos));
            }

            return temp.toString();
        }

        return text;
    }

    private String mapToNonBomWritingEncoding(String encoding) {
        if ("Unicode".equalsIgnoreCase(encoding) || "UnicodeLittle".equalsIgnoreCase(encoding)
                || "UTF16".equalsIgnoreCase(encoding) || "UTF-16".equalsIgnoreCase(encoding)) {
            // Use a UTF-16 variant that does not write the BOM itself;
            // the BOM is written separately when configured.
            return "UTF-16LE";
        } else if ("UnicodeBig".equalsIgnoreCase(encoding)) {
            // Use the big-endian UTF-16 variant that does not write the BOM itself.
            return "UTF-16BE";
        } else {
            return encoding;
        }
    }

    public boolean isForceNumericEntities() {
        return forceNumericEntities;
    }

    public void setForceNumericEntities(boolean forceNumericEntities) {
        this.forceNumericEntities = forceNumericEntities;
    }

    private boolean isCDataStart(TypedPlaceable tag) {
        // Only an open tag whose type is "cdata" or "x-cdata" starts CDATA; the reference id of
        // that tag is remembered to match the closing one.
        if ((tag.getClosingType() == PlaceableClosingType.OPEN) && (tag.getType() != null)) {
            String type = tag.getType().getType();
            return type.equals("x-cdata") || type.equals("cdata");
        } else {
            return false;
        }
    }

    private boolean isCDataEnd(TypedPlaceable tag, MutableObject inCDataEndRid) {
        if (tag.getClosingType() == PlaceableClosingType.CLOSE) {
            // Only a closing tag whose reference id equals the remembered one ends CDATA, so other
            // tags nested inside do not end it.
            return tag.getReferenceId().equals(inCDataEndRid.getValue());
        } else {
            return false;
        }
    }

    private String fixXmlDeclaration(String skeleton, String effectiveEncoding) {
        // The skeleton content still has the XML declaration original coded
        // encoding e.g <?xml ... encoding="EUC-JP"?>
        // fix the XML declaration encoding to the target encoding
        Matcher matcher = re_xmlDecl.matcher(skeleton);
        // Only the first XML declaration at the start of the skeleton is rewritten; without one
        // the skeleton is returned unchanged.
        if (matcher.find()) {
            StringBuffer result = new StringBuffer();
            result.append(matcher.group(1));
            result.append(effectiveEncoding);
            result.append(matcher.group(3));
            result.append(skeleton.substring(matcher.end()));
            return result.toString();
        } else {
            return skeleton;
        }
    }

    // Returns whether the escaped value (\\uXXXX) is in the range
    // 0x0020-0x007e i.e. ASCII Printable characters.
    public static boolean validASCIIUnicode(String value) {

        String hexValue = value.substring(2);

        // Parse the HEX string into an integer
        int num = Integer.parseInt(hexValue, 16);

        if ((num < 32) || (num > 126)) {
            return false;
        } else {
            return true;
        }
    }

    // Returns text encoded to unicode (escape notation)
    public static String stringToUnicode(String string) {
        StringBuffer sb = new StringBuffer();

        char[] utf16 = string.toCharArray();

        for (char c : utf16) {
            sb.append(UNICODE_PREFIX).append(String.format("%04X", (int) c));
        }

        return sb.toString();
    }

    private void speak(String message) {
        if (listener == null) {
            return;
        }

        try {
            // An IOException from the listener is treated as a user request to abort.
            listener.listen(0, 0, message);
        } catch (IOException ex) {
            throw new UserAbortException();
        }
    }

    private void speakXliff(int percentage) {
        if (xliffListener == null) {
            return;
        }

        // Maps a pass-local percentage into the xliffMin..xliffMax window using integer arithmetic
        // before the float conversion; in the second pass (50..100), 40 gives 50 + (50 * 40) / 100
        // = 70.
        float processPercentage = xliffMin + (((xliffMax - xliffMin) * percentage) / 100);
        boolean ret = xliffListener
                .handleEvent(new XliffNotificationInfo(XliffNotificationTypeEnum.PERCENTAGE_SAVE,
                        new Date().getTime(), processPercentage));
        // A false return from the notification listener cancels the merge; in writeDocument this
        // leaves the output file deleted.
        if (!ret) {
            throw new UserAbortException();
        }
    }
}
