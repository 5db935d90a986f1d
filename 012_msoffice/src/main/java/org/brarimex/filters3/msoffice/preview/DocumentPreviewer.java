package org.brarimex.filters3.msoffice.preview;

import com.aspose.words.ControlChar;

import java.io.File;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.common.SegmentProvider;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

/**
 * Contract for writing XLIFF segments into a Word table; implementations read column and
 * formatting choices from the configuration set before export.
 */
public interface DocumentPreviewer {
    /**
     * Written in place of any placeable that has no rendering of its own in the chosen formatting
     * mode.
     */
    public static final String PLACEABLE = "{ut}";

    /**
     * Header text for the leading column, used for both the segment ID column and the ordinal
     * number column.
     */
    public static final String ID = "ID";
    public static final String OPEN_PARENTHESIS = "(";

    public static final String CLOSE_PARENTHESIS = ")";

    /**
     * Joins display language and country in a header cell, giving for example "English (United
     * States)".
     */
    public static final String LANGUAGE_DELIMITER = " ";

    public static final String SEGMENT_SCORE_COLUMN = "Score";

    /**
     * Configuration key that is read as a boolean and defaults to false when absent.
     */
    public static final String ADD_SCORE_COLUMN = "addScoreColumn";

    /**
     * Written once, in bold red, at the top of every export before any table.
     */
    public static final String WARNING_MESSAGE =
            "WARNING: Modifications done to this document cannot be imported "
                    + "back into Wordfast" + ControlChar.LINE_BREAK;

    /**
     * <b>Special purposes method!</b>
     *
     * @param doc
     *            Xliff document
     * @param resultFile
     *            Output file
     */
    @Deprecated
    public void createPreview(XliffDocument doc, File resultFile);

    /**
     * <b>Special purposes method!</b>
     *
     * @param doc
     *            Xliff document
     * @param wordSourceFile
     *            Archived word document template
     * @param resultFile
     *            Output file
     * @throws XliffNotificationException
     */
    @Deprecated
    public void createPreview(XliffDocument doc, File wordSourceFile, File resultFile)
            throws XliffNotificationException;

    /**
     * Method for export to file.
     *
     * @param segmentProvider
     * @param exportedFile
     */
    public void export(SegmentProvider segmentProvider, File exportedFile);

    /**
     * Sets user configuration to be used for document creation.
     * <p>
     *
     * @param config
     *            user configuration
     */
    public void setConfiguration(Configuration config);

    /**
     * Sets user configuration to be used for document creation.
     * <p>
     *
     * @param config
     *            user configuration
     */
    public void setConfiguration(WordDocumentPreviewerConfiguration config);
}
