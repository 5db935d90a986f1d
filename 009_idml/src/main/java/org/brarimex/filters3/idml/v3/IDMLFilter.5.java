package org.brarimex.filters3.idml.v3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.brarimex.foundation3.configuration.Configurable;
import org.brarimex.foundation3.configuration.SystemConfigurable;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.placeables.UniversalPlaceable;
import org.brarimex.foundation3.xliff.PhantomTagConverter;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffWhitespace;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;
import org.brarimex.foundation3.xml.XmlParser;

public abstract class IDMLFilter extends SystemConfigurable implements
    Configurable
{
    private String _filename;
    private Unmerge _unmerge;
    private Iterator<XliffParagraph> _paraIterator;
    private boolean debug = false;
    private boolean debugFontMapping = false;
    private List<IDMLTag> translatableList = new ArrayList<IDMLTag>();
    private List<IDMLTag> translatablePrefixList = new ArrayList<IDMLTag>();
    private List<IDMLTag> translatableSuffixList = new ArrayList<IDMLTag>();
    private boolean isPreviewMode = false;
    private boolean generatePreviewBookmarks = false;
    
    private List<List<String>> segmentIDs = new ArrayList<List<String>>();
    private HyperlinkInserter hyperlinkInserter = new HyperlinkInserter();
    Map<String, String> callbackUrls =new HashMap<String, String>();
    private Throwable mergeException;

    /**
     * Counter shared across all paragraphs of the file so preview hyperlinks get increasing
     * numbers; it starts at 1.
     */
    private final MutableInt segmentCounter = new MutableInt(1);
    
    /**
     * Each call increments tagCount and uses the new value as the placeable id, so a counter at 4
     * yields id "5". Opening and closing placeables also get the rid as reference id so the pair
     * can be matched; standalone ones never carry one.
     */
    private TypedPlaceable createPlaceable(
        String text, String placeableType, PlaceableClosingType pos,
        MutableInt tagCount, int rid)
    {
        XliffPlaceableContentBuilder xPlaceableBuilder =
            new XliffPlaceableContentBuilder();
        xPlaceableBuilder.addText(text);
        PlaceableContentBuilder.PlaceableContent content = xPlaceableBuilder.getPlaceableContent();
        PlaceableTypeHolder type = PlaceableTypeHolder
            .createInstance(placeableType);
        tagCount.increment();
        TypedPlaceable result = new TypedPlaceable(pos, content, type,
            tagCount.toString());
        if (pos != PlaceableClosingType.STANDALONE)
        {
            result.setReferenceId(String.valueOf(rid));
        }

        return result;
    }

    /**
     * Only tag types 1 and 2 have a partner: type 1 looks for a type 2 with the same element name
     * and rid, and type 2 for a type 1. Any other type, or no match, gives false.
     */
    private boolean hasBuddy(List<IDMLTag> translatableList, IDMLTag tag)
    {
        // looks for the matching opening or closing tag with the same name and rid
        if (tag.getTagType() == 1
            || tag.getTagType() == 2)
        {
            String tagName = tag.getTag().getName();
            int searchType = (tag.getTagType() == 1)
                ? 2
                : 1;
            int rid = tag.getRid();
            for (int i = 0, max = translatableList.size(); i < max; i++)
            {
                IDMLTag buddy = translatableList.get(i);
                if (buddy.getTagType() == searchType
                    && buddy.getTag() != null
                    && buddy.getTag().getName().equals(tagName)
                    && buddy.getRid() == rid)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shares the tagCount sequence with createPlaceable so break placeables and ordinary tags
     * never reuse an id within one paragraph.
     */
    private TypedPlaceable createBreakPlaceable(PlaceableType placeableType,
        PlaceableClosingType closingType, String equivText,
        MutableInt tagCount)
    {
        tagCount.increment();
        TypedPlaceable typedPlaceable = placeableType.createPlaceable(
            closingType, tagCount.toString());
        typedPlaceable.setEquivText(equivText);
        return typedPlaceable;
    }
    
    protected void mergeParagraph(Element para,
        List<List<IDMLTag>> brokenTranslatableList)
    {
        // build target XML string containing merged paragraph
        StringBuffer targetXml = new StringBuffer();
        // add any translatable Properties prefix tags first
        targetXml.append(composeIDMLTagText(translatablePrefixList));
        // segmentIDs is rebuilt per paragraph; each inner list starts with the paragraph id
        // followed by its segment ids, in the order the hyperlink inserter expects.
        segmentIDs.clear();
        for (int i = 0, max = brokenTranslatableList.size(); i < max; i++) 
        {
        	translatableList = brokenTranslatableList.get(i);
        	// entries on even positions are written into the target as they are
            if (i%2 == 0) 
            {
            	targetXml.append(composeIDMLTagText(translatableList));
            } 
        	// entries on odd positions are merged from the next paragraph
            // only if they hold extractable translatable content
            else
            {
        		// An odd entry with nothing extractable consumed no paragraph at extraction, so it
        		// must not advance the iterator here either, or every later paragraph would shift
        		// by one.
        		if (!isExtractableTranslatable(translatableList)) 
        		{
        			targetXml.append(composeIDMLTagText(translatableList));
            		continue;
        		}
                if (_paraIterator.hasNext())
                {
                	
                	XliffParagraph xParagraph = (XliffParagraph)_paraIterator.next();
                	String id = xParagraph.getId();
                    if (_unmerge != null && _unmerge.isUpdated(id)) 
                    {
                    	xParagraph = _unmerge.getUpdatedParagraph(id);
                    }
                    
                    // Whitespace and isolated phantom tags are normalised before the segments are
                    // read, so the holders below carry the tag pairing the XML composition relies
                    // on.
                    xParagraph.updateFEWhitespace();
                    PhantomTagConverter converter = new PhantomTagConverter();
                    converter.unbreakIsolated(xParagraph);
                    // retrieve a list of TextHolders from the current paragraph
                    ArrayList<String> currentIDs = new ArrayList<String>();
                    segmentIDs.add(currentIDs);
                    currentIDs.add(xParagraph.getId());
                    ArrayList<TextHolder> holders = new ArrayList<TextHolder>();
                    for (Iterator cpIter = xParagraph.getSegmentsIterator().iterator(); cpIter.hasNext();)
                    {
                        XliffSegment txlfSegment = (XliffSegment)cpIter.next();
                        if(isPreviewMode) {
                        	insertHrefLinkTagToSegment(txlfSegment, segmentCounter);
                        }
                        currentIDs.add(txlfSegment.getId());
                        XliffWhitespace leadingWs = txlfSegment.getBeforeWhitespace();
                        if (leadingWs != null)
                        {
                            holders.addAll(XliffUtils.getContentAsList(leadingWs));
                        }
                        XliffSource sourceSegment = txlfSegment.getSource();
                        XliffTarget targetSegment = txlfSegment.getTarget();
                        List<TextHolder> sourceContent = XliffUtils.getContentAsList(sourceSegment);
                        if (targetSegment == null)
                        {
                        	insertSegmentMarkersInSource(sourceContent, isPreviewMode);
                            holders.addAll(sourceContent);
                        }
                        else
                        {
                            List<TextHolder> targetContent = XliffUtils.getContentAsList(targetSegment);
                            
                            if(targetContent.isEmpty()){
                                targetContent = copySourceTagsToTarget(sourceContent, isPreviewMode);
                            }else{
                                insertSegmentMarkersInTarget(targetContent, isPreviewMode);
                            }
                            holders.addAll(targetContent);
                            // This walks every holder gathered so far for the paragraph, including
                            // those of earlier segments, so an opening CharacterStyleRange may be
                            // checked more than once; the attribute check in
                            // insertTurkishAppliedLanguageAttribute keeps the edit from being
                            // applied twice.
                            for (TextHolder holder : holders) {
                            	if (isValidCharacterStyleRangeHolder(brokenTranslatableList, holder, i)) {
                            		insertTurkishAppliedLanguageAttribute(((UniversalPlaceable) holder));
                            	}
                            }
                        }
                        
                        XliffWhitespace trailingWs = txlfSegment.getAfterWhitespace();
                        if (trailingWs != null)
                        {
                            holders.addAll(XliffUtils.getContentAsList(trailingWs));
                        }
                    }
                    targetXml.append(composeContentText(holders));
                }
                else {
                	throw new RuntimeException("Need more paragraphs!");
                }
            }
        }
       // add any translatable Properties suffix tags now
        targetXml.append(composeIDMLTagText(translatableSuffixList));
        Element temp = null;
        try 
        {
            temp = XmlParser.parseXmlFragment(targetXml.toString());
        } 
        catch (Throwable ex) 
        {
            mergeException = ex;
            warn("Merged XML error in " + _filename + ":\n" + targetXml);
            if (debug || debugFontMapping) {
                ex.printStackTrace();
            }
        }
        if (isPreviewMode) {
            hyperlinkInserter.setCallbackUrls(this.callbackUrls);
        	hyperlinkInserter.insertHyperlinks(temp, segmentIDs, generatePreviewBookmarks);
        }
        
        // walk through "original" paragraph and copy inline elements from it into new paragraph
        List<Element> originalObjects = findInlineObjects(para);
        para.content().clear();
        // now add the translated text
        para.content().addAll(temp.content());
        
        List<Element> objects = para.selectNodes(".//object");
        // The object list is selected once, so each replacement swaps an element in place at the
        // same index without shifting later siblings.
        for (int i = 0, max = objects.size(); i < max; i++) 
        {
        	Element object = objects.get(i);
            int objectId = Integer.parseInt(object.attributeValue("id"));
            // retrieve parent and position of original object
            int index = object.getParent().indexOf(object);
            // Inline objects in the merged text carry a one-based position in their id attribute,
            // so id 1 maps to originalObjects.get(0), id 3 to get(2). An id of zero or above the
            // number of original objects throws IndexOutOfBoundsException.
            Element originalElement = originalObjects.get(objectId - 1);
            // replace object with original object that is retrieved from the position stored in its id ref attribute
            object.getParent().content().set(index, originalElement);
        }
    }
    
    /**
     * Only the first content item of the placeable is rewritten. The AppliedLanguage attribute is
     * added to the first CharacterStyleRange start tag, and only when the tag text has no
     * AppliedLanguage yet.
     */
    private static void insertTurkishAppliedLanguageAttribute(UniversalPlaceable holder) {
        String originalContent = holder.getContent().contentIterator().next().toString();

        if (!hasAttribute(originalContent, "AppliedLanguage")) {
            String modifiedContent = originalContent.replaceFirst(
                    "<CharacterStyleRange\\b([^>]*)",
                    "<CharacterStyleRange$1"
                    + " AppliedLanguage=\"\\$ID/Turkish\"");

            holder.editPlaceableContent(modifiedContent);
        }
    }

    public static boolean hasAttribute(String tagString, String attributeName) {
        // The attribute name is quoted so that any regex characters in it are matched literally.
        // The pattern needs at least one whitespace after the element name, so "<X>" never
        // matches, and the value must be double quoted.
        String regex = "<\\w+\\s+[^>]*?" + Pattern.quote(attributeName) + "\\s*=\\s*\"[^\"]*\"[^>]*>";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(tagString);
        return matcher.find();
    }

    private static boolean isValidCharacterStyleRangeHolder(List<List<IDMLTag>> translatableList, TextHolder holder, int i) {
        if (holder instanceof TypedPlaceable) {
            TypedPlaceable typedHolder = (TypedPlaceable) holder;
            // Only opening CharacterStyleRange placeables qualify, and only when the matching IDML
            // tag at the same position i of the broken list already has AppliedLanguage set to
            // $ID/Turkish.
            if (!typedHolder.isClosingTag() && "x-CharacterStyleRange".equals(typedHolder.getType().getType())) {
                IDMLTag idmlTag = getIdmlTag(translatableList, typedHolder, i);
                if (translatableList.isEmpty() || idmlTag == null) {
                    return false;
                }
                Element tag = idmlTag.getTag();
                Attribute appliedLanguageAttr = tag.attribute("AppliedLanguage");
                return (appliedLanguageAttr != null && "$ID/Turkish".equals(appliedLanguageAttr.getValue()));
            }
        }
        return false;
    }

    private static IDMLTag getIdmlTag(List<List<IDMLTag>> translatableList, TypedPlaceable holder, int i) {
        //getting corresponding idmlTag from translatableList
        if (holder.getReferenceId() == null) {
            return null;
        }
        // The reference id is parsed as a number and compared with the tag rid; a non-numeric
        // reference id throws NumberFormatException. Null entries in the list are skipped, and the
        // first match wins.
        long referenceId = Long.parseLong(holder.getReferenceId());
        Optional<IDMLTag> optionalIDMLTag = translatableList.get(i).stream()
                .filter(Objects::nonNull)
                .filter(idmlTag -> idmlTag.getRid() == referenceId).findFirst();

        return  optionalIDMLTag.orElse(null);
    }


    protected void mergeMetadata(Element item, String text) 
    {
        // Like the other single-value merges, this takes exactly one paragraph from the iterator
        // and fails loudly when the XLIFF has fewer paragraphs than the document expects.
        if (_paraIterator.hasNext()) 
        {
        	XliffParagraph xParagraph = (XliffParagraph)_paraIterator.next();
        	String id = xParagraph.getId();
            if (_unmerge != null && _unmerge.isUpdated(id)) 
            {
            	xParagraph = _unmerge.getUpdatedParagraph(id);
            }
            
            // An updated paragraph from the unmerge step replaces the original, so edits made
            // after splitting are the ones written back.
            String newText =  xParagraph.getTranslatedParagraphContent().getTextWithWhite();
            item.setText(newText);
        }
        else 
        {
            throw new RuntimeException("Need more metadata paragraphs!");
        }
    }
    
    protected void mergeBookmark(Element bookmark, String name) 
    {
        if (_paraIterator.hasNext()) 
        {
        	XliffParagraph xParagraph = (XliffParagraph)_paraIterator.next();
        	String id = xParagraph.getId();
            if (_unmerge != null && _unmerge.isUpdated(id)) 
            {
            	xParagraph = _unmerge.getUpdatedParagraph(id);
            }
            
            String newText =  xParagraph.getTranslatedParagraphContent().getTextWithWhite();
            bookmark.addAttribute("Name", newText);
        }
        else 
        {
            throw new RuntimeException("Need more bookmark paragraphs!");
        }
    }

    protected void mergeIndexTopic(Element topic, String name) 
    {
        if (_paraIterator.hasNext()) 
        {
        	XliffParagraph xParagraph = (XliffParagraph)_paraIterator.next();
        	String id = xParagraph.getId();
            if (_unmerge != null && _unmerge.isUpdated(id)) 
            {
            	xParagraph = _unmerge.getUpdatedParagraph(id);
            }
            
            String newText =  xParagraph.getTranslatedParagraphContent().getTextWithWhite();
            topic.addAttribute("Name", newText);
        }
        else 
        {
            throw new RuntimeException("Need more index topic paragraphs!");
        }
    }
    
    protected void mergeCrossReferenceFormat(Element format)
    {
        if (_paraIterator.hasNext()) 
        {
            XliffParagraph xParagraph = (XliffParagraph)_paraIterator.next();
            String id = xParagraph.getId();
            if (_unmerge != null && _unmerge.isUpdated(id)) 
            {
                xParagraph = _unmerge.getUpdatedParagraph(id);
            }

            xParagraph.updateFEWhitespace();
            PhantomTagConverter converter = new PhantomTagConverter();
            converter.unbreakIsolated(xParagraph);
            // retrieve a list of TextHolders from the current paragraph
            ArrayList<TextHolder> holders = new ArrayList<TextHolder>();
            for (Iterator cpIter = xParagraph.getSegmentsIterator().iterator(); cpIter.hasNext();)
            {
                XliffSegment txmlSegment = (XliffSegment)cpIter.next();
                // Segments are unsimplified here so the tag content is complete before it is
                // parsed as XML below.
                txmlSegment.unsimplify();
                XliffSource sourceSegment = txmlSegment.getSource();
                XliffTarget targetSegment = txmlSegment.getTarget();
                
                if (targetSegment == null)
                {
                    List<TextHolder> sourceContent = XliffUtils.getContentAsList(sourceSegment);
                    holders.addAll(sourceContent);
                }
                else
                {
                    List<TextHolder> targetContent = XliffUtils.getContentAsList(targetSegment);
                    holders.addAll(targetContent);
                }
            }

            // join neighbouring plain text holders
            for (int i=holders.size()-1; i > 0; --i) {
                TextHolder holder2 = (TextHolder)holders.get(i);
                TextHolder holder1 = (TextHolder)holders.get(i-1);
                if (!(holder2 instanceof TypedPlaceable) && !(holder1 instanceof TypedPlaceable)) {
                    holders.set(i-1, new TextHolder(holder1.getText()+holder2.getText()));
                    holders.remove(i);
                }
            }
            
            format.clearContent();
            // Each plain text run becomes its own custom string building block, named from the
            // format's Self value plus "BuildingBlock" and the holder index, e.g.
            // "fmtBuildingBlock2" for index 2; indexes of skipped tags leave gaps.
            String self = format.attributeValue("Self");
            for (int i=0, max=holders.size(); i < max; ++i){
                TextHolder holder = (TextHolder)holders.get(i);
                format.addText("\n\t\t");
                if (holder instanceof TypedPlaceable) {
                    Element temp = null;
                    try {
                        temp = XmlParser.parseXmlFragment(holder.getText());
                    } 
                    catch (Throwable ex) {
                    	mergeException = ex;
                        warn("Corrupt tag detected in " + _filename +
                                ", ignoring:\n" + holder.getText());
                        if (debug || debugFontMapping) {
                            ex.printStackTrace();
                        }
                        // A tag that fails to parse is dropped and the rest of the format is still
                        // written, leaving only its leading newline and tab.
                        continue;
                    }
                    format.content().addAll(temp.content());
                }
                else {
                    format.addElement("BuildingBlock")
                    .addAttribute("Self", self+"BuildingBlock"+i)
                    .addAttribute("BlockType", "CustomStringBuildingBlock")
                    .addAttribute("AppliedCharacterStyle", "n")
                    .addAttribute("CustomText", holder.getText())
                    .addAttribute("AppliedDelimiter", "$ID/")
                    .addAttribute("IncludeDelimiter", "false");
            
                }
            }  
            format.addText("\n\t");
            if (format.elements().isEmpty()) {
            }
            
        }
        else 
        {
            throw new RuntimeException("Need more cross reference format paragraphs!");
        }
    }
    
    protected void mergeCustomAltText(Element exportOption, String text)
    {
        if (_paraIterator.hasNext()) 
        {
            	XliffParagraph xParagraph = (XliffParagraph)_paraIterator.next();
            	String id = xParagraph.getId();
                if (_unmerge != null && _unmerge.isUpdated(id)) 
                {
                	xParagraph = _unmerge.getUpdatedParagraph(id);
                }
                
                String newText =  xParagraph.getTranslatedParagraphContent().getTextWithWhite();
                exportOption.addAttribute("CustomAltText", newText);
        }
        else 
        {
            throw new RuntimeException("Need more custom alt text paragraphs!");
        }
    }
    
    protected void mergeTextVariable(Element textVariable, String text)
    {
        if (_paraIterator.hasNext()) 
        {
            	XliffParagraph xParagraph = (XliffParagraph)_paraIterator.next();
            	String id = xParagraph.getId();
                if (_unmerge != null && _unmerge.isUpdated(id)) 
                {
                	xParagraph = _unmerge.getUpdatedParagraph(id);
                }
                String newText =  xParagraph.getTranslatedParagraphContent().getTextWithWhite();
                // The first Contents element below the text variable receives the translated text.
                Element content=(Element)textVariable.selectSingleNode(".//Contents");
                content.setText(newText);
        }
        else 
        {
            throw new RuntimeException("Need more custom alt text paragraphs!");
        }
    }

    protected void mergeCustomBullet(Attribute customBullet, String text) {
        if (_paraIterator.hasNext())
        {
            XliffParagraph xParagraph = (XliffParagraph) _paraIterator.next();

            // Unlike the other merges, this uses the XLIFF text content and does not consult the
            // unmerge updates.
            String newText  = xParagraph.getTranslatedParagraphContent().getXliffTextContent();
            customBullet.setText(newText);
        }
        else
        {
            throw new RuntimeException("Need more custom bullet text paragraphs!");
        }
    }
     
    // in preview mode, keeps only the tags of the source and replaces its text with segment start/end markers
    private List<TextHolder> copySourceTagsToTarget(List<TextHolder> holders, boolean isPreviewMode){
        ArrayList<TextHolder> result = new ArrayList<>();
        if(!isPreviewMode){
            holders.forEach(textHolder -> {
                result.add(textHolder);
            });
            return result;
        }
        // With no plain text holder at all, both indexes stay 0, but index 0 is then a placeable
        // and no marker is added.
        int startIndex = 0;
        int endIndex = 0;
        for(int i=0, max=holders.size(); i < max; ++i)
        {
            TextHolder holder = (TextHolder)holders.get(i);
            if (!(holder instanceof TypedPlaceable))
            {
                startIndex = i;
                break;
            }
        }
        for(int i=holders.size()-1; i >= 0; --i)
        {
            TextHolder holder = (TextHolder)holders.get(i);
            if (!(holder instanceof TypedPlaceable))
            {
                endIndex = i;
                break;
            }
        }
        for(int i=0, max=holders.size(); i < max; ++i)
        {
            TextHolder holder = (TextHolder)holders.get(i);
            if (holder instanceof TypedPlaceable){
                result.add(holder);
            }else{
                holder = null;
                // Plain text between the first and last run is dropped, so [tag, "a", tag, "b"]
                // becomes [tag, start marker, tag, end marker]; a single run gets both markers
                // together.
                if(i == startIndex && i == endIndex){
                    holder = new TextHolder("\ufff9\ufffb");
                }else if(i == startIndex){
                    holder = new TextHolder("\ufff9");
                }else if(i == endIndex){
                    holder = new TextHolder("\ufffb");
                }
                if(holder != null){
                    result.add(holder);
                }
            }
        }
        return result;
    }
    
    // in preview mode, marks the first and last text holders with segment start/end markers
    private void insertSegmentMarkersInSource(List<TextHolder> holders, boolean isPreviewMode) {
        if(!isPreviewMode){
            return;
        }
        for (int i=0, max=holders.size(); i < max; ++i)
        {
            TextHolder holder = (TextHolder)holders.get(i);
            if (!(holder instanceof TypedPlaceable))
            {
                // The start marker goes before the first plain run and the end marker after the
                // last; when one run is both, it gets both markers. Holders made only of
                // placeables are left unchanged.
                holders.set(i, new TextHolder("\ufff9"+holder.getText()));
                break;
            }
        }
        for (int i=holders.size()-1; i >= 0; --i)
        {
            TextHolder holder = (TextHolder)holders.get(i);
            if (!(holder instanceof TypedPlaceable))
            {
                holders.set(i, new TextHolder(holder.getText()+"\ufffb"));
                break;
            }
        }
    }

}
