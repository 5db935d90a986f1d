package org.brarimex.filters3.quark.osgi.services.impl;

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

/**
 * Aligns by putting each paragraph's target text in place of its U+FFFC{id}U+FFFC placeholder in
 * the skeleton.
 */
public class QuarkDocumentAligner implements XliffAligner
{	
	// Compile the pattern just once, for all QuarkDocumentAligner.
	// The pattern filter the XLIFF paragraph PIDs.
	static final Pattern patternPids = Pattern.compile(Pattern.quote("\uFFFC{") + ".*?" + Pattern.quote("}\uFFFC"));

	// Queue with the XliffParagraphs to align.
	private NotificationBlockingQueue<XliffParagraph> paragraphsQueue;

	private Locale sourceLocale;

	private Locale targetLocale;

	// The skeleton to reconstruct the document.
	private String skeleton;

	@Override
	public boolean initializeWithSkeleton()
	{
		// Informs the core that we always need to use
		// the skeleton to align the QuarkDocument.
		return true;
	}

	@Override
	public void initializeAligner(	XliffAlignerInitializeInfo info,
	                              NotificationBlockingQueue<XliffParagraph> paragraphsQueue)
	{
		// Keeps the skeleton and the queue handed over by the core.
		this.skeleton = info.getSkeleton();
		this.paragraphsQueue = paragraphsQueue;

		// Retains both locales.
		this.sourceLocale = info.getSourceLocale();
		this.targetLocale = info.getTargetLocale();
	}

	@Override
	public void align() throws Exception
	{
		// Leemos todos los parrafos de la cola y, por cada parrafo leido reemplazamos su ocurrencia
		// dentro del skeleton. Repetimos esto hasta que ya no hayan mas parrafos a leer.
		// Calculate how many placeholders is expected. There are this many translated paragraphs.
		int expectedParas = countPlaceholders(skeleton);
		try
		{
			int count = 0;
			for (;;)
			{
				// We grab paragraphs from the queue, until it says so.
				XliffParagraph paragraph = paragraphsQueue.get();
				// A null from the queue marks its end.
				if (paragraph == null)
				{
					// Hit "end of queue".
					break;
				}
				// Register one more paragraph.
				count++;

				String id = paragraph.getId();
				String text = getTargetText(paragraph);

				this.replaceParagraph(id, text);
			}

			// If the number of paragraphs is less than the number of placeholders, then we are not ok.
			if (count < expectedParas)
			{
				throw new RuntimeException("There are no more paragraphs in the XLIFF document.");
			}
		}
		finally
		{
			// Release the queue resources, because the queue will not be needed anymore.
			paragraphsQueue.consumerDone();

			// Don't keep a reference to the queue.
			paragraphsQueue = null;
		}
	}

	private void replaceParagraph(String id,
	                              String text)
	{
		// The id goes into the regex unquoted, so characters in an id that have meaning in a regex
		// change what matches; only the first match is replaced.
		String pattern = Pattern.quote("\uFFFC{") + id + Pattern.quote("}\uFFFC");
		Matcher matcher = Pattern.compile(pattern).matcher(skeleton);
		if (matcher.find())
		{
			// Found the place holder; replacing it.
			skeleton = skeleton.replaceFirst(pattern, Matcher.quoteReplacement(text));
		}
	}

	// Save the data to the target file.
	public void writeAlignedDocument(File targetFile)
	{
		try
		{
			// We use UTF-8, to be able to write all characters.
			Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8"));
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
		// We scan the skeleton, counting how many placeholders are there inside.
		Matcher matcher = patternPids.matcher(skeleton);
		// Starting in position 0, while we find other occurrences of the pattern
		for (int pos = 0; matcher.find(pos); pos = matcher.end())
		{
			result++;
		}
		return result;
	}

	/**
	 * Plain text is XML-encoded while placeable text is copied as is, because placeables already
	 * hold markup.
	 */
	private String getTargetText(XliffParagraph paragraph)
	{
		StringBuffer result = new StringBuffer();
		XliffTranslatedParagraphContent content = paragraph.getTranslatedParagraphContent();
		for (TextHolder holder: content.getTextHolderIterator())
		{
			if (holder instanceof TypedPlaceable)
			{
				// Avoids to encode Placeables.
				result.append(holder.getText());
			}
			else
			{
				// Encode XML entities.
				result.append(XmlUtils.encodeXmlEntities(holder.getText()));
			}
		}
		return result.toString();
	}
}
