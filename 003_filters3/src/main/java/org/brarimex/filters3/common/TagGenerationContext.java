package org.brarimex.filters3.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.brarimex.filters3.pseudodom.SubGenerator;
import org.brarimex.filters3.pseudodom.TagGenerator;

/**
 * Hands out matching ids for inline tags. External ids are unique per tag, internal ids pair a
 * start tag with its end tag through a stack kept for each tag name, so nested tags of the same
 * name close in reverse order.
 */
public class TagGenerationContext {

    private int nextInternalID;
    private int nextExternalID;
    private int nextSubId;

    private HashMap<String, Stack<Integer>> lastInternalID;
    private HashMap<String, Stack<Integer>> lastExternalID;

    public TagGenerationContext() {
        nextInternalID = 0;
        nextExternalID = 0;
        nextSubId = 0;

        lastInternalID = new HashMap<String, Stack<Integer>>();
        lastExternalID = new HashMap<String, Stack<Integer>>();
    }

    /**
     * Copies only the three counters, so ids keep rising after the parent's. The open-tag stacks
     * start empty, so an end tag cannot match a start tag opened in the parent. A null context
     * gives the same state as the no-argument constructor.
     */
    public TagGenerationContext(TagGenerationContext context) {

        nextInternalID = 0;
        nextExternalID = 0;
        nextSubId = 0;

        lastInternalID = new HashMap<String, Stack<Integer>>();
        lastExternalID = new HashMap<String, Stack<Integer>>();

        if (context != null) {
            this.nextInternalID = context.nextInternalID;
            this.nextExternalID = context.nextExternalID;
            this.nextSubId = context.nextSubId;
        }
    }

    /**
     * Leaves the external counter and the stacks alone, so external ids stay unique across the
     * reset and tags still open can be closed.
     */
    public void resetInternalCounter() {
        nextInternalID = 0;
        nextSubId = 0;
    }

    public void reset() {
        resetInternalCounter();

        nextExternalID = 0;
        lastInternalID.clear();
        lastExternalID.clear();
    }

    public TagGenerator getStartTag(String tagName, boolean isIsolated,
            boolean hasAttributes) {
        return getPairedTmxTag(tagName, true, isIsolated, hasAttributes);
    }

    public TagGenerator getEndTag(String tagName, boolean isIsolated) {
        return getPairedTmxTag(tagName, false, isIsolated, false);
    }
    
    public TagGenerator getPlaceholderTag(String type) {
        return getPlaceholderTmxTag(type);
    }

    /**
     * Filters can override this to make tagnames "case insensitive" for
     * instance by using toUpperCase() or toLowerCase(). The default
     * implementation returns true.
     */
    protected boolean isTagNamesCaseSensitive() {
        return true;
    }

    /**
     * Creates the x-&lt;tag name&gt; for internal types of unknown tags. Can be
     * overridden by a filter to return other internal type names.
     */
    protected String getTypeFromTagname(String tagName, boolean hasAttributes) {
        return "x-" + tagName;
    }

    protected Boolean getEraseableFromTagname(String tagName, boolean hasAttributes) {
        return null;
    }

    protected String getEquivTextFromTagname(String tagName) {
        return null;
    }

    /**
     * Creates a TagGenerator for a paired tag, applying the inline type,
     * erasable flag and equiv text derived from the tag name.
     */
    private TagGenerator getPairedTmxTag(String tagName, boolean isStart,
            boolean isIsolated, boolean hasAttributes) {

        // Keys the stacks and the type lookups by the lowered name, so "B" and "b" share one stack
        // when names are case-insensitive.
        if (!this.isTagNamesCaseSensitive())
            tagName = tagName.toLowerCase(Locale.ROOT);

        // Determine the inline type
        String tagType = getTypeFromTagname(tagName, hasAttributes);

        // Null is passed through to the tag unchanged; the default has no opinion on erasability.
        Boolean isErasable = getEraseableFromTagname(tagName, hasAttributes);

        String equivText = getEquivTextFromTagname(tagName);

        // Create the TagGenerator object
        TagGenerator tmxTag = getPairedTag(isStart, isIsolated, tagName,
                tagType);
        tmxTag.setErasable(isErasable);
        tmxTag.setEquivText(equivText);

        return tmxTag;
    }
    
