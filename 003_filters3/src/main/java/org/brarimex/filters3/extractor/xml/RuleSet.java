/*
 * Maps XML nodes to their Rule, in insertion order, and carries set-wide settings: empty-tag
 * names, a property id, a preview strategy, and inline and external patterns. The per-node lookups
 * return the rule's value when a rule is mapped. Without a rule they return false for flags and
 * null for strings, so unmapped nodes are not extracted, not inline and not erasable.
 */
package org.brarimex.filters3.extractor.xml;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Node;

@Deprecated
public class RuleSet
{
    /**
     * A zero-length array given to setEmptyTags means that usesEmptyTag answers true for every
     * tag.
     */
    static String[] ALL_TAGS_EMPTY = new String[0];

    /**
     * LinkedHashMap keeps rules in the order they were put, which is the order getRuleMap
     * iterates.
     */
    private HashMap<Node,Rule> ruleMap = new LinkedHashMap<Node,Rule>();
    private String[] emptyTags = null;
    private String propId = null;
    private String previewStrategy = null;
    private Pattern inlinePattern = null;
    private Pattern externalPattern = null;

    /**
     * Returns the live map itself, so changes made through it alter this set.
     */
    public Map<Node,Rule> getRuleMap()
    {
        return (ruleMap);
    }

    public Rule getRule(Node node)
    {
        return (ruleMap.get(node));
    }

    /**
     * Replaces any existing rule for the node and returns the previous one, or null if there was
     * none.
     */
    public Rule putRule(Node node, Rule rule)
    {
        return (ruleMap.put(node, rule));
    }

    /**
     * Three cases: with no array set, no tag uses the empty form; with an empty array, every tag
     * does; otherwise only names that exactly match an entry (case-sensitive) do.
     */
    public boolean usesEmptyTag(String tagname)
    {
        if (emptyTags == null) {
            return false;
        }else if(emptyTags.length == 0 ){
            return true;
        }else{
            return ArrayUtils.indexOf(emptyTags,tagname) != -1;
        }

    }

    public void setEmptyTags(String[] emptyTags)
    {
        this.emptyTags = emptyTags;
    }

    public String getPropId()
    {
        return (propId);
    }

    public void setPropId(String propId)
    {
        this.propId = propId;
    }

    public String getPreviewStrategy()
    {
        return (previewStrategy);
    }

    public void setPreviewStrategy(String value)
    {
        this.previewStrategy = value;
    }


    public boolean extracts(Node node)
    {
        Rule rule = ruleMap.get(node);
        if (rule != null)
            return (rule.translates());
        return (false);
    }

    public boolean isInline(Node node)
    {
        Rule rule = ruleMap.get(node);
        if (rule != null)
            return (rule.isInline());
        return (false);
    }

    public boolean isErasable(Node node)
    {
        Rule rule = ruleMap.get(node);
        if (rule != null)
            return (rule.isErasable());
        return (false);
    }

    public String getExtractAs(Node node)
    {
        Rule rule = ruleMap.get(node);
        if (rule != null)
            return (rule.getExtractAs());
        return (null);
    }

    public String getType(Node node)
    {
        Rule rule = ruleMap.get(node);
        if (rule != null)
            return (rule.getType());
        return (null);
    }

    public String getEquivText(Node node)
    {
        Rule rule = ruleMap.get(node);
        if (rule != null)
            return (rule.getEquivText());
        return (null);
    }

    public String getDisplayText(Node node)
    {
        Rule rule = ruleMap.get(node);
        if (rule != null)
            return (rule.getDisplayText());
        return (null);
    }

   
    /**
     * Returns null only for an unmapped node; a mapped rule with no strategy configured yields its
     * default "none", so callers can tell the two apart.
     */
    public String getNewlineStrategy(Node node)
    {
        Rule rule = ruleMap.get(node);
        if (rule != null)
            return (rule.getNewlineStrategy());
        return (null);
    }

    public String getSpaceStrategy(Node node)
    {
        Rule rule = ruleMap.get(node);
        if (rule != null)
            return (rule.getSpaceStrategy());
        return (null);
    }


    /**
     * Both patterns stay null until their setters are called.
     */
    public Pattern getInlinePattern()
    {
        return inlinePattern;
    }

    public void setInlinePattern(Pattern inlinePattern)
    {
        this.inlinePattern = inlinePattern;
    }

    public Pattern getExternalPattern()
    {
        return externalPattern;
    }

    public void setExternalPattern(Pattern externalPattern)
    {
        this.externalPattern = externalPattern;
    }

}
