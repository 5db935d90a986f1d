/*
 * Converts a PseudoDom into XLIFF paragraphs. With no callback, paragraphs go to an XliffBuilder,
 * and a skeleton string collects non-translatable text plus a marker per paragraph. With a
 * callback, each paragraph is handed to it, built against a placeholder document. Each segment is
 * walked twice: the first pass builds only the text inside sub tags and writes those sub
 * paragraphs, recording their ids. The second pass builds the main paragraph, replacing each sub
 * with a reference to the id recorded at the same position. Instance stacks and flags carry the
 * nesting state between the private methods during a call.
 */
package org.brarimex.filters3.pseudodom;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffBuilder;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xml.XmlUtils;

public class PseudoDomXliffWriter {

    private static final Log _logger = LogFactory.getLog(PseudoDomXliffWriter.class);
    
    /**
     * Prefix for the temporary file that backs the placeholder document in callback mode.
     */
    private static final String TEMP_XLIFF_FILE_NAME = "tempXliffFile";
    
    private XliffParagraphReaderCallback callback;
    private XliffBuilder builder;

    /**
     * Skeleton text and paragraph markers; handed to the builder at the end only when no callback
     * is set.
     */
    private StringBuffer skeleton = new StringBuffer();
    
    /**
     * Passed as the previous paragraph on the next callback; null before the first segment.
     */
    private XliffParagraph lastParagraph;
    /**
     * Document obtained from the builder after saving one empty paragraph; callback paragraphs are
     * created against it.
     */
    private XliffDocument fakeXliffDoc;

    /**
     * Links a sub tag to the builder that collected its text in the first pass; subParaId is
     * filled in once the sub paragraph is written, and read back in the second pass.
     */
    private class SubInfo {
        SubGenerator.StartSubTag subPseudoTag;
    	TranslatableContentBuilder subBuilder;
        String subParaId;
    	
    	SubInfo(SubGenerator.StartSubTag subPseudoTag, TranslatableContentBuilder subBuilder) {
    		this.subPseudoTag = subPseudoTag;
    		this.subBuilder = subBuilder;
    	}
    }
    
    /**
     * Subs of the current segment in the order their end tags were met; both passes use this same
     * order, so positions line up.
     */
    private ArrayList<SubInfo> subs = new ArrayList<SubInfo>();
    
    /**
     * Top level segment stack
     */
    private Stack<Segmentable> segmentStack = new Stack<Segmentable>();

    /**
     * Top level translatable stack
     */
    private Stack<TranslatableContentBuilder> segmentBuilderStack = new Stack<TranslatableContentBuilder>();
    
    /**
     * Tag content collection, used to build tag placeables
     */
    private Stack<PlaceableContentBuilder> tagContent = new Stack<PlaceableContentBuilder>();
    
    /**
     * A stack to preserve tag structure
     */
    private Stack<TagGenerator.StartTag> tagStack = new Stack<TagGenerator.StartTag>();

    /**
     * A stack to preserve sub structure
     */
    private Stack<SubGenerator.StartSubTag> subStack = new Stack<SubGenerator.StartSubTag>();
    
    /**
     * Paragraph and sub datatypes equal to this are omitted; it is the receiver of equals, so it
     * must be non-null once a segment with a sub or a datatype is written.
     */
    private String documentDatatype;

	/** true if we are building the content of a tag */
    private boolean inTag = false;
    
	/** translation unit counter used in debug messages */
    private int tuCounter = 1;
	/** index of the next sub paragraph to reference */
    private int subCounter = 1;
	/** tag counter */
    private int tagCounter = 1;

    /**
     * Codes 5 and 8 both map to X; code 2 and any code outside this list throw.
     */
    private static final PlaceableTagName mapXliffTag(int tag) {
        switch (tag) {
        case 0: // begin-paired
           return PlaceableTagName.BPT; 
        case 6: // begin spanning
           return PlaceableTagName.BX; 
        case 1: // end-paired
           return PlaceableTagName.EPT; 
        case 7: // end spanning
           return PlaceableTagName.EX; 
        case 3: // isolated-tag
           return PlaceableTagName.IT; 
        case 5:
           return PlaceableTagName.X;
        case 8:
           return PlaceableTagName.X;
        case 4: // placeholder
           return PlaceableTagName.PH;
        default:
           throw new RuntimeException("unknown tag code " + tag);
        }
    }

