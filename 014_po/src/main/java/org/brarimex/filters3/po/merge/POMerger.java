/*
 * Rebuilds a PO file from an XLIFF document. align first runs Unmerge over the document, then
 * writes the skeleton to the target file. Text between paragraph-id placeholders (matched by
 * XliffConstants.re_skeletonPids, whose group 1 is the id) is copied as is, and each placeholder
 * is replaced by that paragraph's translated content. The unmerge field is shared state that align
 * must set before writeAlignedDocument runs, because each paragraph is swapped for its updated
 * version whenever Unmerge reports it as updated.
 */
package org.brarimex.filters3.po.merge;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.po.utils.FormatHelper;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.XliffConstants;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;

public class POMerger {
	public static final String[] s_validTypes = new String[] { "po", "x-po" };

	private Configuration configuration;

	private XliffNotificationListener listener;

	private Unmerge unmerge;

	/**
	 * POMerger is responsible for writing files from xliff document
	 */
	public POMerger()
	{
	}

	/**
	 * The write method has responsibility for writing the text back in to po
	 * source file and also translation results of document.
	 * 
	 * @param xliffDocument
	 * @param file
	 * @throws IOException 
	 */
	public void align(XliffDocument xliffDocument, File file) throws IOException
	{

        // A new Unmerge per call keeps the updated-paragraph lookups tied to the document being
        // written now.
        unmerge = new Unmerge();

        unmerge.unmergeXliffDocument (xliffDocument);

		String targetCharset = xliffDocument.getTargetEncoding();
		
		writeAlignedDocument(xliffDocument, file, targetCharset);
		
	}
	
    private void writeAlignedDocument(XliffDocument xliffDocument, File targetFile,  String targetCharset) throws IOException
    {
        targetCharset = "UTF8";
        Writer writer = new BufferedWriter(new OutputStreamWriter( new FileOutputStream(targetFile), 
        		                                                   targetCharset));
        try
        {
            String skeletonStr = XliffUtils.getSkeleton(xliffDocument);
            // A blank skeleton yields an empty target file and nothing else is written.
            if (StringUtils.isBlank(skeletonStr))
            {
                writer.write("");
                return;
            }
            
            String pid = "";
            String replacement = "";
            final Matcher m  = XliffConstants.re_skeletonPids.matcher(skeletonStr);
            int lastMatchEnd = 0;
            // find(lastMatchEnd) resets the matcher and searches from that index, so with skeleton
            // "A[p1]B[p2]C" the loop writes A, p1's text, B and p2's text, and the tail C is
            // written after the loop.
            while (m.find(lastMatchEnd))
            {
                replacement = skeletonStr.substring(lastMatchEnd, m.start());
                writer.write(replacement);
                
                pid = m.group(1);
                XliffParagraph para = xliffDocument.getParagraphById(pid);

                String paraId = para.getId();
                // The id from the looked-up paragraph, not the raw group text, is what Unmerge is
                // queried with.
                if(unmerge.isUpdated(paraId)) {
					para = unmerge.getUpdatedParagraph(paraId);
				}
				
				writeParagraph(writer, para );
				
                lastMatchEnd = m.end();
            }
            
            // write the Remaining part of the skeleton
            writer.write(skeletonStr.substring(lastMatchEnd));
            // The explicit close flushes the buffer and lets a write failure surface as an
            // IOException, while closeQuietly in finally also covers the early return and
            // exceptions.
            writer.close();
        }
        finally
        {
            IOUtils.closeQuietly(writer);
        }
    }

	/**
	 * @param writer
	 * @param para
	 * @throws IOException 
	 */
	private void writeParagraph(Writer writer, XliffParagraph para) throws IOException
	{
		XliffTranslatedParagraphContent content = para.getTranslatedParagraphContent();
		// The translated content is flattened into an ordered list of text holders so breaks and
		// text can be told apart one by one.
		List<TextHolder> textsList = XliffUtils.getContentAsList(content);
		writeMsgStr(writer, textsList);
	}

	/**
	 * 
	 * @param writer
	 * @param textsList
	 * @throws IOException
	 */
	private void writeMsgStr(Writer writer, List<TextHolder> textsList) throws IOException
	{
        int listCount = textsList.size();
        for (int i = 0; i < listCount; i++) 
        {
            Object e = textsList.get(i);
            // Break placeables are written verbatim, bypassing encodePoString, while every other
            // holder's text is PO-encoded before it is written.
            if (e instanceof BreakPlaceable)
            {
                    writer.write(((BreakPlaceable) e).getText());
            }
            else 
            {
                  writer.write(FormatHelper.encodePoString(textsList.get(i).getText()));
            }
        }
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public void setListener(XliffNotificationListener xliffNotificationListener) {
		this.listener = xliffNotificationListener;
	}

}
