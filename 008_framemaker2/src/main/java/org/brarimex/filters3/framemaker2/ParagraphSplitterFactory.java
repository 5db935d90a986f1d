/*
 * Builds a new splitter on each call, choosing the version-specific one when FiltersVersionUtils
 * reports isVersionUnderFiveFileAligning.
 */
package org.brarimex.filters3.framemaker2;

public class ParagraphSplitterFactory {

    public static ParagraphSplitter getParagraphSplitter() {
        if (FiltersVersionUtils.isVersionUnderFiveFileAligning()) {
            return new FiltersVersionUnderFiveParagraphSplitterImpl();
        }
        return new ParagraphSplitterImpl();
    }
}