    /**
     * The raw type is entity-encoded, then normalized for the given tag name, before it is
     * wrapped.
     */
    private static final PlaceableTypeHolder mapXliffTagType(PlaceableTagName tagName, String type) {
    	type = XmlUtils.encodeXmlEntities(type); 
    	return PlaceableTypeHolder.createInstance(DefaultPlaceableTypes.normalizeTypeForTagType(tagName, type));
    }
    
    
    /**
     * The builder must be non-null whenever a callback is given, because callback mode still
     * builds and saves the placeholder document through it.
     */
    public void writeXliff(PseudoDom dom, 
    		XliffBuilder builder, 
    		XliffParagraphReaderCallback callback) {

        File fakeXliffDocName = null;
        
        this.builder = builder;
        this.callback = callback;
        
        documentDatatype = dom.getDatatype();
        
        // Encoding, line ending, BOM and entity-encoding settings are recorded on the builder as
        // file-level attributes.
        if (builder != null) {
        	builder.setTargetEncoding(dom.getTargetEncoding());
        	builder.setTargetEol(dom.getTargetEol());
            if (dom.getTargetBOM()) {
            	builder.addUserAttribute("target-bom", "true");
            }
            if (dom.isEncodeEntitiesInTarget()) {
            	builder.addUserAttribute("encode-entities", "true");
            }
        }
        
        // Custom header attributes are sent together with PROP_ID, preview-strategy and
        // decoded-unicode-pattern; each of those three is added only when it is not blank.
        if (builder != null) {
            Map<String, String> customFileAttributes = dom.getHeaderAttribute()
                    .getCustomAttributes();
            if (customFileAttributes == null) {
                customFileAttributes = new HashMap<String, String>();
            }
            if (StringUtils.isNotBlank(dom.getHeaderAttribute()
                    .getPropid())) {
                customFileAttributes.put
                    ("PROP_ID", dom.getHeaderAttribute().getPropid());
            }
            if (StringUtils.isNotBlank(dom.getHeaderAttribute()
                    .getPreviewStrategy())) {
                customFileAttributes.put
                    ("preview-strategy", dom.getHeaderAttribute().getPreviewStrategy());
            }
            if (StringUtils.isNotBlank(dom.getHeaderAttribute()
                    .getDecodedUnicodePattern())) {
                customFileAttributes.put
                    ("decoded-unicode-pattern", 
                     dom.getHeaderAttribute().getDecodedUnicodePattern());
            }
            builder.addUserAttributes(customFileAttributes);
        }

        // Saving one empty paragraph to a temp file lets the builder yield an XliffDocument for
        // callback paragraphs; the file is deleted at the end.
        if (callback != null) {
        	builder.addParagraph(XliffParagraph.createEmptyXliffParagraph());
        	try {
        		fakeXliffDocName = File.createTempFile(TEMP_XLIFF_FILE_NAME, null);
        	}
        	catch (IOException ex) {
        		throw new RuntimeException(ex);
        	}
       		builder.save(fakeXliffDocName);
       		fakeXliffDoc = builder.getXliffDocument();
        }
        
        // Type 1 is skeleton text, types 2 and 3 are segments, and any other type is skipped.
        for (Iterator<DocumentElement> it = dom.iterator(); it.hasNext();) {
            DocumentElement element = it.next();
            switch (element.elementType()) {
            case 1: // skeleton
            	if (builder != null) {
            		addSkeleton((((SkeletonElement)element).getSkeleton()));
            	}
                break;
            case 2:
            case 3:
            	Segmentable segment = (Segmentable)element;
                startTranslatable(segment);
                writeSegmentContent(segment.getContent());
                endTranslatable();
                break;
            }
        }
        
        // Only builder mode hands over the skeleton, and only when it holds text.
        if (callback == null && builder != null && 
            StringUtils.isNotEmpty(skeleton.toString())) {
            
        	builder.addSkeleton(skeleton.toString());
        }
        
        if (callback != null) {
        	fakeXliffDoc.dispose();
        	fakeXliffDocName.delete();
        }
        
        // Balanced tags and subs leave these four stacks empty; the check runs only with
        // assertions enabled.
        assert (segmentStack.isEmpty());
        assert (segmentBuilderStack.isEmpty());
        assert (tagStack.isEmpty());
        assert (tagContent.isEmpty());
    }

