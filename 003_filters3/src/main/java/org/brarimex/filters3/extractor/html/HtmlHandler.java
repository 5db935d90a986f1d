/*
 * Callbacks through which a parser reports each parsed HtmlObjects item by kind, plus start and
 * finish notices; TestHtmlParser implements it and registers itself through setHandler.
 */
package org.brarimex.filters3.extractor.html;

public interface HtmlHandler
{
    void handleStart();

    void handleFinish();

    void handleComment(HtmlObjects.Comment t);

    void handleDeclaration(HtmlObjects.Declaration t);

    void handlePI(HtmlObjects.PI t);

    void handleStartTag(HtmlObjects.Tag t);

    void handleEndTag(HtmlObjects.EndTag t);

    void handleCFEndTag(HtmlObjects.EndTag t);

    void handleNewline(HtmlObjects.Newline t);

    void handleScript(HtmlObjects.Script t);

    void handleStyle(HtmlObjects.Style t);

    void handleText(HtmlObjects.Text t);
}
