package org.brarimex.filters3.filterservice;

import java.io.File;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;

/**
 * Abstract class that wraps FilterService functionality .
 */
public abstract class AbstractFilterService implements FilterService {

    /**
     * Every aligner call is forwarded here; a null aligner passed to the constructor fails only
     * when one of those methods is first called.
     */
    private XliffAligner _aligner;

    /**
     * Every reader call is forwarded here; a null reader fails only when reading starts, not at
     * construction.
     */
    private XliffParagraphReader _paragraphReader;

    /**
     * Stays false unless a subclass calls setClone(true); nothing in this class sets it.
     */
    private boolean _clone = false;

    /**
     * Base constructor.
     * 
     * @param reader
     * @param aligner
     */
    protected AbstractFilterService(XliffParagraphReader reader, XliffAligner aligner) {
        // Both collaborators are stored as given and never replaced, so a subclass swaps them only
        // by overriding the protected getters.
        this._paragraphReader = reader;
        this._aligner = aligner;
    }

    /**
     * @see org.brarimex.foundation3.xliff.filters.XliffAligner#align()
     */
    @Override
    public void align() throws Exception {
        getAligner().align();
    }

    @Override
    public void closeReader() {
        getParagraphReader().closeReader();
    }

    /**
     * Create preview of asset with highlighted strings.
     * 
     * @param skeletonFile
     *            - IN - pointer to skeleton file.
     * @param xliffDoc
     *            - IN - xliff content.
     * @param previewOutputFile
     *            - IN - OUT - location to write preview in PDF format.
     * @param config
     *            - IN - filter configuration.
     * @param listener
     *            - IN - error listener.
     * @throws XliffNotificationException
     * @throws FilterServiceException
     */
    @Override
    @Deprecated
    public void createPdfPreview(File skeletonFile, XliffDocument xliffDoc, File previewOutputFile, Configuration config,
            XliffNotificationListener listener) throws XliffNotificationException, FilterServiceException {
        // The configuration argument is dropped, so subclasses need override only the
        // four-argument form.
        createPdfPreview(skeletonFile, xliffDoc, previewOutputFile, listener);
    }

    @Override
    public void createPdfPreview(File skeletonFile, XliffDocument xliffDoc, File previewOutputFile,
            XliffNotificationListener listener) throws XliffNotificationException, FilterServiceException {

        // Base filters always refuse preview creation, matching supportsPdfPreview() returning
        // false; overriding one without the other leaves them inconsistent.
        throw new FilterServiceException(Messages.getString("AbstractFilterService.1"));
    }

    @Override
    public Configuration getContentDetectionConfiguration() {
        // Null means this filter supplies no content detection rules of its own.
        return null;
    }

    @Override
    public XliffDocument getXliffDocument() {
        // The base class keeps no document, so callers must handle null.
        return null;
    }

    /**
     * @see org.brarimex.foundation3.xliff.filters.XliffAligner#initializeAligner(org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo,
     *      org.brarimex.foundation3.core.utils.NotificationBlockingQueue)
     */
    @Override
    public void initializeAligner(XliffAlignerInitializeInfo initializeInfo,
            NotificationBlockingQueue<XliffParagraph> paragraphs) {
        getAligner().initializeAligner(initializeInfo, paragraphs);
    }

    @Override
    public void initializeMultilingualAligner(List<XliffAlignerInitializeInfo> initializeInfo,
            List<NotificationBlockingQueue<XliffParagraph>> queuesList) {
        getAligner().initializeMultilingualAligner(initializeInfo, queuesList);
    }

    /**
     * @see org.brarimex.filters3.filterservice.ContentDetector#initializeContentDetection(org.apache.commons.configuration.Configuration)
     */
    @Override
    public void initializeContentDetection(Configuration config) {
    }

    @Override
    public void initializeReader(File sourceFile, Configuration config, Locale inputLocale) {
        getParagraphReader().initializeReader(sourceFile, config, inputLocale);
    }

    @Override
    public boolean initializeWithSkeleton() {
        // The aligner alone decides whether a skeleton is needed; the reader is not consulted.
        return getAligner().initializeWithSkeleton();
    }

    /**
     * Whether this filter should run with input configuration parameters or use default (minimum supported) configuration.
     * 
     * @return boolean: true - use supplied parameters, false - use default.
     */
    @Override
    public boolean hasDefaultConfiguration() {
        // Always true here, so supplied parameters are used unless a subclass overrides this.
        return true;
    }

    /**
     * @see org.brarimex.filters3.filterservice.FilterService#isClone()
     */
    @Override
    public boolean isClone() {
        return _clone;
    }

    /**
     * @see org.brarimex.foundation3.xliff.filters.XliffParagraphReader#startReader(org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback)
     */
    @Override
    public void startReader(XliffParagraphReaderCallback callback) {
        getParagraphReader().startReader(callback);
    }

    /**
     * Whether this filter supports preview generation.
     *
     * @return true if supported, otherwise false.
     */
    @Override
    public boolean supportsPdfPreview() {
        return false;
    }

    /**
     * @see org.brarimex.foundation3.xliff.filters.XliffAligner#writeAlignedDocument(java.io.File)
     */
    @Override
    public void writeAlignedDocument(File archive) {
        getAligner().writeAlignedDocument(archive);
    }

    protected XliffAligner getAligner() {
        return _aligner;
    }

    protected XliffParagraphReader getParagraphReader() {
        return _paragraphReader;
    }

    /**
     * Protected so only the filter itself, typically while building a copy, can mark an instance
     * as a clone.
     */
    protected void setClone(boolean clone) {
        this._clone = clone;
    }
}
