package org.brarimex.filters3.extractor.plaintext;

/**
 * <code>ExtractionRule</code>
 */
public class ExtractionRule {
    public char targetChar; // character to transform

    public String inlineType; // inline type to use

    /**
     * All position flags default to true; the two-argument constructor sets them to true as well.
     */
    public boolean onLead = true; // should apply to leading blanks

    public boolean onLeadErasable = true; // are leading blanks erasable

    public boolean onMid = true; // should apply to embedded blanks

    public boolean onMidErasable = true; // are embedded blanks erasable

    public boolean onTrail = true; // should apply to trailing blanks

    public boolean onTrailErasable = true; // are trailing blanks erasable

    public ExtractionRule() {
    }

    public ExtractionRule(char p_char, String p_inlineType) {
        targetChar = p_char;
        inlineType = p_inlineType;
        onLead = true;
        onLeadErasable = true;
        onMid = true;
        onMidErasable = true;
        onTrail = true;
        onTrailErasable = true;
    }

    public ExtractionRule(char p_char, String p_inlineType, boolean p_onLead,
            boolean p_onLeadErasable, boolean p_onMid,
            boolean p_onMidErasable, boolean p_onTrail,
            boolean p_onTrailErasable) {
        targetChar = p_char;
        inlineType = p_inlineType;
        onLead = p_onLead;
        onLeadErasable = p_onLeadErasable;
        onMid = p_onMid;
        onMidErasable = p_onMidErasable;
        onTrail = p_onTrail;
        onTrailErasable = p_onTrailErasable;
    }
}
