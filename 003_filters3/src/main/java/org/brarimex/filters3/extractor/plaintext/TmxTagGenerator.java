package org.brarimex.filters3.extractor.plaintext;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.pseudodom.TagGenerator;

/**
 * <code>TmxTagGenerator</code>
 * 
 */
public class TmxTagGenerator extends TagGenerator {

    public static final int LEADING = 0;

    public static final int EMBEDDED = 1;

    /**
     * Note that TRAILING is 3, not 2; callers compare against these constants only.
     */
    public static final int TRAILING = 3;

    private ExtractionRules m_rules;

    public TmxTagGenerator(ExtractionRules p_rules) {
        m_rules = p_rules;
    }

    public void applyRules(ArrayList<Token> tokens) {
        // assign position to all the tokens so later on, the come back out
        // correctly
        // initial whitespace is seen as leading - end user can change this on
        // erasable later.
        boolean bInLeading = true;
        for (Token tok : tokens) {
            // type 8 is a word
            if (tok.type != 8 && bInLeading) {
                tok.m_pos = LEADING;
            } else if (StringUtils.isBlank(tok.content) && bInLeading) {
                tok.m_pos = LEADING;
            } else {
                tok.m_pos = EMBEDDED;
                bInLeading = false;
            }
        }

        // now backwards to catch all the trailing white space
        for (int i = tokens.size(); i > 0; --i) {
            Token tok = tokens.get(i - 1);
            if (tok.type == 8) {
                break;
            }
            tok.m_pos = TRAILING;
        }
    }

    public boolean makeTmxTags(char p_char, int p_pos) {
        ExtractionRule rule = m_rules.getRule(p_char);
        if (rule == null) {
            return false;
        }

        setTagType(4);
        setInlineType(rule.inlineType);

        // a whitespace char gets a space as its equivalent text
        if (Character.isWhitespace(p_char)) {
            // Whitespace characters get a space as their equivalent text.
            setEquivText(" "); //$NON-NLS-1$
        }

        // let's apply rules according to positions and config
        if (p_pos == LEADING) {
            if (!rule.onLead) {
                return false;
            }
            setErasable(rule.onLeadErasable);
        } else if (p_pos == EMBEDDED) {
            if (!rule.onMid) {
                return false;
            }
            setErasable(rule.onMidErasable);
        } else if (p_pos == TRAILING) {
            if (!rule.onTrail) {
                return false;
            }
            setErasable(rule.onTrailErasable);
        }

        return true;
    }
}
