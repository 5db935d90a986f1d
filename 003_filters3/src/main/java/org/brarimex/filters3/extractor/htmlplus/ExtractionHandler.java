package org.brarimex.filters3.extractor.htmlplus;

import org.brarimex.filters3.common.ExtractorInput;
import org.brarimex.filters3.pseudodom.PseudoDom;

/**
 * Extracts the HTML as the html extractor does. Java blocks and ColdFusion tags, queries, scripts
 * and comments are code: each ends the current text and goes to the skeleton. JSP/ASP blocks go to
 * the skeleton too, but inside text they stay as placeholders.
 */
class ExtractionHandler extends org.brarimex.filters3.extractor.html.ExtractionHandler implements HtmlHandler
{
    ExtractionHandler(ExtractorInput input, PseudoDom output, Extractor extractor, ExtractionRules rules, int xspLanguage)
    {
        super(input, output, extractor, rules);
    }

    /**
     * The HTML kinds down to handleText go straight to the html handler, so they are extracted as
     * the html extractor does.
     */
    public void handleComment(HtmlObjects.Comment c)
    {
        super.handleComment(c);
    }

    public void handleDeclaration(HtmlObjects.Declaration t)
    {
        super.handleDeclaration(t);
    }

    public void handlePI(HtmlObjects.PI t)
    {
        super.handlePI(t);
    }

    public void handleStartTag(HtmlObjects.Tag t)
    {
        super.handleStartTag(t);
    }

    public void handleEndTag(HtmlObjects.EndTag t)
    {
        super.handleEndTag(t);
    }

    /**
     * ColdFusion end tags, unlike their start tags, go to the html handler.
     */
    public void handleCFEndTag(HtmlObjects.EndTag t)
    {
        super.handleCFEndTag(t);
    }

    public void handleNewline(HtmlObjects.Newline n)
    {
        super.handleNewline(n);
    }

    public void handleScript(HtmlObjects.Script t)
    {
        super.handleScript(t);
    }

    public void handleStyle(HtmlObjects.Style t)
    {
        super.handleStyle(t);
    }

    public void handleText(HtmlObjects.Text t)
    {
        super.handleText(t);
    }

    /**
     * The comment goes to skeleton whole, and its text is never offered for translation.
     */
    public void handleCfComment(HtmlObjects.CfComment c)
    {
        toSkeleton(c);
    }

    public void handleXspComment(HtmlObjects.XspComment c)
    {
        toSkeleton(c);
    }

    /**
     * The whole start tag goes to skeleton, attributes included, so none of its attribute values
     * are translated.
     */
    public void handleCFStartTag(HtmlObjects.CFTag t)
    {
        toSkeleton(t);
    }

    public void handleCFQuery(HtmlObjects.CFQuery t)
    {
        toSkeleton(t);
    }

    public void handleCFScript(HtmlObjects.CFScript t)
    {
        toSkeleton(t);
    }

    public void handleJava(HtmlObjects.Java t)
    {
        toSkeleton(t);
    }

    /** A JSP/ASP block inside text, such as "&lt;%= name %&gt;", stays there as a placeholder. */
    public void handleXsp(HtmlObjects.Xsp t)
    {
        // The block is added to the text rather than to skeleton, so it does not break the
        // paragraph around it.
        addToText(t);
    }
}
