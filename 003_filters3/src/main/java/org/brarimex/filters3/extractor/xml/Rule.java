/*
 * Mutable bundle of extraction settings for one XML node: whether it translates, its data type,
 * node type, inline and erasable flags, equivalent and display text, and newline and space
 * strategies. Defaults are translate true, inline false, erasable false, null texts and "none"
 * strategies. merge combines two rules into a clone in which the other rule overrides only where
 * it carries a non-default value.
 */
package org.brarimex.filters3.extractor.xml;

@Deprecated
public class Rule
    implements Cloneable
{
    /**
     * Newline strategy values; merge treats "none" as "not set".
     */
    public static final String NEWLINE_STRATEGY_NONE = "none";
    public static final String NEWLINE_STRATEGY_TAG = "tag";
    public static final String NEWLINE_STRATEGY_BREAK = "break";
    public static final String NEWLINE_STRATEGY_BREAK_DONTSEGMENT = "break-dont-segment";
    /**
     * Space strategy values; as with newlines, "none" never overrides another rule in merge.
     */
    public static final String SPACE_STRATEGY_NONE = "none";
    public static final String SPACE_STRATEGY_PRESERVE = "preserve";

    private boolean translate = true;
    private String extractas = null;
    private String type = null;
    private boolean inline = false;
    private boolean erasable = false;
    private String equivText = null;
    private String displayText = null;
    private String newlineStrategy = NEWLINE_STRATEGY_NONE;
    private String spaceStrategy = SPACE_STRATEGY_NONE;

    public void setTranslate(boolean translate) {
        this.translate = translate;
    }

    public void setExtractAs(String datatype) {
        this.extractas = datatype;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setInline(boolean flag) {
        this.inline = flag;
    }

    public void setErasable(boolean erasable) {
        this.erasable = erasable;
    }

    public void setEquivText(String text) {
        equivText = text;
    }

    public void setDisplayText(String text) {
        this.displayText = text;
    }

    public void setNewlineStrategy(String text) {
        this.newlineStrategy = text;
    }

    public void setSpaceStrategy(String text) {
        this.spaceStrategy = text;
    }

    public boolean translates() {
        return (translate);
    }

    public String getExtractAs() {
        return (extractas);
    }

    public String getType() {
        return (type);
    }

    public boolean isInline() {
        return (inline);
    }

    public boolean isErasable() {
        return (erasable);
    }

    public String getEquivText() {
        return (equivText);
    }

    public String getDisplayText() {
        return (displayText);
    }

    public String getNewlineStrategy() {
        return newlineStrategy;
    }

    public String getSpaceStrategy() {
        return spaceStrategy;
    }


    /**
     * Produces a debug summary; the newline and space strategies are not included.
     */
    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        result.append((translate ? "POS " : "NEG "));
        result.append(" type=").append(type);
        result.append(" datatype=").append(extractas);
        result.append(" inline=").append(inline);
        result.append(" erasable=").append(erasable);
        if (equivText != null)
            result.append(" equiv=`").append(equivText).append("'");
        if (displayText != null)
            result.append(" display=`").append(displayText).append("'");
        return (result.toString());
    }


    /**
     *  Merge the contents of the specified Rule with this one.
     */
    public Rule merge(Rule that)
    {
        Rule result = null;
        try {
            result = (Rule)clone();
        }
        catch (CloneNotSupportedException ex) {
            // Rule implements Cloneable, so this branch is not expected to run; wrapping the
            // checked exception keeps merge free of a throws clause.
            throw new RuntimeException(ex);
        }
        if (that.translate && !this.translate)
            result.translate = true;
        if (that.extractas != null)
            result.extractas = that.extractas;
        if (that.type != null)
            result.type = that.type;
        if (that.inline)
            result.inline = that.inline;
        if (that.erasable)
            result.erasable = that.erasable;
        if (that.equivText != null)
            result.equivText = that.equivText;
        if (that.displayText != null)
            result.displayText = that.displayText;
        if (that.newlineStrategy != null && !NEWLINE_STRATEGY_NONE.equals(that.newlineStrategy))
            result.newlineStrategy = that.newlineStrategy;
        if (that.spaceStrategy != null && !SPACE_STRATEGY_NONE.equals(that.spaceStrategy))
            result.spaceStrategy = that.spaceStrategy;
        return (result);
    }
}
