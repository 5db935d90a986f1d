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
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class RegexpDocumentAligner implements XliffAligner {

	/**
	 * The reluctant .*? makes two placeholders on one line count as two matches rather than one
	 * long span.
	 */
	static final Pattern patternPids = Pattern.compile(Pattern.quote("\uFFFC{") + ".*?" + Pattern.quote("}\uFFFC"));

	private NotificationBlockingQueue<XliffParagraph> paragraphsQueue;

	private Locale sourceLocale;
	private Locale targetLocale;
	private String skeleton;

	public boolean initializeWithSkeleton() {
		return true;
	}

	public void initializeAligner(XliffAlignerInitializeInfo info, NotificationBlockingQueue<XliffParagraph> paragraphs) {
		this.skeleton = info.getSkeleton();
		this.paragraphsQueue = paragraphs;
		this.sourceLocale = info.getSourceLocale();
		this.targetLocale = info.getTargetLocale();
	}

	public void align() throws Exception {
		// Counted before any replacement, because replacing removes the markers.
		int expectedParas = this.countPlaceholders(this.skeleton);
		try {
			int count = 0;
			while (true) {
				XliffParagraph paragraph = paragraphsQueue.get();
				// A null from the queue marks the end of the paragraphs.
				if (paragraph == null) {
					break;
				}
				count += 1;
				String id = paragraph.getId();
				String text = paragraph.getTranslatedParagraphContent().getXliffTextContent();
				this.replaceParagraph(id, text);
			}
			// Fewer paragraphs than placeholders fails; for example, 3 placeholders and 2
			// paragraphs. Extra paragraphs are not checked.
			if (count < expectedParas) {
				throw new RuntimeException("There are no more paragraphs in the XLIFF document.");
			}
		} finally {
			// Signals the producer on every exit, including the exception above.
			paragraphsQueue.consumerDone();
			paragraphsQueue = null;
		}
	}

	private void replaceParagraph(String id, String text) {
		String pattern = Pattern.quote("\uFFFC{") + id + Pattern.quote("}\uFFFC");
		Matcher matcher = Pattern.compile(pattern).matcher(this.skeleton);
		// An id with no placeholder leaves the skeleton unchanged. Only the first match is
		// replaced.
		if (matcher.find()) {
			// quoteReplacement keeps '$' and '\' in the text literal
			this.skeleton = this.skeleton.replaceFirst(pattern, Matcher.quoteReplacement(text));
		}
	}

	public void writeAlignedDocument(File targetFile) {
		try {
			Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8"));
			writer.write(this.skeleton);
			writer.close();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	private int countPlaceholders(String skeleton) {
		int result = 0;
		Matcher matcher = patternPids.matcher(skeleton);
		int pos = 0;
		// Each search resumes at the end of the previous match.
		while (matcher.find(pos)) {
			++result;
			pos = matcher.end();
		}
		return result;
	}
}