    private void writeSegmentContent(List<Object> content) {

        // Sub ids are scoped to this segment, so the list and its index start over.
        subs.clear();
        subCounter = 0;
        
        // This bottom builder absorbs any text added while inTag is true and no tag is open in the
        // first pass; it is dropped at the pop below.
        tagContent.push(new XliffPlaceableContentBuilder());
        inTag = true;
        
        // Text and tags outside subs are ignored in this pass; only sub content is built.
        boolean inSub = false;
        
        for (Object obj: content) {
            if (obj instanceof String) {
            	if (inSub) {
            		addText((String)obj);
            	}
            	//otherwise ignored
            }
            else
            if (obj instanceof TagGenerator.StartTag) {
            	if (inSub) {
            		startTag((TagGenerator.StartTag)obj);
            	}
            	//otherwise ignored
            }
            else
            if (obj instanceof TagGenerator.EndTag) {
            	if (inSub) {
            		endTag();
            	}
            	//otherwise ignored
            }
            else
            if (obj instanceof SubGenerator.StartSubTag) {
            	inSub = true;
            	startSub(((SubGenerator.StartSubTag)obj));
            }
            else
            if (obj instanceof SubGenerator.EndSubTag) {
            	// endSub(false) keeps the sub's builder in subs instead of adding a reference.
            	endSub(false);
	            inSub = false;
            }
        }
        
        // Tags inside subs have each popped their own builder in endTag, so only the bottom
        // builder remains.
        tagContent.pop();
        
        assert (tagStack.isEmpty());
        assert (tagContent.isEmpty());
        
        // Sub paragraphs are written first so their ids exist before the main paragraph refers to
        // them.
        writeSubParagraphs();
        
        subCounter = 0;

       	// Tag numbering restarts at 1 for the main paragraph and overwrites the counts the first
       	// pass set on tags inside subs.
       	tagCounter = 1;
       	
       	inTag = false;
        
        // Example: for ["Click ", StartTag, " href=", StartSub, "Home", EndSub, EndTag, " now"],
        // the first pass built "Home" as sub paragraph X. Here "Click " goes to the segment and
        // the tag gets count 1 with content " href=". The sub's builder collects "Home" and is
        // dropped. endSub(true) then adds a reference to X into the tag content. EndTag turns that
        // content into a placeable, and " now" goes to the segment.
        int max = content.size();
        for (int i = 0; i < max; i++) {
        	Object obj = content.get(i);
            if (obj instanceof String) {
            	addText((String)obj);
            }
            else
            if (obj instanceof TagGenerator.StartTag) {
            	startTag((TagGenerator.StartTag)obj);
            }
            else
            if (obj instanceof TagGenerator.EndTag) {
            	endTag();
            }
            else
            if (obj instanceof SubGenerator.StartSubTag) {
            	startSub((SubGenerator.StartSubTag)obj);
            }
            else
            if (obj instanceof SubGenerator.EndSubTag) {
            	endSub(true);
            }
        }
    }

    /**
     * Skeleton text may arrive only between segments; an open translatable here means elements
     * arrived out of order.
     */
    private void addSkeleton(String text) {
        if (segmentStack.size() > 0) {
            throw new RuntimeException("pilot error: unclosed translatable");
        }
        skeleton.append(text);
    }

    /**
     * Empty text is dropped after logging. inTag selects the target: the innermost open tag's
     * content, or else the innermost segment or sub builder.
     */
    private void addText(String text) {
    	if (_logger.isDebugEnabled()) {
    		_logger.debug((inTag ? " Tag=`" : " Text=`") + text + "'");
    	}
    	
    	if (StringUtils.isEmpty(text)) {
    		return;
    	}
    	
        if (inTag) {
            tagContent.peek().addText(text); 
        } else {
            segmentBuilderStack.peek().addText(text);
        }
    }
    
