/*
 * Controls how structured document tags are extracted during the content walk, using a shared
 * StructuredDocumentTagProcessor that is re-initialised with the tag at both its start and its
 * end. At the start, runs are skipped by default and re-enabled only for tag types whose
 * extraction applies and that the processor supports. At the end, enabled types are finished,
 * collected objects may be passed to the handler, and the collector's tag state and run skipping
 * are reset.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Node;
import com.aspose.words.StructuredDocumentTag;
import com.aspose.words.VisitorAction;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;

public class VersionBelowSixteenContentIterator extends WordDocumentContentIterator {

	private static final Log _logger = LogFactory.getLog(VersionBelowSixteenContentIterator.class);

	protected VersionBelowSixteenContentIterator(WordWriterCallback writerCallback, WordAlignerCallback alignerCallback, Locale sourceLocale, Configuration officeConfiguration) {
		super(writerCallback, alignerCallback, sourceLocale, officeConfiguration);
	}

	@Override
	public int visitStructuredDocumentTagEnd(StructuredDocumentTag sdt) throws Exception {
		if (_logger.isDebugEnabled()) {
			_logger.debug(Messages.getString("WordDocumentIterator.7"));
		}

		WordObjectsCollector objectsCollector = getWordObjectsCollector();
		WordObjectsHandler objectsHandler = getWordObjectsHandler();
		StructuredDocumentTagProcessor sdtProcessor = getSdtProcessor();
		sdtProcessor.init(sdt);

		// A tag with either lock set gets no end processing or handling, but its state is still
		// reset below.
		if (!sdt.getLockContents() && !sdt.getLockContentControl()) {
			switch (sdt.getSdtType()) {
				// dropdown list
				case 4:
				case 5:
					if (isExtractDropDownList()) {
						sdtProcessor.processPreselectedItemEnd(objectsCollector);
					}
					break;
				case 11:
					if (extractRichTextSDT()) {
						sdtProcessor.processEnd(objectsCollector);
					}
					break;
				case 12:
					if (extractPlainTextSDT()) {
						sdtProcessor.processEnd(objectsCollector);
					}
					break;
			}

			int level = sdt.getLevel();

			// Levels 2, 3 and 4 flush all collected objects at comment level. Other levels flush
			// at inline level only when the processor does not support the tag.
			if (level == 2 || level == 3 || level == 4) {
				objectsHandler.handleWordObjects(AbstractWordObjectsHandler.COMMENT_LEVEL, objectsCollector.getAllWordObjects());
			} else if (!sdtProcessor.isSupported()) {
				objectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL, objectsCollector.getAllWordObjects());
			}

		}

		objectsCollector.setStructuredDocumentTag(false);
		setIsInSdt(false);

		// runs stay skipped while inside a parent SDT, unless that parent
		// is of type 9 and its content control is not locked
		Node parent = sdt.getParentNode();
		if (parent.getNodeType() != 28 || (((StructuredDocumentTag) parent).getSdtType() == 9 && !((StructuredDocumentTag) parent).getLockContentControl())) {
			setSkipRuns(false);
		}

		return VisitorAction.CONTINUE;
	}

	@Override
	public int visitStructuredDocumentTagStart(StructuredDocumentTag sdt) throws Exception {
		if (_logger.isDebugEnabled()) {
			_logger.debug(Messages.getString("WordDocumentIterator.6"));
		}

		WordObjectsCollector objectsCollector = getWordObjectsCollector();
		WordObjectsHandler objectsHandler = getWordObjectsHandler();
		StructuredDocumentTagProcessor sdtProcessor = getSdtProcessor();
		sdtProcessor.init(sdt);

		// runs are skipped unless the SDT type below enables them
		setSkipRuns(true);

		boolean isSDTSupported = sdtProcessor.isSupported();
		setIsInSdt(isSDTSupported);

		// processStart runs for every tag. A tag whose content control is locked gets nothing
		// further and keeps its runs skipped.
		sdtProcessor.processStart(objectsCollector, objectsHandler);

		if (!sdt.getLockContentControl()) {
			switch (sdt.getSdtType()) {
				// Type 9 always has its title processed and its runs read, whatever its content
				// lock or the extraction settings.
				case 9:
					sdtProcessor.processTitle(objectsCollector, objectsHandler, true);
					setSkipRuns(false);
					break;

				// Drop-down types finish item processing here at the start, leaving only the
				// preselected item to be ended in visitStructuredDocumentTagEnd.
				case 4:
				case 5:
					if (isExtractDropDownList() && !sdt.getLockContents()) {
						sdtProcessor.processTitle(objectsCollector, objectsHandler, !isSDTSupported);
						sdtProcessor.processListItems(objectsCollector);
						sdtProcessor.processEnd(objectsCollector);
						sdtProcessor.processPreselectedItemStart(objectsCollector);
						setSkipRuns(!isSDTSupported);
					}
					break;
				case 11:
					if (extractRichTextSDT() && !sdt.getLockContents()) {
						sdtProcessor.processTitle(objectsCollector, objectsHandler, !isSDTSupported);
						setSkipRuns(!isSDTSupported);
					}
					break;
				case 12:
					if (extractPlainTextSDT() && !sdt.getLockContents()) {
						sdtProcessor.processTitle(objectsCollector, objectsHandler, !isSDTSupported);
						setSkipRuns(!isSDTSupported);
					}
					break;
				// Other types get only their title, and their runs stay skipped.
				default:
					if (!sdt.getLockContents()) {
						sdtProcessor.processTitle(objectsCollector, objectsHandler, true);
					}
			}
		}
		return VisitorAction.CONTINUE;
	}

	@Override
	boolean isInExtractableSdt(Node field) {

		if (field.getParentNode() instanceof StructuredDocumentTag) {
			StructuredDocumentTag sdt = (StructuredDocumentTag) field.getParentNode();
			return !sdt.getLockContentControl() && (!sdt.getLockContents() || sdt.getSdtType() == 9);
		}
		return true;
	}
}
