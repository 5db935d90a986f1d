/*
 * Rebuilds a Java properties target by filling paragraph text into a skeleton string held in
 * memory. initializeAligner must be called before align. It stores the skeleton and queue and
 * binds three codecs to one UTF8 CodesetChecker. It also sets the datatype, which defaults to
 * "javaprop" when no configuration is given. align() takes paragraphs until the queue yields null
 * and encodes their plain text for that datatype. Each result replaces its U+FFFC{id}U+FFFC
 * placeholder. writeAlignedDocument writes the skeleton as UTF8.
 */
package org.brarimex.filters3.extractor.osgi.services.impl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codec.CodesetChecker;
import org.brarimex.foundation3.codec.JavaMessageFormatCodec;
import org.brarimex.foundation3.codec.JavaPropertiesCodec;
import org.brarimex.foundation3.codec.JavaPropertiesTextCodec;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * Reads a java property file as its skeleton (not using any underlying filter)
 * and aligns the paragraphs in it. Works only for UTF8 encoding. Keeps the
 * parsing info in memory. Data is placed in the target document encoded for
 * Java properties.
 */
public class JavaPropDocumentAlignerOld implements XliffAligner
{
	static final Pattern patternPids = Pattern.compile(Pattern.quote("\uFFFC{") + ".*?" + Pattern.quote("}\uFFFC"));
	
	private NotificationBlockingQueue<XliffParagraph> paragraphsQueue;
	private Locale sourceLocale;
	private Locale targetLocale;
	private String skeleton;
	private String encoding = "UTF8";
	private JavaPropertiesCodec jpCodec = new JavaPropertiesCodec();
	private JavaMessageFormatCodec jpmfCodec = new JavaMessageFormatCodec();
	private JavaPropertiesTextCodec jptxtCodec = new JavaPropertiesTextCodec();
	/**
	 * Used as is when initializeAligner receives no configuration.
	 */
	private String datatype = "javaprop";
	
    public boolean initializeWithSkeleton() 
    {
        return true;
    }
    
    public void initializeAligner(XliffAlignerInitializeInfo info, NotificationBlockingQueue<XliffParagraph> paragraphs) 
    {
    	this.skeleton = info.getSkeleton();
    	this.paragraphsQueue = paragraphs;
        this.sourceLocale = info.getSourceLocale();
        this.targetLocale = info.getTargetLocale();	
        CodesetChecker temp= new CodesetChecker(encoding);
        jpCodec.setCodesetChecker(temp);
        jpmfCodec.setCodesetChecker(temp);
        jptxtCodec.setCodesetChecker(temp);
        // The same setting as JavaPropDocumentWriterOld's picks the datatype the text was extracted as.
        if (info.getConfiguration() != null) {
            // Whatever subTypeToDataType returns is matched in getEncodedText. A value not listed
            // there leaves text unencoded.
            datatype = JavaPropFilterServiceImplOld.subTypeToDataType(
                    info.getConfiguration().getString("javaprop.datatype", "Standard Java Properties"));
        }
    }
    
    /**
	 * @see org.brarimex.foundation3.xliff.filters.XliffAligner#align()
	 */
    public void align() throws Exception 
    {
    	// Taken from the original skeleton, before any placeholder is replaced.
    	int expectedParas = countPlaceholders(skeleton);
        try 
        {
            int count = 0;
            while (true) 
            {
                XliffParagraph paragraph = paragraphsQueue.get();
                // Null is the end-of-queue signal.
                if (paragraph == null) break;
                count++;
                String id = paragraph.getId();
                // Text is encoded with the codec of the configured property format.
                String text = getTargetText(paragraph, datatype);
                replaceParagraph(id, text);
            }
            // Fails only when fewer paragraphs arrived than placeholders exist. For example, 4
            // placeholders and 3 paragraphs throws, while surplus paragraphs do not.
            if (count < expectedParas) 
            {
            	throw new RuntimeException("There are no more paragraphs in the XLIFF document.");
            }
        } 
        finally 
        {
            // Always signals the queue that consumption ended, even on error. A second align call
            // then hits a null queue unless initializeAligner runs again.
            this.paragraphsQueue.consumerDone();
            this.paragraphsQueue = null;
        }
    }
    
    private String getTargetText(XliffParagraph paragraph, String datatype) 
    {
        StringBuffer result = new StringBuffer();
        XliffTranslatedParagraphContent translatedParagraphContent = paragraph.getTranslatedParagraphContent();
        if (translatedParagraphContent == null) 
        {
            // Source content is used when no translation exists, so the placeholder is still
            // filled.
            translatedParagraphContent = paragraph.getOriginalParagraphContent();
        }

        for (TextHolder obj : translatedParagraphContent.getTextHolderIterator()) 
        {

            if (obj instanceof TypedPlaceable tag) 
            {

                for (TextHolder tagObj : tag.getTextHolderIterator()) 
                {
                    // Placeable contents are copied without encoding.
                    result.append(tagObj.getText());
                }

            } 
            else 
            {
                String text = getEncodedText(obj.getText(), datatype);
                result.append(text);
            }
        }
        return result.toString();
    }

    private String getEncodedText(String text, String datatype) 
    {
        // Example: "x-javaprop-msg" becomes "javaprop-msg" and goes to the message-format codec.
        // This method has no branch for "generic-prop".
        if (datatype != null && datatype.startsWith("x-")) datatype = datatype.substring(2);
        if ("javaprop".equals(datatype)) return jpCodec.encode(text);
        if ("javaprop-html".equals(datatype)) return jpCodec.encode(XmlUtils.encodeXmlEntities(text));
        if ("javaprop-msg".equals(datatype)) return jpmfCodec.encode(text);
        if ("javaprop-text".equals(datatype)) return jptxtCodec.encode(text);
        return text;
    }
    
    private void replaceParagraph(String id, String text) 
    {
        final String pattern = Pattern.quote("\uFFFC{") + id + Pattern.quote("}\uFFFC");
		final Matcher matcher = Pattern.compile(pattern).matcher(skeleton);
        if (matcher.find()) 
        {
            // replaceFirst touches only the first match. quoteReplacement stops "$" or "\" in
            // translated text from being read as replacement syntax.
            skeleton = skeleton.replaceFirst(pattern, Matcher.quoteReplacement(text));
        }
    }

    /**
	 * @see org.brarimex.foundation3.xliff.filters.XliffAligner#writeAlignedDocument(File)
	 */
    public void writeAlignedDocument(File pTargetEncoding) 
    {
        try 
        {
			// Output always uses the encoding field, UTF8; the parameter is the file being
			// written.
			Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pTargetEncoding), encoding));
			writer.write(skeleton);
			writer.close();
        } 
        catch (IOException ex)
        {
			throw new RuntimeException(ex);
		}
    }
    
    private int countPlaceholders(String skeleton) 
    {
        int result = 0;
		final Matcher matcher = patternPids.matcher(skeleton);
		// The search restarts at the previous match end, and a match is never empty, so each
		// placeholder is counted once.
		for (int pos = 0; matcher.find(pos); pos = matcher.end()) result++;
        return result;
    }

}
