package org.brarimex.filters3.extractor.osgi.services.impl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.lang.mutable.MutableObject;
import org.brarimex.filters3.json.merge.JSONCodec;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codec.CodesetChecker;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * Performs alignment of source xliff document's paragraphs with target-language
 * paragraphs, and writes the aligned document.
 */
public class XmlDocumentAligner implements XliffAligner {
    // Pattern for looking for paragraph placeholders in the skeleton.
    static final Pattern patternPids =
            Pattern.compile(Pattern.quote("\uFFFC{")
                    + ".*?" + Pattern.quote("}\uFFFC"));

    // Private data.
    private NotificationBlockingQueue<XliffParagraph> paragraphsQueue;
    /**
     * The locales are stored at initialization but are not used by the alignment in this class.
     */
    private Locale sourceLocale;
    private Locale targetLocale;
    private String skeleton;
    /**
     * JSON-datatype text is escaped as a UTF-8 JSON string before any XML encoding is applied.
     */
    private JSONCodec jsonCodec = new JSONCodec(new CodesetChecker("UTF8"));

    /*
     * (non-Javadoc)
     *
     * @see org.brarimex.foundation3.xliff.filters.XliffAligner#initializeWithSkeleton()
     */
    public boolean initializeWithSkeleton() {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.brarimex.foundation3.xliff.filters.XliffAligner#initializeAligner(org.brarimex.foundation3
     * .xliff.filters.XliffAlignerInitializeInfo,
     * org.brarimex.foundation3.core.utils.NotificationBlockingQueue)
     */
    public void initializeAligner(XliffAlignerInitializeInfo info, NotificationBlockingQueue<XliffParagraph> paragraphs) {
        // We don't need to use either XLIFF document or the extra info.
        skeleton = info.getSkeleton();
        paragraphsQueue = paragraphs;
        sourceLocale = info.getSourceLocale();
        targetLocale = info.getTargetLocale();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.brarimex.foundation3.xliff.filters.XliffAligner#align()
     */
    public void align() throws Exception {
        // We will only work well when the skeleton contains some paragraphs
        // from the source document.
        int expectedParas = countPlaceholders(skeleton);

        // A null from the queue marks the end of paragraphs. Ending early, before every
        // placeholder counted in the skeleton has been seen, is an error. More paragraphs than
        // placeholders are allowed; a paragraph without a placeholder is simply skipped.
        try {
            // Replace the paragraphs, one by one.
            int count = 0;
            while (true) {
                // Get the next paragraph.
                XliffParagraph paragraph = paragraphsQueue.get();
                if (paragraph == null) {
                    if (count < expectedParas) {
                        throw new RuntimeException("There are no more paragraphs in the XLIFF document.");
                    } else {
                        break;
                    }
                }
                ++count;

                // Write out the paragraph.
                String id = paragraph.getId();
                // "xml" is only a fallback; the datatype set on the paragraph itself takes
                // precedence.
                String text = getTargetText(paragraph, "xml");
                replaceParagraph(id, text);
            }
        } finally {
            // Just in case something happens, this must be done
            // so that the parser can throw its exception.
            paragraphsQueue.consumerDone();
            // The queue is cleared so the aligner cannot read the same queue a second time.
            paragraphsQueue = null;
        }
    }

    private String getTargetText(XliffParagraph paragraph, String datatype) {
        // Each paragraph starts outside CDATA, so CDATA state never carries over from one
        // paragraph to the next.
        return getTargetText(paragraph, datatype, new MutableBoolean(false), new MutableObject());
    }

    private String getTargetText(XliffParagraph paragraph, String datatype, MutableBoolean inCData,
            MutableObject inCDataEndRid) {
        StringBuffer result = new StringBuffer();

        // Normalize the datatype.
        datatype = StringUtils.defaultString(paragraph.getDatatype(), datatype);

        // Append the content
        String type = paragraph.getExtradata();
        String extype = paragraph.getExtype();
        XliffTranslatedParagraphContent content = paragraph.getTranslatedParagraphContent();
        // If there is no translation, the source text is written back, so the output still has
        // every paragraph.
        if (content == null) {
            content = paragraph.getOriginalParagraphContent();
        }
        // Tag text and CDATA content are copied as they are. Only plain text outside CDATA is
        // escaped, because escaping inside CDATA would corrupt its literal content.
        for (TextHolder obj : content.getTextHolderIterator()) {
            if (obj instanceof TypedPlaceable) {
                // It's a tag - simply add the text content.
                TypedPlaceable tag = (TypedPlaceable) obj;
                for (TextHolder tagObj : tag.getTextHolderIterator()) {
                    result.append(tagObj.getText());
                }

                // Keep track of the CData tags.
                if (!inCData.booleanValue()) {
                    if (isCDataStart(tag)) {
                        inCData.setValue(true);
                        // The reference id of the opening tag is recorded so that only the
                        // matching CLOSE tag ends the CDATA section, not some other closing tag
                        // inside it.
                        inCDataEndRid.setValue(tag.getReferenceId());
                    }
                } else {
                    if (isCDataEnd(tag, inCDataEndRid)) {
                        inCData.setValue(false);
                        inCDataEndRid.setValue("");
                    }
                }
            } else if (inCData.booleanValue()) {
                // It's inside CData.
                result.append(obj.getText());
            } else {
                // Normal text.
                result.append(getEncodedText(obj.getText(), datatype, extype, type));
            }
        }

        return result.toString();
    }

    private boolean isCDataStart(TypedPlaceable tag) {
        if (tag.getClosingType() == PlaceableClosingType.OPEN && tag.getType() != null) {
            // XML filters explicitly set the type to start CData.
            // Note: in XLIFF documents the type has 'x-' prefix, while in
            // internal representation it doesn't.
            String type = tag.getType().getType();
            return (type.equals("x-cdata") || type.equals("cdata"));
        } else {
            return false;
        }
    }

    private boolean isCDataEnd(TypedPlaceable tag, MutableObject inCDataEndRid) {
        if (tag.getClosingType() == PlaceableClosingType.CLOSE) {
            // The first argument is the tag's reference id, so a CLOSE tag without a reference id
            // would throw here.
            return tag.getReferenceId().equals(inCDataEndRid.getValue());
        } else {
            return false;
        }
    }

    private String getEncodedText(String text, String datatype, String extype, String type) {
        // Normalize arguments.
        datatype = StringUtils.defaultString(datatype);
        extype = StringUtils.defaultString(extype);
        type = StringUtils.defaultString(type);
        // This accepts both "x-xml" and "xml", both "x-html" and "html", and so on.
        if (datatype.startsWith("x-")) {
            datatype = datatype.substring(2);
        }

        if ("xml".equals(datatype)) {
            // Encode according to the method (context).
            String context = extype;
            // XML-ATTR escapes both kinds of quote. XML-ATTR1 and XML-ATTR2 escape only the quote
            // character that delimits the attribute value.
            if ("XML-ATTR".equals(context)) {
                // Encode with quotes.
                return XmlUtils.encodeXmlEntitiesFull(text);
            } else if ("XML-ATTR1".equals(context)) {
                // Assume the enclosing quotation characters are double quotes.
                return XmlUtils.encodeXmlEntitiesDoubleQuote(text);
            } else if ("XML-ATTR2".equals(context)) {
                // Assume the enclosing quotation characters are single quotes.
                return XmlUtils.encodeXmlEntitiesSingleQuote(text);
            } else {
                // Basic encode of '<', '>', '&'.
                return XmlUtils.encodeXmlEntities(text);
            }
        } else if ("html".equals(datatype)) {
            // The value in extype shows the list of contexts
            // in reverse order of hierarchy (most deeply nested last).
            // Go up the list encoding the value accordingly.
            String[] contexts = StringUtils.split(extype, ':');
            // The innermost context is encoded first and the outermost last. For example,
            // "XML-ATTR1:XML-EMBED" first entity-encodes for the embedded XML, then encodes the
            // result again for a double-quoted attribute.
            for (int i = contexts.length - 1; i >= 0; --i) {
                String context = contexts[i];
                // The XML and XML-CDATA contexts add no layer of escaping in the html datatype.
                if ("XML".equals(context)) {
                    continue;
                } else if ("XML-ATTR".equals(context)) {
                    text = XmlUtils.encodeXmlEntitiesFull(text);
                } else if ("XML-ATTR1".equals(context)) {
                    text = XmlUtils.encodeXmlEntitiesDoubleQuote(text);
                } else if ("XML-ATTR2".equals(context)) {
                    text = XmlUtils.encodeXmlEntitiesSingleQuote(text);
                } else if ("XML-CDATA".equals(context)) {
                    continue;
                } else if ("XML-EMBED".equals(context)) {
                    text = XmlUtils.encodeXmlEntities(text);
                }
            }
            return text;
        } else if ("json".equals(datatype)) {
            // Encode as a JSON string first, then XML-encode once for each
            // 'XML' context in extype.
            text = jsonCodec.encode(text, '"');
            // Each "XML" entry adds one layer of encoding. For example, "XML:XML" turns "&" into
            // "&amp;amp;".
            String[] contexts = StringUtils.split(extype, ':');
            for (int i = contexts.length - 1; i >= 0; --i) {
                String context = contexts[i];
                if ("XML".equals(context)) {
                    // To be precise, we should make further distinction
                    // between embedded and non-embedded xml here. But we
                    // can't be 100% sure here anyway.
                    text = XmlUtils.encodeXmlEntities(text);
                }
            }
            return text;
        } else {
            return text;
        }
    }

    private void replaceParagraph(String id, String text) {
        // First of all, check if the required pid is present in the skeleton.
        String pattern = Pattern.quote("\uFFFC{") + id + Pattern.quote("}\uFFFC");
        Matcher matcher = Pattern.compile(pattern).matcher(skeleton);
        if (matcher.find()) {
            // Replace the first occurrence of the pattern in the skeleton
            // with the paragraph text.
            skeleton = skeleton.replaceFirst(pattern, Matcher.quoteReplacement(text));
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.brarimex.foundation3.xliff.filters.XliffAligner#writeAlignedDocument(java.io
     * .File)
     */
    public void writeAlignedDocument(File targetFile) {
        // Write out the document.
        try {
            // The output is always UTF-8, whatever encoding the source document used.
            Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8"));
            writer.write(skeleton);
            // If write throws, this close is skipped and the file handle stays open until garbage
            // collection.
            writer.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private int countPlaceholders(String skeleton) {
        int result = 0;
        Matcher matcher = patternPids.matcher(skeleton);
        // Each search starts at the end of the previous match, so placeholders that overlap are
        // counted once. The ".*?" in patternPids keeps each match to a single placeholder.
        for (int pos = 0; matcher.find(pos); pos = matcher.end()) {
            ++result;
        }
        return result;
    }
}
