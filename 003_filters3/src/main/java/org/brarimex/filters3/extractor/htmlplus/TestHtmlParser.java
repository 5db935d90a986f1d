/*
 * Parser that is also its own event handler and echoes each parsed construct back as text, either
 * to standard output or to a given Writer. main() reads standard input, registers the parser as
 * its own handler, and parses. Most handlers rebuild delimiters around the stored value, for
 * example <!-- and --> around comments. Script, style, Java, Xsp, text and newline events are
 * written as stored. The start and finish markers always go to standard output, even when a Writer
 * is set.
 */
package org.brarimex.filters3.extractor.htmlplus;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import org.brarimex.filters3.extractor.htmlplus.parser.ParseException;
import org.brarimex.filters3.extractor.htmlplus.parser.Parser;

class TestHtmlParser extends Parser
    implements HtmlHandler
{
    /**
     * null makes writeOut print to standard output; only the two-argument constructor sets a
     * Writer.
     */
    private Writer m_output = null;

    public TestHtmlParser(InputStream input)
    {
        super(input);
    }

    public TestHtmlParser(Reader input)
    {
        super(input);
    }

    public TestHtmlParser(Reader input, Writer output)
    {
        super(input);
        m_output = output;
    }

    public static void main(String[] args)
         throws ParseException
    {
        TestHtmlParser parser = new TestHtmlParser(System.in);
        parser.setHandler(parser);
        parser.parse();
    }

    /**
     * A failed write prints the exception message to standard output and drops the text, so
     * parsing continues.
     */
    public void writeOut(String text)
    {
        if (m_output == null)
        {
            System.out.print(text);
        }
        else
        {
            try
            {
                m_output.write(text);
            }
            catch (IOException e)
            {
                System.out.println(e.getMessage());
            }
        }
    }

    public void handleCFEndTag(HtmlObjects.EndTag t)
    {
        writeOut("</" + t.tag + ">");
    }

    public void handleCFQuery(HtmlObjects.CFQuery t)
    {
        writeOut(t.text);
    }

    public void handleCFScript(HtmlObjects.CFScript t)
    {
        writeOut(t.text);
    }

    public void handleCFStartTag(HtmlObjects.CFTag t)
    {
        // Only the tag name goes between the angle brackets; nothing else from the tag is echoed.
        writeOut("<" + t.tag + ">");
    }

    public void handleCfComment(HtmlObjects.CfComment c)
    {
        writeOut("<!---" + c.comment + "--->");
    }

    public void handleComment(HtmlObjects.Comment c)
    {
        writeOut("<!--" + c.comment + "-->");
    }

    public void handleDeclaration(HtmlObjects.Declaration t)
    {
        writeOut("<!" + t.declaration + ">");
    }

    public void handleEndTag(HtmlObjects.EndTag t)
    {
        writeOut("</" + t.tag + ">");
    }

    /**
     * The Writer is flushed but never closed, and flush errors are ignored.
     */
    public void handleFinish()
    {
        System.out.print("finish:\n");
        if (m_output != null)
        {
            try
            {
                m_output.flush();
            }
            catch (Exception e)
            {
                // ignored
            }
        }
    }

    public void handleJava(HtmlObjects.Java t)
    {
        writeOut(t.text);
    }

    public void handleNewline(HtmlObjects.Newline n)
    {
        writeOut(n.text);
    }

    public void handlePI(HtmlObjects.PI t)
    {
        writeOut("<?" + t.instruction + "?>");
    }

    public void handleScript(HtmlObjects.Script t)
    {
        writeOut(t.text);
    }

    public void handleStart()
    {
        System.out.print("start:\n");
    }

    /**
     * Unlike the other tag handlers, this writes the tag value without adding angle brackets.
     */
    public void handleStartTag(HtmlObjects.Tag t)
    {
        writeOut(t.tag);
    }

    public void handleStyle(HtmlObjects.Style t)
    {
        writeOut(t.text);
    }

    public void handleText(HtmlObjects.Text t)
    {
        writeOut(t.text);
    }

    public void handleXsp(HtmlObjects.Xsp t)
    {
        writeOut(t.text);
    }

    public void handleXspComment(HtmlObjects.XspComment c)
    {
        writeOut("<%--" + c.comment + "--%>");
    }
}