    /**
     * The segment and a fresh builder are pushed onto parallel stacks and are popped together in
     * endTranslatable.
     */
    private void startTranslatable(Segmentable segment) {
    	if (_logger.isDebugEnabled()) {
    		_logger.debug("> Paragraph " + (tuCounter + 1));
    	}
        segmentStack.push(segment);
        segmentBuilderStack.push(new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT));
    }

    
    /**
     * Callback mode creates the paragraph against the placeholder document, passes the previous
     * paragraph with it and writes no skeleton marker. Builder mode adds the paragraph, sets its
     * types, maxlen and user attributes, and marks it in the skeleton.
     */
    private void endTranslatable() {
    	if (_logger.isDebugEnabled()) {
    		_logger.debug("< Paragraph " + (tuCounter + 1));
    	}
    	Segmentable segment = segmentStack.pop();
        TranslatableContentBuilder segmentBuilder = segmentBuilderStack.pop();
        
        if (callback != null) {
           	XliffParagraph paragraph = 
           		new XliffParagraph(segmentBuilder.getTranslatableContent(), fakeXliffDoc);
           	
        	callback.handleXliffParagraph(lastParagraph, paragraph, null);
        	
        	lastParagraph = paragraph;
        }
        else {
        	XliffParagraph paragraph =
        		builder.addParagraph(segmentBuilder.getTranslatableContent());
        	
        	setParagraphTypes(paragraph, segment.getDatatype(), segment.getExtype(), segment.getType());
	        // Only a positive maxlen is written.
	        if (segment.getMaxlen() > 0) {
	        	paragraph.setMaxlen(segment.getMaxlen());
	        }
	        if (MapUtils.isNotEmpty(segment.getCustomAttributes())) {
	        	paragraph.addUserAttributes(segment.getCustomAttributes());
	        }
            // The marker is the paragraph id in braces between two U+FFFC characters; for example,
            // id 7 gives U+FFFC{7}U+FFFC.
            skeleton.append("\ufffc");
            skeleton.append("{");
            skeleton.append(paragraph.getId());
            skeleton.append("}");
            skeleton.append("\ufffc");
            
        }
    }
    
    /**
     * One paragraph is created per collected sub, in list order, and its id is stored for the
     * second pass; no skeleton marker is written for sub paragraphs.
     */
    private void writeSubParagraphs() {
        for (SubInfo sub : subs) {

        	if (callback != null) {
        	   	XliffParagraph subParagraph = 
            		new XliffParagraph(sub.subBuilder.getTranslatableContent(), fakeXliffDoc);
            	
        		// Sub paragraphs are sent with no previous paragraph and do not change
        		// lastParagraph.
        		callback.handleXliffParagraph(null, subParagraph, null);
        		sub.subParaId = subParagraph.getId();
            	
        	} else {
	        	XliffParagraph subParagraph = 
		        		builder.addParagraph(sub.subBuilder.getTranslatableContent());
	    	
	        	setParagraphTypes(subParagraph, sub.subPseudoTag.getDatatype(), sub.subPseudoTag.getExtype(), sub.subPseudoTag.getType());
	
		        sub.subParaId = subParagraph.getId();

		        if (MapUtils.isNotEmpty(sub.subPseudoTag.getCustomAttributes())) {
		        	subParagraph.addUserAttributes(sub.subPseudoTag.getCustomAttributes());
		        }
	        }
        }
    }

    /**
     * The tag is numbered and kept for endTag, and a new content builder is opened so that
     * following text goes into the tag.
     */
    private void startTag(TagGenerator.StartTag tag) {
        tag.externalMatchingCount = tagCounter++;
        tagStack.push(tag);
        tagContent.push(new XliffPlaceableContentBuilder());
        inTag = true;
    }

    /**
     * Pops the innermost tag and its content builder and turns them into one placeable on the
     * builder on top of segmentBuilderStack. Types 4 and 5 are standalone, 0 and 6 open, and 1 and
     * 7 close. Type 3 opens at position 0 and closes otherwise. Any other type, including 8,
     * throws.
     */
    private void endTag() {
        TagGenerator.StartTag tag = tagStack.pop();
        PlaceableClosingType pos;
        if (tag.tmxTagType == 4 || tag.tmxTagType == 5) {
        	pos = PlaceableClosingType.STANDALONE;
        }
        else
        if (tag.tmxTagType == 3) {
            // Example: a type-3 tag with internalMatchingCount 0 is rewritten to type 4, so it
            // becomes a standalone PH with no reference id.
            if (tag.internalMatchingCount <= 0) {
                // degenerate case: IT tag that can not have a matching end tag
                // just write out the start tag and don't write the end tag at all
            	
            	tag.tmxTagType = 4;
            	pos = PlaceableClosingType.STANDALONE;
            } else {

                pos = tag.position == 0 ? PlaceableClosingType.OPEN : PlaceableClosingType.CLOSE;
            }
        }
        else
        if (tag.tmxTagType == 0 || tag.tmxTagType == 6) {        	
        	pos = PlaceableClosingType.OPEN;
        }
        else
        if (tag.tmxTagType == 1 || tag.tmxTagType == 7) {        	
        	pos = PlaceableClosingType.CLOSE;        	
        }
        else {
        	throw new RuntimeException("Unhandled tag type " + tag.tmxTagType);
        }

        PlaceableTagName tagName = mapXliffTag(tag.tmxTagType);
        if (_logger.isDebugEnabled()) {
        	_logger.debug(" " + tagName.tagName() + " " + pos.name() + " " + tag.internalMatchingCount);
        }
        // The placeable id is the tag's externalMatchingCount, so the third tag started in a pass
        // gets "3".
        TypedPlaceable placeable = new TypedPlaceable(
        		pos, 
        		tagContent.pop().getPlaceableContent(),
        		mapXliffTagType(tagName, tag.type), 
        		String.valueOf(tag.externalMatchingCount));
        
        placeable.setEquivText(tag.equivText);
        // Empty display text is stored as null.
        placeable.setDisplayText(StringUtils.defaultIfEmpty(tag.displayText, null));
                    
        // Type 4 carries no reference id; type 3 goes through addIsolatedPlaceable; every other
        // type takes internalMatchingCount as its reference id.
        if (tag.tmxTagType == 4) {
            segmentBuilderStack.peek().addPlaceable(placeable);
        } else if (tag.tmxTagType == 3) {
            placeable.setReferenceId(String.valueOf(tag.internalMatchingCount));
            segmentBuilderStack.peek().addIsolatedPlaceable(placeable); 
        } else {
            placeable.setReferenceId(String.valueOf(tag.internalMatchingCount));
            segmentBuilderStack.peek().addPlaceable(placeable);
        }
        
        inTag = false;
    }
    
    /**
     * The sub's text gets its own builder, and inTag is cleared so that text reaches it.
     */
    private void startSub(SubGenerator.StartSubTag sub) {
    	subStack.push(sub);
    	segmentBuilderStack.push(new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT));
    	inTag = false;
    }
 
    /**
     * In the first pass the popped builder is kept for a sub paragraph. From the main paragraph it
     * is dropped, and the open tag's content gets the sub id recorded at the same index. In that
     * case a tag must be open, since the reference goes to tagContent.peek().
     */
    private void endSub(boolean fromMainParagraph) {
    	SubGenerator.StartSubTag sub = subStack.pop();
    	TranslatableContentBuilder segmentBuilder = segmentBuilderStack.pop();
    	
    	String datatype = sub.getDatatype();
    			
    	// A sub datatype equal to the document datatype is passed on as null.
    	datatype = documentDatatype.equals(datatype) ? null : datatype;
    	
    	String type = DefaultPlaceableTypes.normalizeType(sub.getType());

    	if (fromMainParagraph) {
    		tagContent.peek().addSubElement(
    				subs.get(subCounter).subParaId, datatype, type);
    		subCounter++;
    	}
    	else {
    		subs.add(new SubInfo(sub, segmentBuilder));
    	}
    	
    	// After a sub, text goes to tag content again.
    	inTag = true;
    }

    /**
     * Datatype is set only when it is non-empty and differs from the document's, extype only when
     * it is non-empty, and type is normalized into extradata unless it is empty or "text".
     */
    private void setParagraphTypes(XliffParagraph paragraph, 
    		String datatype, String extype, String type) {
        if (StringUtils.isNotEmpty(datatype) && !documentDatatype.equals(datatype)) {
        	paragraph.setDatatype(datatype);
        }
       	if (StringUtils.isNotEmpty(extype)) {
       		paragraph.setExtype(extype);
       	}
       	if (StringUtils.isNotEmpty(type) && !type.equals("text")) {
           	paragraph.setExtradata(DefaultPlaceableTypes.normalizeType(type));
       	}
    }
    
}
