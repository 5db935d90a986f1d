package org.brarimex.filters3.extractor.plaintext;

import java.util.ArrayList;

import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.ExtractorInput;
import org.brarimex.filters3.pseudodom.PseudoDom;

/**
 * <code>ExtractionHandler</code>
 */
public class ExtractionHandler {
    private PseudoDom m_output;

    private ExtractionRules m_rules;

    public ExtractionHandler(ExtractorInput p_input, PseudoDom p_output,
            Extractor p_ext, ExtractionRules p_rules)
            throws ExtractorException {
        m_output = p_output;
        m_rules = p_rules;
    }

    public void extract(Parser parser) throws ExtractorException {
        // helps us strip leading whitespace
        boolean bLeadingSequence = true;
        boolean bPrevWasCR = false;
        ArrayList<Token> tokens = new ArrayList<Token>();

        // loop, processing each token (type 9 marks the end of the document)
        Token token = parser.getNextToken();
        // Each pass either consumes the current token or replaces it with an already-read one, so
        // no token is skipped.
        while (token.type != 9) {
            // type 8 is a word, type 2 a line break
            if (token.type == 8) {
                bLeadingSequence = false; // any word ends the leading string
            } else if (token.type == 2) {
                bLeadingSequence = false; // a blank line ends the leading
                                          // string

                // consecutive line breaks are broken out as skeleton
                if (m_rules.isBreakOnSingleCR()) {
                    addTokensToOutput(tokens);
                    m_output.addSkeleton(token.content);
                    token = parser.getNextToken();
                    continue; // DONE
                } else if (bPrevWasCR) {
                    addTokensToOutput(tokens);
                    m_output.addSkeleton(token.content);
                    m_output.addSkeleton(token.content);
                    token = parser.getNextToken();
                    while (token.type == 2) {
                        m_output.addSkeleton(token.content);
                        token = parser.getNextToken();
                    }
                    continue; // DONE
                } else {
                    // remember this line break for the next token
                    bPrevWasCR = true;

                    // peek ahead, if char after this in same line, this is a
                    // one-off CR
                    Token next = parser.getNextToken();
                    // A lone break with text after it stays inside the segment, either as itself
                    // or as a space; a break before another break is dropped here and left to the
                    // next pass, and a break before the end goes to the skeleton.
                    if (next.type != 2 && m_rules.isKeepEmbeddedCR()
                            && next.type != 9) {
                        // just add it to the currently gathered tokens
                        tokens.add(token);
                    } else if (next.type != 2
                            && !m_rules.isKeepEmbeddedCR()
                            && next.type != 9) {
                        // replace the LF with a space
                        tokens.add(new Token(8, " ")); //$NON-NLS-1$
                    } else if (next.type == 9) {
                        addTokensToOutput(tokens);
                        m_output.addSkeleton(token.content);
                    }
                    token = next; // continue next loop with this token
                    continue;
                }
            }

            // reset the prev flag - only use consecutive
            bPrevWasCR = false;

            // collect the token for processing
            tokens.add(token);
            token = parser.getNextToken();
        }

        // put out the last block of tokens
        addTokensToOutput(tokens);
    }

    private void addTokensToOutput(ArrayList<Token> tokens) {
        // Positions must be assigned before tags are made, since makeTmxTags decides by leading,
        // embedded or trailing position.
        TmxTagGenerator tagGenerator = new TmxTagGenerator(m_rules);
        tagGenerator.applyRules(tokens);

        for (Token token : tokens) {
            if (token.type == 8) {
                m_output.addTranslatable(token.content);
            } else {
                // might be replaced by a tmx tag
                if (tagGenerator.makeTmxTags(token.content.charAt(0),
                        token.m_pos)) {
                    m_output.addTranslatable(tagGenerator.getStart());
                    m_output.addTranslatable(token.content);
                    m_output.addTranslatable(tagGenerator.getEnd());
                } else {
                    m_output.addTranslatable(token.content);
                }
            }
        }

        // The list is reused by the caller, so it is emptied after each flush.
        tokens.clear();
    }
}
