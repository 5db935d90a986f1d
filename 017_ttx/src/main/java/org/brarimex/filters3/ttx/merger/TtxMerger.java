/*
 * Produces a target file from a translated XLIFF document by filling in the document's skeleton.
 * merge first runs the unmerge step and then streams the skeleton to the file, replacing each
 * paragraph placeholder with that paragraph's translated content. Text between placeholders is
 * copied unchanged. merge2 depends on merge having created the unmerge field first, and the output
 * is UTF-8.
 */
package org.brarimex.filters3.ttx.merger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.regex.Matcher;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffConstants;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;
import org.brarimex.foundation3.xml.XmlUtils;

public class TtxMerger
{

    private XliffNotificationListener listener;

    private Configuration configuration;

    /**
     * Created anew on every merge call. merge2 asks it whether a paragraph was rebuilt, so merge2
     * must only run after merge has set it.
     */
    private Unmerge unmerge;

    public void merge(XliffDocument download, File targetFile) throws IOException
    {

        unmerge = new Unmerge();

        // Runs before the skeleton walk so that rebuilt paragraphs can be looked up by id while
        // placeholders are replaced.
        unmerge.unmergeXliffDocument(download);

        String skeleton = XliffUtils.getSkeleton(download);

        if (skeleton == null)
        {
            throw new RuntimeException("cannot merge without skeleton");
        }

        // Opened only after the skeleton check, so a document without a skeleton does not create
        // or truncate the target file.
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), "UTF8"));

        try
        {
            merge2(download, skeleton, writer);
        }
        finally
        {
            IOUtils.closeQuietly(writer);
        }
    }

    private void merge2(XliffDocument download, String skeleton, Writer writer) throws IOException
    {

        int pos = 0;

        Matcher matcher = XliffConstants.re_skeletonPids.matcher(skeleton);

        // Each search starts where the previous match ended. Take a 7-character skeleton with one
        // placeholder at positions 2 to 5: characters 0–1 are copied, the paragraph text is
        // written, pos becomes 5, and after the loop characters 5–6 are appended.
        while (matcher.find(pos))
        {
            String text = skeleton.substring(pos, matcher.start());

            writer.write(text);

            // Group 1 of the placeholder match is taken as the paragraph id to look up in the
            // document.
            String pid = matcher.group(1);

            XliffParagraph paragraph = download.getParagraphById(pid);

            String id = paragraph.getId();

            // A paragraph rebuilt by the unmerge step replaces the one stored in the document, so
            // its content is what gets written.
            if (unmerge.isUpdated(id))
            {
                paragraph = unmerge.getUpdatedParagraph(id);
            }

            XliffTranslatedParagraphContent content = paragraph.getTranslatedParagraphContent();
            for (TextHolder holder : content.getTextHolderIterator())
            {
                // Placeable text is written verbatim, while other text goes through XML entity
                // encoding so characters such as < or & cannot break the output markup.
                if (holder instanceof TypedPlaceable)
                {
                    writer.write(holder.getText());
                }
                else
                {
                    writer.write(XmlUtils.encodeXmlEntities(holder.getText()));
                }
            }
            pos = matcher.end();
        }

        writer.write(skeleton.substring(pos));

        writer.flush();
    }

    /**
     * @return the listener
     */
    public XliffNotificationListener getListener()
    {
        return listener;
    }

    /**
     * @param listener
     *            the listener to set
     */
    public void setListener(XliffNotificationListener listener)
    {
        this.listener = listener;
    }

    /**
     * @return the configuration
     */
    public Configuration getConfiguration()
    {
        return configuration;
    }

    /**
     * @param configuration
     *            the configuration to set
     */
    public void setConfiguration(Configuration configuration)
    {
        this.configuration = configuration;
    }
}
