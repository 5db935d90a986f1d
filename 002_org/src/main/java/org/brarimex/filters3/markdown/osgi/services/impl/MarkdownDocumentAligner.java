/*
 * Fills a Markdown skeleton with translated text. The skeleton holds placeholders made of U+FFFC,
 * an opening brace, a paragraph id, a closing brace and U+FFFC again. align replaces each
 * placeholder with the target text of the XLIFF paragraph that carries that id. initializeAligner
 * must run first to store the skeleton, the paragraph queue and the locales; align then consumes
 * the queue and rewrites the shared skeleton string, and writeAlignedDocument saves the result as
 * UTF-8.
 */
package org.brarimex.filters3.markdown.osgi.services.impl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent;

public class MarkdownDocumentAligner implements XliffAligner {
	
	/**
	 * Matches one whole placeholder. The reluctant .*? stops at the first closing brace followed
	 * by U+FFFC, so two adjacent placeholders count as two matches rather than one.
	 */
	static final Pattern patternPids=Pattern.compile(Pattern.quote(""+'\uFFFC'+'{')+".*?"+Pattern.quote("}"+'\uFFFC'));
    private NotificationBlockingQueue<XliffParagraph> _paragraphsQueue;
    private Locale _sourceLocale;
    private Locale _targetLocale;
    /**
     * Starts as the skeleton given at initialization and is rewritten as paragraphs are
     * substituted, so after align it holds the finished document.
     */
    private String skeleton;

    @Override
    public boolean initializeWithSkeleton()
    {
        return true;
    }

    @Override
    public void initializeAligner(XliffAlignerInitializeInfo alignerInitializeInfo,
            NotificationBlockingQueue<XliffParagraph> paragraphsQueue)
    {
        this.skeleton = alignerInitializeInfo.getSkeleton();
        _paragraphsQueue = paragraphsQueue;
        _sourceLocale = alignerInitializeInfo.getSourceLocale();
        _targetLocale = alignerInitializeInfo.getTargetLocale();
    }

    @Override
    public void align() throws Exception {
    	// Placeholders are counted before any replacement, on the untouched skeleton. A queue that
    	// ends before this count is reached is an error, while extra paragraphs are accepted.
    	int expectedParas = countPlaceholders(skeleton);
        try {
        	int count = 0;
            for (;;) {
                XliffParagraph paragraph = _paragraphsQueue.get();
                // A null from the queue marks its end.
                if (null == paragraph) {
                	if (count < expectedParas) {
                        throw new RuntimeException("There are no more paragraphs in the XLIFF document.");
                	} else {
                		break;
                	}
                }
                count = count + 1;
                
                String id = paragraph.getId();
                String text = getTargetText(paragraph);
                // Example: skeleton "# U+FFFC{p1}U+FFFC" and paragraph p1 with target text "Hola"
                // becomes "# Hola".
                this.replaceParagraph(id, text);
            }
        } finally {
            // Runs even when the paragraph count check throws, so the producer is always told the
            // consumer has finished. The queue reference is then dropped, so align works only once
            // per initialization.
            _paragraphsQueue.consumerDone();
            _paragraphsQueue = null;
        }
    }

    @Override
    public void writeAlignedDocument(File targetFile) {
        try {
            Writer wr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8"));
            wr.write(skeleton);
            wr.close();
        }catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Joins the translated content holders in order, turning each break placeable into a newline
     * and taking the text of every other holder.
     */
    private String getTargetText(XliffParagraph paragraph) {
        StringBuffer result = new StringBuffer();
        XliffTranslatedParagraphContent content = paragraph.getTranslatedParagraphContent();
        List<TextHolder> holders = XliffUtils.getContentAsList(content);
        for (TextHolder holder: holders) {
        	if (holder instanceof BreakPlaceable) {
        		result.append("\n");
        	} else {
        		result.append(holder.getText());
        	}
        }
        return result.toString();
    }

    /**
     * Only the first matching placeholder is replaced, and quoteReplacement keeps any $ or
     * backslash in the text literal. An id with no matching placeholder leaves the skeleton
     * unchanged.
     */
    private void replaceParagraph(String id, String text) {
       String pattern = Pattern.quote(""+'\uFFFC'+'{')+id+Pattern.quote("}"+'\uFFFC');
       final Matcher matcher = Pattern.compile(pattern).matcher(skeleton);
       if (matcher.find()) {
       skeleton = skeleton.replaceFirst(pattern, Matcher.quoteReplacement(text));
       }

    }
    
    private int countPlaceholders(String skeleton) {
    	int result = 0;
		final Matcher matcher = patternPids.matcher(skeleton);
		// Each search starts where the previous match ended, so matches never overlap; an empty
		// skeleton gives zero.
		for (int pos=0; matcher.find(pos); pos=matcher.end()) {
			result++;
		}
		return result;
	}

}