    private TagGenerator getPlaceholderTmxTag(String type) {
        TagGenerator tmxTag = new TagGenerator();
        
        // placeholder tag type
        tmxTag.setTagType(4);
        // Shares the external counter with paired tags, so a placeholder and a paired tag never
        // get the same external id.
        tmxTag.setExternalMatching(++nextExternalID);
        tmxTag.setInlineType(type);
        return tmxTag;
    }

    /**
     * Creates the TagGenerator for a opening or closing tag.
     */
    private TagGenerator getPairedTag(boolean isStart, boolean isIsolated,
            String tagName, String tagType) {

        TagGenerator tmxTag = new TagGenerator();
        // Incremented before any push, so pushExternalId below records this tag's own external id.
        tmxTag.setExternalMatching(++nextExternalID);
        
        // tag types: 0 = start, 1 = end, 3 = isolated; positions: 0 = begin, 1 = end
        if (isStart) {
            if (isIsolated) {
                // Only isolated starts record their external id, so peekExternalId finds only
                // isolated tags that are still open.
                pushExternalId(tagName);
                int id = pushInternalId(tagName);
                // Isolated tags carry a negative internal id. An isolated end with no open start
                // gets -1 from the pop, which stays -1.
                tmxTag.setInternalMatching(-Math.abs(id));
                tmxTag.setPosition(0);
                tmxTag.setTagType(3);
            } else {
                int id = pushInternalId(tagName);
                tmxTag.setInternalMatching(id);
                tmxTag.setTagType(0);
            }
        } else {
            if (isIsolated) {
                popExternalId(tagName);
                // The popped external id is not used; the pop only keeps the stack in step with
                // its pushes.
                int id = popInternalId(tagName);
                tmxTag.setInternalMatching(-Math.abs(id));
                tmxTag.setPosition(1);
                tmxTag.setTagType(3);
            } else {
                // An end tag with no open start of that name gets -1 and pops nothing.
                int id = popInternalId(tagName);
                tmxTag.setInternalMatching(id);
                tmxTag.setTagType(1);
            }
        }
        tmxTag.setInlineType(tagType);

        return tmxTag;
    }

    /**
     * Creates an internalId for the tag and adds it to the Stack
     */
    private int pushInternalId(String tagName) {

        Stack<Integer> stack;
        // Ids start at 1, since the counter begins at 0 and is incremented before use. That leaves
        // -1 free as the no-match value.
        this.nextInternalID++;

        stack = this.lastInternalID.get(tagName);
        if (stack == null) {
            stack = new Stack<Integer>();
            this.lastInternalID.put(tagName, stack);
        }
        stack.push(Integer.valueOf(this.nextInternalID));

        return nextInternalID;
    }

    /**
     * Returns the matching id for the current tag and removes it from the Stack
     */
    private int popInternalId(String tagName) {

        Stack<Integer> stack;
        stack = this.lastInternalID.get(tagName);
        if (stack != null && !stack.empty())
            return stack.pop().intValue();
        else
            return -1;
    }

    /**
     * Pushes the current externalId for the tag onto its Stack
     */
    private int pushExternalId(String tagName) {

        Stack<Integer> stack;
        stack = this.lastExternalID.get(tagName);

        if (stack == null) {
            stack = new Stack<Integer>();
            this.lastExternalID.put(tagName, stack);
        }
        stack.push(Integer.valueOf(this.nextExternalID));

        return this.nextExternalID;
    }

    /**
     * Returns the matching id for the current tag and removes it from the Stack
     */
    private int popExternalId(String tagName) {

        Stack<Integer> stack;
        stack = this.lastExternalID.get(tagName);
        if (stack != null && !stack.empty())
            return stack.pop().intValue();
        else
            return -1;
    }

    /**
     * Returns the external id of the innermost isolated start of this name that is still open, or
     * -1. The name is normalised the same way as in getPairedTmxTag.
     */
    public int peekExternalId(String tagName) {

        if (!this.isTagNamesCaseSensitive())
            tagName = tagName.toLowerCase(Locale.ROOT);

        Stack<Integer> stack;
        stack = this.lastExternalID.get(tagName);
        if (stack != null && !stack.empty())
            return stack.peek().intValue();
        else
            return -1;
    }

    public SubGenerator getSubTag(String datatype, String extype, String type,
            boolean isTranslatable, Map<String, String> customSubAttrs) {

        // Sub ids start at 1 and go back to 0 only when resetInternalCounter or reset is called.
        SubGenerator subInfo = new SubGenerator(datatype, extype,
                type, ++nextSubId, isTranslatable, customSubAttrs);

        return subInfo;
    }

}
