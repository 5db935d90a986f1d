package org.brarimex.filters3.extractor.htmllexer;

import org.brarimex.filters3.extractor.htmllexer.htmllexer.Remark;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Tag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Text;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.DoctypeTag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.JspTag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.ProcessingInstructionTag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.ScriptTag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.StyleTag;

/**
 * Callback interface the lexer {@link Parser} reports to, one method for each kind of node, in
 * page order between handleStart and handleFinish.
 */
public interface HtmlHandler
{
    /**
     * Called once, before any node, also for an empty page.
     */
    void handleStart();

    void handleFinish();

    void handleComment(Remark c);

    void handleDeclaration(DoctypeTag d);

    void handlePI(ProcessingInstructionTag t);

    void handleStartTag(Tag t);

    void handleEndTag(Tag t);

    void handleXsp(JspTag s);

    /**
     * Gets start tag, code and end tag together; those tags never reach handleStartTag or
     * handleEndTag.
     */
    void handleScript(ScriptTag s);

    void handleStyle(StyleTag s);

    /**
     * Markup that the page leaves unclosed arrives inside the text.
     */
    void handleText(Text t);
}
