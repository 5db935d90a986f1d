/*
 * Declares the callbacks a parser makes for each piece of a page. The ExtractionHandler here
 * passes HTML pieces to the html extractor's handling and sends Java blocks, JSP/ASP comments and
 * ColdFusion pieces to the skeleton.
 */
package org.brarimex.filters3.extractor.htmlplus;

/**
 * Callback interface the parser reports to, with one method for each kind of HTML, JSP/ASP and
 * ColdFusion construct.
 */
public interface HtmlHandler
{
    void handleStart();

    void handleFinish();

    void handleComment(HtmlObjects.Comment c);

    void handleCfComment(HtmlObjects.CfComment c);

    void handleXspComment(HtmlObjects.XspComment c);

    void handleDeclaration(HtmlObjects.Declaration t);

    void handlePI(HtmlObjects.PI t);

    void handleStartTag(HtmlObjects.Tag t);

    void handleEndTag(HtmlObjects.EndTag t);

    void handleCFStartTag(HtmlObjects.CFTag t);

    /**
     * Takes a plain EndTag, as HtmlObjects has no ColdFusion end tag type.
     */
    void handleCFEndTag(HtmlObjects.EndTag t);

    void handleCFQuery(HtmlObjects.CFQuery t);

    void handleCFScript(HtmlObjects.CFScript t);

    void handleJava(HtmlObjects.Java t);

    /**
     * Unlike the other code callbacks, ExtractionHandler keeps this block in the current text.
     */
    void handleXsp(HtmlObjects.Xsp t);

    void handleNewline(HtmlObjects.Newline n);

    void handleScript(HtmlObjects.Script t);

    void handleStyle(HtmlObjects.Style t);

    void handleText(HtmlObjects.Text t);
}
