/*
 * Turns HTML text into XLIFF paragraphs plus skeleton text. processHtmlText gets a pseudo-DOM from
 * a regexp extractor and appends its skeleton elements to the caller's StringBuffer. Each
 * segmentable element becomes one paragraph in the shared DefaultXliffBuilder, and the skeleton
 * gets a marker holding that paragraph's id in its place. Sub-elements inside a segment are first
 * written as paragraphs of their own and are then referenced from placeables in the main
 * paragraph. The stacks and counters hold working state for one segment at a time. setSkeleton,
 * setBuilder and setSourceLocale must be called before processing, because these values are used
 * without checks.
 */
package org.brarimex.filters3.markdown.html;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.ExtractorFactory;
import org.brarimex.filters3.common.ExtractorInputImpl;
import org.brarimex.filters3.common.ExtractorOutputImpl;
import org.brarimex.filters3.extractor.regexp.Extractor;
import org.brarimex.filters3.pseudodom.DocumentElement;
import org.brarimex.filters3.pseudodom.PseudoDom;
import org.brarimex.filters3.pseudodom.Segmentable;
import org.brarimex.filters3.pseudodom.SkeletonElement;
import org.brarimex.filters3.pseudodom.SubGenerator;
import org.brarimex.filters3.pseudodom.TagGenerator;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xml.XmlUtils;

public class HtmlParser
{
    private static final Log                    LOGGER                 = LogFactory.getLog(HtmlParser.class);

    private Configuration                       config;
    private Locale                              sourceLocale;
    private int                                 paragraphsPerPage;
    private String                              targetEncoding;
    private File                                targetXliffFile;
    /**
     * The caller owns this buffer and the code only appends to it; processing without setSkeleton
     * throws NullPointerException in addSkeleton.
     */
    private StringBuffer                        skeleton;
    private DefaultXliffBuilder                 builder;
    private String                              encoding;
    private ProcessStatusListener               listener;
    private ProcessStatusListener               warningListener;
    private XliffNotificationListener           xliffListener;

    private ExtractorFactory                    extractorFactory       = new ExtractorFactory();
    /**
     * Every extractor this instance creates shares this input object, and createRegexpExtractor
     * overwrites its settings on each call.
     */
    private ExtractorInputImpl                  input                  = new ExtractorInputImpl();
    /**
     * Passed to the extractor as its rules; nothing in this class adds entries, so it stays empty.
     */
    private Properties                          rules                  = new Properties();

    /**
     * Pairs a sub's start tag with the builder that collected its text in the first pass.
     * writeSubParagraphs fills in subParaId once the sub paragraph exists, and the second pass
     * reads it back.
     */
    private class SubInfo
    {
        SubGenerator.StartSubTag    subPseudoTag;
        TranslatableContentBuilder  subBuilder;
        String                      subParaId;

        SubInfo(SubGenerator.StartSubTag subPseudoTag, TranslatableContentBuilder subBuilder)
        {
            this.subPseudoTag = subPseudoTag;
            this.subBuilder = subBuilder;
        }
    }

    /**
     * Holds the sub records of the current segment in the order their end tags appear; in the
     * second pass, index subCounter selects one.
     */
    private ArrayList<SubInfo>           subs                   = new ArrayList<SubInfo>();
    /**
     * startTranslatable pushes to segmentStack and segmentBuilderStack together, and
     * endTranslatable pops both together. startSub pushes only a builder, which endSub pops.
     */
    private Stack<Segmentable>           segmentStack           = new Stack<Segmentable>();
    private Stack<TranslatableContentBuilder>
                                                segmentBuilderStack    = new Stack<TranslatableContentBuilder>();
    /**
     * Holds one placeable builder per open tag, which collects the tag's own text and its sub
     * references; inTag decides whether text goes here or to the top segment builder.
     */
    private Stack<PlaceableContentBuilder>       tagContent             = new Stack<PlaceableContentBuilder>();
    private Stack<TagGenerator.StartTag>         tagStack               = new Stack<TagGenerator.StartTag>();
    private Stack<SubGenerator.StartSubTag>        subStack               = new Stack<SubGenerator.StartSubTag>();

