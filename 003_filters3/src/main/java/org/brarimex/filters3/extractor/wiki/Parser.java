/*
 * Reads logical lines through a LineNumberReader, joining physical lines that end in a backslash
 * and ending every result with CRLF.
 */
package org.brarimex.filters3.extractor.wiki;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;

public class Parser {
    private LineNumberReader m_reader;

    //------------------------------------------------------------------
    // Public methods.
    //------------------------------------------------------------------

    /**
     *
     * @param p_inputReader Reader
     */

    public Parser(Reader p_inputReader) {
        m_reader = new LineNumberReader(p_inputReader);
    }

    /**
     * Get the next line with all continuation lines included.
     * Continuation lines end with the '\', before the EOL.
     */
    public String getNextLine()
    {
        try {
            String line = m_reader.readLine();
            if (line == null)
                return line;
            StringBuffer result = new StringBuffer(line);
            while (line.endsWith("\\")) {
                // Lose the '\'.
                result.deleteCharAt(result.length() - 1);
                line = m_reader.readLine();
                if (line == null)
                    break;
                result.append("\r\n");
                result.append(line);
            }
            result.append("\r\n");
            return (result.toString());
        }
        catch (IOException ex) {
            return (null);
        }
    }

}
