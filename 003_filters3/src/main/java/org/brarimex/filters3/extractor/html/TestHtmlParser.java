/*
 * A Parser that is also its own HtmlHandler, echoing each reported item back as text. main reads
 * standard input, registers the instance as its handler, and parses. Echoed text goes to m_output
 * when one was given, otherwise to System.out. The start and finish markers always go to
 * System.out, and handleFinish flushes m_output.
 */
package org.brarimex.filters3.extractor.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import org.brarimex.filters3.extractor.html.parser.ParseException;
import org.brarimex.filters3.extractor.html.parser.Parser;

class TestHtmlParser extends Parser implements HtmlHandler
{

    /**
     * Stays null unless the two-argument constructor is used; null sends output to System.out.
     */
    private Writer m_output = null;


    public TestHtmlParser(InputStream stream)
    {
        super(stream);
    }

    public TestHtmlParser(Reader stream)
    {
        super(stream);
    }

    public TestHtmlParser(Reader stream, Writer output)
    {
        super(stream);
        m_output = output;
    }

    /**
     * Parses HTML from standard input and echoes what the parser reports.
     */
    public static void main(String[] args) throws ParseException
    {

        TestHtmlParser parser = new TestHtmlParser(System.in);
        // The handler must be set before parse(); here the parser handles its own events.
        parser.setHandler(parser);
        parser.parse();
    }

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
            catch (IOException ex)
            {
                // A write failure is printed and then swallowed, so later items are still written.
                System.out.println(ex.getMessage());
            }
        }
    }

    public void handleCFEndTag(HtmlObjects.EndTag t)
    {
        writeOut("</" + t.tag + ">");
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

    public void handleFinish()
    {
        // Printed to System.out even when m_output is set, so markers and echoed text can end up
        // in different places.
        System.out.print("finish:\n");
            try
            {
                // Flush errors are ignored so finishing never throws.
                if (m_output != null) m_output.flush();
            }
            catch (Exception e)
            {
            }
    }

    public void handleNewline(HtmlObjects.Newline n)
    {
        // TODO: within PRE, preserve newline formatting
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

    public void handleStartTag(HtmlObjects.Tag t)
    {
        // Written without adding brackets, unlike end tags, which are wrapped in "</" and ">".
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
}