    private boolean                             inTag                  = false;
    /**
     * Only the debug log reads tuCounter. xCounter numbers the tags within a segment and
     * subCounter indexes the subs; writeSegmentContent resets both.
     */
    private int                                 tuCounter              = 1;
    private int                                 xCounter               = 0;
    private int                                 subCounter             = 1;

    public HtmlParser()
    {
        // This runs before any setter, so the codeset given to input is the default null value of
        // encoding; a later setEncoding changes only the field.
        input.setCodeset(encoding);
    }

    public void processHtmlText(String text)
    {
        // A new extractor is built on each call, so changes to the listeners or the configuration
        // take effect with the next text.
        Extractor extractor = createRegexpExtractor();

        try
        {
            PseudoDom result = extractor.processHtmlContent(text);
            handleHtmlPseudoDom(result);
        }
        catch (ExtractorException ex)
        {
            // If extraction fails, the whole text goes to the skeleton unchanged and no paragraph
            // is created.
            addSkeleton(text);
        }
    }

    private Extractor createRegexpExtractor()
    {
        String datatype = "regexp";

        // The factory is asked for the regexp datatype, and its result is cast to the regexp
        // Extractor.
        Extractor extractor = (Extractor) extractorFactory.createExtractor(datatype);
        extractor.setListener(listener);
        extractor.setWarningListener(warningListener);
        extractor.setXliffNotificationListener(xliffListener);
        extractor.setConfiguration(getConfiguration());

        input.setTargetEncoding(targetEncoding);
        input.setLocale(sourceLocale);
        input.setDatatype(datatype);
        input.setRules(rules);

        // sourceLocale must be set here, or toString throws; the filename comes from the shared
        // input object.
        ExtractorOutputImpl output = new ExtractorOutputImpl(sourceLocale.toString(), input.getFilename(),
                        input.getDatatype(), paragraphsPerPage, targetXliffFile);

        extractor.init(input, output);

        return extractor;
    }

    private void handleHtmlPseudoDom(PseudoDom result)
    {
        Iterator<DocumentElement> it = result.iterator();
        while (it.hasNext())
        {
            DocumentElement element = it.next();

            // Element kinds other than these two are neither written to the skeleton nor
            // translated.
            if (element instanceof SkeletonElement)
            {
                SkeletonElement skeletonEle = (SkeletonElement) element;
                addSkeleton(skeletonEle.getSkeleton());
            }
            else if (element instanceof Segmentable)
            {
                Segmentable segment = (Segmentable) element;
                // These three calls must stay in this order: startTranslatable pushes the builder
                // that writeSegmentContent fills, and endTranslatable pops it.
                startTranslatable(segment);
                writeSegmentContent(segment.getContent());
                endTranslatable();
            }
        }
    }

    private void startTranslatable(Segmentable segment)
    {
        segmentStack.push(segment);
        segmentBuilderStack.push(new XliffTranslatableContentBuilder(
                        TranslatableContentBuilder.TranslatableContentType.SEGMENT));
    }

