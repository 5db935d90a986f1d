/*
 * Rebuilds a Java properties target by substituting paragraph text into a skeleton string held in
 * memory. initializeAligner must run first. It stores the skeleton and paragraph queue and gives
 * all four codecs one CodesetChecker for UTF8. align() drains the queue until it yields null. Each
 * paragraph's text is encoded with the JavaUnicodeCodec, because align always passes
 * "generic-prop". The result replaces the first placeholder U+FFFC{id}U+FFFC in the skeleton.
 * writeAlignedDocument then writes the modified skeleton as UTF8.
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
import org.brarimex.foundation3.codec.JavaUnicodeCodec;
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
public class JavaPropDocumentAligner implements XliffAligner
{
	
	static final Pattern patternPids = Pattern.compile(Pattern.quote("\uFFFC{") + ".*?" + Pattern.quote("}\uFFFC") );
	
	private NotificationBlockingQueue<XliffParagraph> paragraphsQueue;
	private Locale sourceLocale;
	private Locale targetLocale;
	private String skeleton;
	private String encoding = "UTF8";
	private JavaPropertiesCodec jpCodec = new JavaPropertiesCodec();
	private JavaMessageFormatCodec jpmfCodec = new JavaMessageFormatCodec();
	private JavaPropertiesTextCodec jptxtCodec = new JavaPropertiesTextCodec();
	private JavaUnicodeCodec genericPropCodec = new JavaUnicodeCodec();
	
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
        // One checker instance is shared by all codecs, all bound to the same UTF8 encoding.
        CodesetChecker temp= new CodesetChecker(encoding);
        jpCodec.setCodesetChecker(temp);
        jpmfCodec.setCodesetChecker(temp);
        jptxtCodec.setCodesetChecker(temp);
        genericPropCodec.setCodesetChecker(temp);
    }
    
    /**
	 * @see org.brarimex.foundation3.xliff.filters.XliffAligner#align()
	 */
    public void align() throws Exception 
    {
    	// Counted before any replacement, so this is the number of placeholders in the untouched
    	// skeleton.
    	int expectedParas = countPlaceholders(skeleton);
        try 
        {
            int count = 0;
            while (true) 
            {
                XliffParagraph paragraph = paragraphsQueue.get();
                // A null from the queue marks the end of input.
                if (paragraph == null) break;
                count++;
                String id = paragraph.getId();
                String text = getTargetText(paragraph, "generic-prop");
                replaceParagraph(id, text);
            }
            // Only a shortfall is an error. Example: 3 placeholders and 2 paragraphs throws. Extra
            // paragraphs, or ids with no placeholder, pass silently.
            if (count < expectedParas) 
            {
            	throw new RuntimeException("There are no more paragraphs in the XLIFF document.");
            }
        } 
        finally 
        {
            // Runs even when align throws, so the producer side of the queue is always told the
            // consumer has stopped. Nulling the queue means align cannot run again without a new
            // initializeAligner call.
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
            // An untranslated paragraph falls back to its source content, so its placeholder is
            // still filled.
            translatedParagraphContent = paragraph.getOriginalParagraphContent();
        }

        for (TextHolder obj : translatedParagraphContent.getTextHolderIterator()) 
        {

            if (obj instanceof TypedPlaceable tag) 
            {

                for (TextHolder tagObj : tag.getTextHolderIterator()) 
                {
                    // Placeable text is appended raw; only plain text goes through the codec.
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
        // The prefix is dropped before matching, so "x-javaprop" is treated as "javaprop". An
        // unrecognised or null datatype returns the text unencoded.
        if (datatype != null && datatype.startsWith("x-")) datatype = datatype.substring(2);
        if ("generic-prop".equals(datatype)) return genericPropCodec.encode(text);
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
            // quoteReplacement keeps "$" and "\" in the text literal; for example, "cost $1" is
            // not read as a group reference. Only the first occurrence of the placeholder is
            // replaced.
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
			// The parameter is the file written; the charset is always the encoding field.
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
		// Each search resumes at the end of the previous match. Every match includes literal
		// markers, so it is never empty and the loop always advances.
		for (int pos = 0; matcher.find(pos); pos = matcher.end()) result++;
        return result;
    }

}
