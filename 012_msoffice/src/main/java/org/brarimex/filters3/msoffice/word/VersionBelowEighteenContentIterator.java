/*
 * Handles structured document tag start and end visits during a Word document traversal. The start
 * visit initializes the processor, turns run skipping on, records whether the tag is supported and
 * collects its start. Then, by tag type and extraction settings, it collects the title, list items
 * and preselected item, turning run skipping back off where the tag's content should be collected.
 * The end visit re-initializes the processor for the same tag, closes the collected tag by type,
 * flushes objects to the handler according to the tag's level, and clears the in-SDT state. Both
 * visits return 0 in every path.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Node;
import com.aspose.words.StructuredDocumentTag;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;

public class VersionBelowEighteenContentIterator extends WordDocumentContentIterator
{
    private static final Log _logger = LogFactory.getLog(VersionBelowEighteenContentIterator.class);
    
    protected VersionBelowEighteenContentIterator(WordWriterCallback writerCallback,
                                                  WordAlignerCallback alignerCallback, Locale sourceLocale,
                                                  Configuration officeConfiguration)
    {
        super(writerCallback, alignerCallback, sourceLocale, officeConfiguration);
    }
    
    @Override
    public int visitStructuredDocumentTagEnd(StructuredDocumentTag sdt) throws Exception
    {
        if (_logger.isDebugEnabled())
        {
            _logger.debug(Messages.getString("WordDocumentIterator.7"));
        }
        
        WordObjectsCollector objectsCollector = getWordObjectsCollector();
        WordObjectsHandler objectsHandler = getWordObjectsHandler();
        StructuredDocumentTagProcessor sdtProcessor = getSdtProcessor();
        sdtProcessor.init(sdt);
        // Nothing is closed or flushed for a tag that extractSdt rejects, but the flags below are
        // still reset.
        if (extractSdt(sdt))
        {
            switch (sdt.getSdtType())
            {
            case 4:
            case 5:
                // Mirrors the start visit, which opened the preselected item only under the same
                // setting.
                if (isExtractDropDownList())
                {
                    sdtProcessor.processPreselectedItemEnd(objectsCollector);
                }
                break;
            // While isInToc() is true, type 8 is not closed, which matches the start visit.
            case 8:
                if (!isInToc())
                {
                    sdtProcessor.processEnd(objectsCollector);
                }
                break;
            case 11:
                if (extractRichTextSDT())
                {
                    sdtProcessor.processEnd(objectsCollector);
                }
                break;
            case 12:
                if (extractPlainTextSDT())
                {
                    sdtProcessor.processEnd(objectsCollector);
                }
                break;
            default:
                break;
            }
            // Levels 2, 3 and 4 flush everything collected at COMMENT_LEVEL, even for a supported
            // tag; at other levels, only an unsupported tag is flushed, at INLINE_LEVEL, and a
            // supported tag's objects stay in the collector.
            int sdtLevel = sdt.getLevel();
            if ((sdtLevel == 2)
                    || (sdtLevel == 3)
                    || (sdtLevel == 4))
            {
                objectsHandler.handleWordObjects(AbstractWordObjectsHandler.COMMENT_LEVEL,
                                                 objectsCollector.getAllWordObjects());
            }
            else
            {
                if (!sdtProcessor.isSupported())
                {
                    objectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL,
                                                     objectsCollector.getAllWordObjects());
                }
            }
        }
        objectsCollector.setStructuredDocumentTag(false);
        setIsInSdt(false);
        Node parentNode = sdt.getParentNode();
        // Precedence makes this a || (b && (c || d)). Runs are re-enabled when the parent is not a
        // node of type 28, or when it is a type 9 tag that is unlocked or whose locked content may
        // be extracted. The cast is reached only when the parent's node type is 28; under any
        // other such parent, run skipping stays as it was.
        if (parentNode.getNodeType() != 28
                || ((StructuredDocumentTag) parentNode).getSdtType() == 9 && 
                (!((StructuredDocumentTag) parentNode).getLockContentControl()
                || isExtractContentControlDeleteLock()))
        {
            setSkipRuns(false);
        }
        return 0;
    }
    
    @Override
    public int visitStructuredDocumentTagStart(StructuredDocumentTag sdt) throws Exception
    {
        if (_logger.isDebugEnabled())
        {
            _logger.debug(Messages.getString("WordDocumentIterator.6"));
        }
        WordObjectsCollector objectsCollector = getWordObjectsCollector();
        WordObjectsHandler objectsHandler = getWordObjectsHandler();
        StructuredDocumentTagProcessor sdtProcessor = getSdtProcessor();
        sdtProcessor.init(sdt);
        
        // Runs are skipped by default; each case below decides whether the tag's content runs are
        // collected.
        setSkipRuns(true);
        boolean sdtSupported = sdtProcessor.isSupported();
        // processStart relies on init having set the support state for this tag, so the order of
        // these calls matters.
        setIsInSdt(sdtSupported);
        
        sdtProcessor.processStart(objectsCollector, objectsHandler);
        
        switch (sdt.getSdtType())
        {
        case 4:
        case 5:
            // The order matters: the title is collected first (marked title-only when
            // unsupported), then every list item, then processEnd closes the list part, and only
            // then is the preselected item opened; its runs are collected only for supported tags.
            if (isExtractDropDownList() && extractSdt(sdt))
            {
                // Send title of combo box/drop-down-list.
                sdtProcessor.processTitle(objectsCollector, objectsHandler, !sdtSupported);
                
                sdtProcessor.processListItems(objectsCollector);
                
                sdtProcessor.processEnd(objectsCollector);
                
                sdtProcessor.processPreselectedItemStart(objectsCollector);
                setSkipRuns(!sdtSupported);
            }
            break;
        case 8:
            if (!isInToc() && extractSdt(sdt))
            {
                sdtProcessor.processTitle(objectsCollector, objectsHandler, true);
                setSkipRuns(false);
            }
            break;
        case 9:
            // Type 9 is the only case that does not consult extractSdt. It is processed when
            // delete-lock extraction is enabled or its content is not locked, always as
            // title-only, with its runs collected.
            if (isExtractContentControlDeleteLock() || !sdt.getLockContentControl())
            {
                sdtProcessor.processTitle(objectsCollector, objectsHandler, true);
                setSkipRuns(false);
            }
            break;
        case 11:
            if (extractRichTextSDT() && extractSdt(sdt))
            {
                // An unsupported tag's title is marked title-only and its runs stay skipped; a
                // supported tag's runs are collected.
                sdtProcessor.processTitle(objectsCollector, objectsHandler, !sdtSupported);
                setSkipRuns(!sdtSupported);
            }
            break;
        case 12:
            if (extractPlainTextSDT() && extractSdt(sdt))
            {
                sdtProcessor.processTitle(objectsCollector, objectsHandler, !sdtSupported);
                setSkipRuns(!sdtSupported);
            }
            break;
        default:
            // Other types collect only the title, marked title-only, and keep run skipping on.
            if (extractSdt(sdt))
            {
                sdtProcessor.processTitle(objectsCollector, objectsHandler, true);
            }
            break;
        }
        
        return 0;
    }
    
}