    private void endTranslatable()
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("< Paragraph " + (tuCounter + 1));
        }
        Segmentable segment = segmentStack.pop();
        TranslatableContentBuilder segmentBuilder = segmentBuilderStack.pop();

        // Create a segment.
        XliffParagraph paragraph = builder.addParagraph(segmentBuilder.getTranslatableContent());

        setParagraphTypes(paragraph, segment.getDatatype(), segment.getExtype(), segment.getType());

        // maxlen is copied only when positive and custom attributes only when present, so a zero
        // or empty value leaves the paragraph's defaults.
        if (segment.getMaxlen() > 0)
        {
            paragraph.setMaxlen(segment.getMaxlen());
        }
        if (MapUtils.isNotEmpty(segment.getCustomAttributes()))
        {
            paragraph.addUserAttributes(segment.getCustomAttributes());
        }

        // Put in skeleton reference to the segment.
        addSkeleton("\ufffc{");
        // The marker is the id in braces, framed by U+FFFC on each side; for an id X the skeleton
        // receives U+FFFC, then {X}, then U+FFFC.
        addSkeleton(paragraph.getId());
        addSkeleton("}\ufffc");
    }

    private void writeSegmentContent(List<Object> content)
    {
        // First pass -- collect the content of the subs and write the sub paragraphs
        subs.clear();
        // The counters restart for each segment. xCounter is not reset between the two passes, so
        // tags inside subs shift the numbering. For example, with tag A holding a sub that holds
        // tag B, the first pass gives B the number 1, and the second pass then gives A 2 and B 3.
        subCounter = 0;
        xCounter = 0;

        // This placeholder tag builder, with inTag true, gives text a target when inTag is true
        // outside any tag. It is popped after the loop so that tagContent is empty again, which
        // the asserts check when assertions are enabled.
        tagContent.push(new XliffPlaceableContentBuilder());
        inTag = true;

        // In this pass only the content between a sub's start and end is processed and everything
        // else is skipped; each end tag of a sub records a SubInfo.
        boolean inSub = false;
        for (Object obj : content)
        {
            if (obj instanceof String)
            {
                if (inSub)
                {
                    addText((String) obj);
                }
            }
            else if (obj instanceof TagGenerator.StartTag)
            {
                if (inSub)
                {
                    startTag((TagGenerator.StartTag) obj);
                }
            }
            else if (obj instanceof TagGenerator.EndTag)
            {
                if (inSub)
                {
                    endTag();
                }
            }
            else if (obj instanceof SubGenerator.StartSubTag)
            {
                inSub = true;
                startSub((SubGenerator.StartSubTag) obj);
            }
            else if (obj instanceof SubGenerator.EndSubTag)
            {
                endSub(false);
                inSub = false;
            }
        }

        tagContent.pop();
        assert (tagStack.isEmpty());
        assert (tagContent.isEmpty());

        // Sub paragraphs are added to the builder before the main paragraph, so their ids exist
        // when the main pass references them. subCounter goes back to 0 to walk the subs in the
        // same order.
        writeSubParagraphs();
        subCounter = 0;
        inTag = false;

        // Second pass -- write the main paragraph
        int max = content.size();
        for (int i = 0; i < max; ++i)
        {
            Object obj = content.get(i);
            if (obj instanceof String)
            {
                addText((String) obj);
            }
            else if (obj instanceof TagGenerator.StartTag)
            {
                startTag((TagGenerator.StartTag) obj);
            }
            else if (obj instanceof TagGenerator.EndTag)
            {
                endTag();
            }
            else if (obj instanceof SubGenerator.StartSubTag)
            {
                startSub((SubGenerator.StartSubTag) obj);
            }
            else if (obj instanceof SubGenerator.EndSubTag)
            {
                endSub(true);
            }
        }
    }

    private void addText(String text)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug((inTag ? " Tag=`" : " Text=`") + text + "'");
        }

        // Null and empty strings are dropped before routing, so they never reach a builder.
        if (StringUtils.isEmpty(text))
        {
            return;
        }

        if (inTag)
        {
            tagContent.peek().addText(text);
        }
        else
        {
            segmentBuilderStack.peek().addText(text);
        }
    }

    private void startTag(TagGenerator.StartTag tag)
    {
        // This is a pre-increment, so the first tag numbered in a segment gets 1; endTag uses the
        // value as the placeable id.
        tag.externalMatchingCount = ++xCounter;
        tagStack.push(tag);
        tagContent.push(new XliffPlaceableContentBuilder());
        inTag = true;
    }

    private void endTag()
    {
        TagGenerator.StartTag tag = tagStack.pop();
        PlaceableClosingType pos;
        // Tag type codes: 0 bpt, 1 ept, 3 it, 4 ph, 5 x, 6 bx, 7 ex
        if (tag.tmxTagType == 4 || tag.tmxTagType == 5)
        {
            pos = PlaceableClosingType.STANDALONE;
        }
        else if (tag.tmxTagType == 3)
        {
            // An isolated tag whose partner count is zero or less is downgraded to ph and treated
            // as standalone. Otherwise position 0 marks its opening half and any other position
            // its closing half.
            if (tag.internalMatchingCount <= 0)
            {
                tag.tmxTagType = 4;
                pos = PlaceableClosingType.STANDALONE;
            }
            else
            {
                pos = (tag.position == 0 ? PlaceableClosingType.OPEN : PlaceableClosingType.CLOSE);
            }
        }
        else if (tag.tmxTagType == 0 || tag.tmxTagType == 6)
        {
            pos = PlaceableClosingType.OPEN;
        }
        else if (tag.tmxTagType == 1 || tag.tmxTagType == 7)
        {
            pos = PlaceableClosingType.CLOSE;
        }
        else
        {
            // Codes 2 and 8, or any other code not listed above, stop processing with a
            // RuntimeException.
            throw new RuntimeException("Unhandled tag type " + tag.tmxTagType);
        }

        PlaceableTagName tagName = mapXliffTag(tag.tmxTagType);

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(" " + tagName.tagName() + " " + pos.name() + " " + tag.internalMatchingCount);
        }

        // The content builder that startTag pushed is popped here, so start and end tags must
        // balance. The placeable id is externalMatchingCount as a string.
        TypedPlaceable placeable = new TypedPlaceable(pos, tagContent.pop().getPlaceableContent(),
                        mapXliffTagType(tagName, tag.type), String.valueOf(tag.externalMatchingCount));
        placeable.setEquivText(tag.equivText);
        // An empty display text is stored as null.
        placeable.setDisplayText(StringUtils.defaultIfEmpty(tag.displayText, null));

        // A ph placeable gets no reference id, and an it placeable is added as isolated with
        // internalMatchingCount as its reference. All other codes, x included, are paired through
        // the same reference.
        if (tag.tmxTagType == 4)
        {
            segmentBuilderStack.peek().addPlaceable(placeable);
        }
        else if (tag.tmxTagType == 3)
        {
            placeable.setReferenceId(String.valueOf(tag.internalMatchingCount));
            segmentBuilderStack.peek().addIsolatedPlaceable(placeable);
        }
        else
        {
            placeable.setReferenceId(String.valueOf(tag.internalMatchingCount));
            segmentBuilderStack.peek().addPlaceable(placeable);
        }

        // Text after the tag goes to the segment builder again.
        inTag = false;
    }

    private void startSub(SubGenerator.StartSubTag sub)
    {
        subStack.push(sub);
        // The sub's text gets its own segment builder, and setting inTag to false routes text to
        // it instead of to the enclosing tag.
        segmentBuilderStack.push(new XliffTranslatableContentBuilder(
                        TranslatableContentBuilder.TranslatableContentType.SEGMENT));
        inTag = false;
    }

    private void endSub(boolean fromMainParagraph)
    {
        SubGenerator.StartSubTag sub = subStack.pop();
        TranslatableContentBuilder segmentBuilder = segmentBuilderStack.pop();
        // Sub elements are always recorded with the html datatype and the normalized type of the
        // sub tag.
        String datatype = "html";
        String type = DefaultPlaceableTypes.normalizeType(sub.getType());
        // In the main pass the builder popped above is discarded, and the sub is referenced by its
        // position and by the paragraph id saved in the first pass. This needs an open tag: if
        // tagContent is empty, peek throws EmptyStackException. If there are more subs here than
        // first-pass records, subs.get fails.
        if (fromMainParagraph)
        {
            tagContent.peek().addSubElement(String.valueOf(subCounter), datatype, type,
                            subs.get(subCounter).subParaId);
            ++subCounter;
        }
        else
        {
            subs.add(new SubInfo(sub, segmentBuilder));
        }
        // Text that follows a sub belongs to the content of the enclosing tag.
        inTag = true;
    }

    private void writeSubParagraphs()
    {
        for (SubInfo sub : subs)
        {
            // Create a segment.
            XliffParagraph subParagraph = builder.addParagraph(sub.subBuilder.getTranslatableContent());

            setParagraphTypes(subParagraph, sub.subPseudoTag.getDatatype(), sub.subPseudoTag.getExtype(),
                            sub.subPseudoTag.getType());

            // The id is saved so the second pass of writeSegmentContent can reference this
            // paragraph.
            sub.subParaId = subParagraph.getId();

            if (MapUtils.isNotEmpty(sub.subPseudoTag.getCustomAttributes()))
            {
                subParagraph.addUserAttributes(sub.subPseudoTag.getCustomAttributes());
            }
        }
    }

    private void setParagraphTypes(XliffParagraph paragraph, String datatype, String extype, String type)
    {
        if (StringUtils.isNotEmpty(datatype))
        {
            paragraph.setDatatype(datatype);
        }
        if (StringUtils.isNotEmpty(extype))
        {
            paragraph.setExtype(extype);
        }
        // Empty values are skipped. The type text is never stored; any other type goes into
        // extradata in normalized form.
        if (StringUtils.isNotEmpty(type) && !type.equals("text"))
        {
            paragraph.setExtradata(DefaultPlaceableTypes.normalizeType(type));
        }
    }

    private static final PlaceableTagName mapXliffTag(int tag)
    {
        switch (tag)
        {
            case 0:
                return PlaceableTagName.BPT;
            case 1:
                return PlaceableTagName.EPT;
            case 3:
                return PlaceableTagName.IT;
            case 4:
                return PlaceableTagName.PH;
            case 5:
                return PlaceableTagName.X;
            case 6:
                return PlaceableTagName.BX;
            case 7:
                return PlaceableTagName.EX;
            // Code 8 shares the X name with code 5, and any code not listed, such as 2, throws.
            case 8:
                return PlaceableTagName.X;
        }
        throw new RuntimeException("unknown tag code " + tag);
    }

    private static final PlaceableTypeHolder mapXliffTagType(PlaceableTagName tagName, String type)
    {
        // The type is XML-encoded before normalization, so characters such as & or < arrive as
        // entities.
        type = XmlUtils.encodeXmlEntities(type);
        return PlaceableTypeHolder.createInstance(DefaultPlaceableTypes.normalizeTypeForTagType(tagName, type));
    }

    /**
     * This overload sets the same field as setXliffListener, while the ProcessStatusListener
     * overload below sets the progress listener instead.
     */
    public void setListener(XliffNotificationListener listener)
    {
        this.xliffListener = listener;
    }

    private void addSkeleton(String text)
    {
        skeleton.append(text);
    }

    public Configuration getConfiguration()
    {
        return config;
    }

    public void setConfig(Configuration config)
    {
        this.config = config;
    }

    public void setSourceLocale(Locale sourceLocale)
    {
        this.sourceLocale = sourceLocale;
    }

    public void setParagraphsPerPage(int paragraphsPerPage)
    {
        this.paragraphsPerPage = paragraphsPerPage;
    }

    public void setSkeleton(StringBuffer skeleton)
    {
        this.skeleton = skeleton;
    }

    public void setBuilder(DefaultXliffBuilder builder)
    {
        this.builder = builder;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public void setListener(ProcessStatusListener listener)
    {
        this.listener = listener;
    }

    public void setWarningListener(ProcessStatusListener warningListener)
    {
        this.warningListener = warningListener;
    }

    public void setXliffListener(XliffNotificationListener xliffListener)
    {
        this.xliffListener = xliffListener;
    }
}
