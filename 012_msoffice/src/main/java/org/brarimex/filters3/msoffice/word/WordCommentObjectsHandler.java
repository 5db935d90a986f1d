/*
 * Processes gathered comment word objects at the comment level. Each comment's object group goes
 * to the writer callback when there is one, and otherwise to the aligner callback.
 */
package org.brarimex.filters3.msoffice.word;

import java.util.List;

class WordCommentObjectsHandler extends AbstractWordObjectsHandler {

	WordCommentObjectsHandler(WordWriterCallback wordWriterCallback,
			WordAlignerCallback wordAlignerCallback) {
		super(COMMENT_LEVEL, wordWriterCallback, wordAlignerCallback);
	}

	@Override
	protected void handle(AllWordObjects allWordObjects) throws Exception {

		final DefaultOutBoundsWordObjects commentObjects = allWordObjects
				.getCommentWordObjects();

		if (!commentObjects.isEmpty()) {

			final List<WordObjects> commentObjectsList = commentObjects
					.getWordObjectsLists();

			for (final WordObjects commentObject : commentObjectsList) {

				final WordWriterCallback writerCallback = getWordWriterCallback();

				final WordAlignerCallback alignerCallback = getWordAlignerCallback();

				if (writerCallback != null) {

					writerCallback.write(commentObject);
				}

				else {
					alignerCallback.align(commentObject);
				}
			}
		}

		// The reset runs even when nothing was found, so the comment collection is empty before
		// the next handling pass.
		commentObjects.reset();
	}
}
