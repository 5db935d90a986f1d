/*
 * Builds an aligned target document by substituting translated paragraph text into an in-memory
 * copy of the skeleton. initializeAligner must run first and stores the skeleton, the queue and
 * the locales. align then consumes paragraphs from the queue until it yields null, replacing the
 * placeholder for each paragraph's id in the shared skeleton field. writeAlignedDocument writes
 * that modified skeleton out.
 */
package org.brarimex.filters3.ttx.osgi.services.impl;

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
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent;
import org.brarimex.foundation3.xml.XmlUtils;

public class TtxDocumentAligner implements XliffAligner
{
    /**
     * Matches one placeholder: the object replacement character and an opening brace, the shortest
     * possible run of characters, then a closing brace and the same character again. The reluctant
     * quantifier keeps two neighbouring placeholders from being matched as one.
     */
    static final Pattern patternPids = Pattern.compile(Pattern.quote("\ufffc{") + ".*?" + Pattern.quote("}\ufffc"));

    private NotificationBlockingQueue<XliffParagraph> paragraphsQueue;
    private Locale sourceLocale;
    private Locale targetLocale;

    private String                                    skeleton;

    public boolean initializeWithSkeleton()
    {
        return true;
    }

    public void initializeAligner(XliffAlignerInitializeInfo a_initializationInfo,
                                  NotificationBlockingQueue<XliffParagraph> a_paragraphXliffQueue)
    {
        skeleton = a_initializationInfo.getSkeleton();

        paragraphsQueue = a_paragraphXliffQueue;

        sourceLocale = a_initializationInfo.getSourceLocale();

        targetLocale = a_initializationInfo.getTargetLocale();
    }

    public void align() throws Exception
    {
        // Counted before any replacement, because each successful replacement removes a
        // placeholder from the skeleton.
        int paraId = countPlaceholders(skeleton);

        try
        {
            int count = 0;

            while (true)
            {
                XliffParagraph paragraph = paragraphsQueue.get();

                // A null from the queue ends the input. Receiving, say, 3 paragraphs against 5
                // counted placeholders fails, while receiving more paragraphs than placeholders is
                // accepted.
                if (paragraph == null)
                {
                    if (count < paraId)
                    {
                        throw new RuntimeException("There are no more paragraphs in the XLIFF document.");
                    }

                    return;
                }

                count++;

                String id = paragraph.getId();

                String text = getTargetText(paragraph);

                replaceParagraph(id, text);
            }
        }
        finally
        {
            // Runs on normal return and on failure, so the queue always learns the consumer has
            // finished. Clearing the field means align needs a fresh initializeAligner call before
            // it can run again.
            paragraphsQueue.consumerDone();

            paragraphsQueue = null;
        }
    }

    private void replaceParagraph(String id, String text)
    {

        String pattern = Pattern.quote("\ufffc{") + id + Pattern.quote("}\ufffc");

        Matcher matcher = Pattern.compile(pattern).matcher(skeleton);

        // A paragraph whose id has no placeholder is skipped. Otherwise only the first matching
        // placeholder is replaced, and quoteReplacement keeps any $ or \ in the text literal.
        if (matcher.find())
        {
            skeleton = skeleton.replaceFirst(pattern, Matcher.quoteReplacement(text));
        }
    }

    public void writeAlignedDocument(File targetFile)
    {

        try
        {
            // Writes the skeleton as UTF-8. An IOException is rethrown wrapped in a
            // RuntimeException.
            Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8"));

            writer.write(skeleton);

            writer.close();
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Each search resumes at the end of the previous match, so a skeleton holding two placeholders
     * returns 2 and an empty skeleton returns 0.
     */
    private int countPlaceholders(String skeleton)
    {
        int paraId = 0;

        Matcher matcher = patternPids.matcher(skeleton);

        int pos = 0;

        while (matcher.find(pos))
        {
            paraId++;

            pos = matcher.end();
        }

        return paraId;
    }

    /**
     * Uses the same serialisation as TtxMerger: holders are concatenated in order, with placeable
     * text kept verbatim and all other text XML-escaped.
     */
    private String getTargetText(XliffParagraph paragraph)
    {
        StringBuffer result = new StringBuffer();

        XliffTranslatedParagraphContent content = paragraph.getTranslatedParagraphContent();

        for (TextHolder holder : content.getTextHolderIterator())
        {
            if (holder instanceof TypedPlaceable)
            {
                result.append(holder.getText());
            }
            else
            {
                result.append(XmlUtils.encodeXmlEntities(holder.getText()));
            }
        }
        return result.toString();
    }
}
