/*
 * Fills translations into a PO skeleton during streaming alignment. initializeAligner stores the
 * skeleton and a paragraph queue. align then takes paragraphs until the queue yields null and
 * replaces each paragraph's U+FFFC{id}U+FFFC placeholder in the skeleton string with its
 * PO-encoded translation. writeAlignedDocument afterwards writes the rewritten skeleton as UTF-8.
 * The skeleton field is mutated in place, so the written output reflects only the paragraphs align
 * has already consumed.
 */
package org.brarimex.filters3.po.osgi.services.impl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.po.utils.FormatHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent;

public class PODocumentAligner implements XliffAligner
{
    static final Pattern patternPids = Pattern.compile(Pattern.quote("\uFFFC{") + ".*?" + Pattern.quote("}\uFFFC"));

	private NotificationBlockingQueue<XliffParagraph> paragraphsQueue;
    private Locale sourceLocale;

	private Locale targetLocale;

	private String skeleton;

	
	public PODocumentAligner() 
	{
	}
	
	public boolean initializeWithSkeleton()
	{
		return true;
	}
	
	public void initializeAligner(XliffAlignerInitializeInfo alignerInitializeInfo,
			NotificationBlockingQueue<XliffParagraph> paragraphsQueue)
	{
		this.skeleton = alignerInitializeInfo.getSkeleton();
		this.paragraphsQueue = paragraphsQueue;
		this.sourceLocale = alignerInitializeInfo.getSourceLocale();
		this.targetLocale = alignerInitializeInfo.getTargetLocale();
	}
	
	public void align() throws Exception 
	{
		// The placeholder count is taken before any replacement, while the skeleton is still
		// untouched.
		int expectedParas = countPlaceholders(this.skeleton);
		
		try
		{		
            XliffParagraph paragraph;
            int count = 0;
            while(true) {
            	paragraph = this.paragraphsQueue.get();
            	// A null from the queue is the end-of-stream signal.
            	if(paragraph == null) {
            		break;
            	}
				count++;
				String paragraphId = paragraph.getId();
				
				String targetContent = getTargetText(paragraph);
				
				replaceParagraph(paragraphId, targetContent);
            }
            // With 3 placeholders and 2 delivered paragraphs this throws; surplus paragraphs pass,
            // since their ids simply find no placeholder.
            if(count < expectedParas)
            {
            	throw new RuntimeException("There are no more paragraphs in the XLIFF document.");
            }
		}
		finally
		{
			// consumerDone runs even when align throws, so the producer side is told the consumer
			// has stopped; the nulled queue means another align needs initializeAligner first.
			this.paragraphsQueue.consumerDone();
			this.paragraphsQueue = null;
		}
	}


    /**
     * Replaces the {@code paragraphId}-th paragraph content with the specified {@code replacementText}.
     *
     * @param paragraphId
     * @param replacementText
     */
    private void replaceParagraph(final String paragraphId, final String replacementText)
    {
    	String pattern = Pattern.quote("\uFFFC{") + paragraphId + Pattern.quote("}\uFFFC");
        Pattern thePattern = java.util.regex.Pattern.compile(pattern);
        final Matcher m  = thePattern.matcher(this.skeleton);
        // A paragraph id with no placeholder in the skeleton leaves the skeleton unchanged.
        if (m.find()) {
            // quoteReplacement makes "$" and "\" in the translation literal, and replaceFirst
            // rewrites only the first matching placeholder.
            this.skeleton = skeleton.replaceFirst(pattern, Matcher.quoteReplacement(replacementText));
        }
    }

    
    @Override
	public void writeAlignedDocument(File targetFile) 
    {
        try {
			// The output is always UTF-8, whatever encoding the source file used.
			Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8"));
			writer.write(this.skeleton);
			writer.close();
		} catch (IOException ex) {
			// IOExceptions are rethrown unchecked because this method declares no checked
			// exceptions.
			throw new RuntimeException(ex);
		}	
    }

    /**
     * Returns the number of paragraphs in the specified {@code skeletonString}.
     *
     * @param skeletonString
     *
     * @return the number of paragraphs in the specified {@code skeletonString}.
     */
    private int countPlaceholders(final String skeletonString)
    {
        int result = 0;

        final Matcher m  = patternPids.matcher(skeletonString);
        int lastMatchEnd = 0;
        while(m.find(lastMatchEnd))
        {
            result++;
            lastMatchEnd = m.end();
        }
        return result;
    }
    
    
    /**
     * Returns the PO-encoded translation of the specified paragraph.
     *
     * @param paragraph The paragraph to be translated.
     *
     * @return the PO-encoded translation of the specified paragraph.
     */
    private String getTargetText(final XliffParagraph paragraph)
    {
    	final StringBuffer result = new StringBuffer();
        final XliffTranslatedParagraphContent content = paragraph.getTranslatedParagraphContent();
        for(TextHolder text : content.getTextHolderIterator())
        {
            // Breaks become a plain "\n" before encoding, so encodePoString handles them along
            // with the rest of the text.
            if((Object) text instanceof BreakPlaceable)
            {
            	result.append("\n");
            }
            else if ((Object) text instanceof TypedPlaceable)
            {
            	result.append(text.getText());
            }
            else
            {
            	result.append(text.getText());
            }
        }
    	// The skeleton already holds the quotes around each placeholder, so the text goes in bare.
    	return FormatHelper.encodePoString(result.toString());
    }
}
