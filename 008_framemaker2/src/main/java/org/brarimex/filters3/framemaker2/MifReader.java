/*
 * Turns a MIF byte stream into callbacks on a ContentHandler. Each "<Tag args" opens an element
 * and each ">" closes the most recent one. Text between a grave accent and a single quote is
 * collected into a shared Bytes buffer and handed over when the quote closes. parse drives a
 * byte-by-byte loop over an inner chunked reader that counts absolute byte offsets, so element
 * starts and ends are reported with positions. A line beginning with "=" that is not "=EndInset"
 * switches on facet mode, in which lines are skipped until a "=EndInset" line appears. The handler
 * must be set with setContentHandler before parse is called.
 */
package org.brarimex.filters3.framemaker2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Stack;

import org.brarimex.filters3.framemaker2.handlers.ContentHandler;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class MifReader implements StructuredFileReader
{
    /**
     * Reads the input in chunks of up to 8192 bytes and hands them out one at a time. It counts
     * every byte returned and keeps the current and previous byte, which parse uses for the
     * line-start check on '='.
     */
    private class MifBufferedInputStream
    {
        private static final byte CARRIAGE_RETURN_BYTE = (byte) '\r';
        private static final byte LINE_FEED_BYTE = (byte) '\n';

        private BufferedInputStream _input;
        private byte[] _curLine = new byte[8192];
        private int _nextPos = 0;
        /**
         * Count of bytes returned by read minus those stepped back by unread. After the first byte
         * is read it is 1, so the offset of the byte just read is this value minus one.
         */
        private long _currentPosition = 0;
        private int _currentLineLength = 0;
        private byte _currentByte;

        private byte _previousByte;

        MifBufferedInputStream(InputStream inStream)
        {
            _input = new BufferedInputStream(inStream);
        }

        private void fillBuffer() throws IOException
        {

            _nextPos = 0;
            // At end of input _currentLineLength becomes -1, which read turns into its -1 result;
            // a later read simply tries to refill again.
            _currentLineLength = _input.read(_curLine, 0, _curLine.length);
        }

        private long getCurrentPosition()
        {
            return _currentPosition;
        }

        private byte getPreviousByte()
        {
            return this._previousByte;
        }

        private byte read() throws IOException
        {
            // Shifted before anything else, so getPreviousByte reports the byte that preceded the
            // one about to be returned, even at end of input.
            _previousByte = _currentByte;
            if (_nextPos >= _currentLineLength)
            {
                fillBuffer();

                if (_currentLineLength == -1)
                {
                    return -1;
                }
            }

            if (_nextPos < _currentLineLength)
            {
                _currentPosition++;
                _currentByte = _curLine[_nextPos++];
                return _currentByte;
            }
            // Reached only when a refill returned zero bytes; the call retries until a byte or end
            // of input arrives.
            return read();
        }

        /**
         * Consumes bytes up to and including the next CR or LF, or until end of input. For a CRLF
         * pair only the CR is consumed, so the LF is left for the caller.
         */
        private void readLine() throws IOException
        {
            byte charRead;
            for (charRead = read(); ((charRead != CARRIAGE_RETURN_BYTE) && (charRead != LINE_FEED_BYTE)
                    && (charRead != -1));)
            {
                charRead = read();
            }
        }

        /**
         * Steps back one byte within the current chunk only, so the next read returns it again.
         * Returns -1 without moving when the chunk position is already zero, e.g. when the byte to
         * put back was the first of a freshly filled chunk.
         */
        private byte unread() throws IOException
        {
            byte retChar = -1;

            if (_nextPos <= 0)
            {
                return retChar;
            }

            if (_nextPos <= _currentLineLength)
            {
                _currentPosition--;
                retChar = _curLine[--_nextPos];
                _currentByte = retChar;

                if (_nextPos > 0)
                {
                    // In the middle of the current buffer line.
                    _previousByte = _curLine[_nextPos - 1];
                }
            }

            return retChar;
        }
    }

    /**
     * Shared attribute set passed for String elements, which get no arguments.
     */
    private static final Attributes EMPTY_ATTR = new AttributesImpl();
    private static final char SHARP_CHAR = '#';
    private static final char LESS_THEN_CHAR = '<';
    private static final char BACKSLASH_CHAR = '\\';
    private static final char GREATER_THEN_CHAR = '>';
    private static final char GRAVE_CHAR = '`';
    private static final char SINGLE_QUOTE_CHAR = '\'';
    private static final char TAB_CHAR = '\t';
    private static final String STRING_TAG_NAME = "String";
    private static final char SPACE_CHAR = ' ';
    private static final char NEW_LINE_CHAR = '\n';
    private static final char CARRIAGE_RETURN_CHAR = '\r';
    private static final char EQUAL_CHAR = '=';
    private static final char SINGLE_QUOTE_MARK = 'q';
    private static final char GRAVE_MARK = 'Q';
    private static final char TAB_MARK = 't';
    private static final char HEX_MARK = 'x';

    private static final String HEX_ESCAPEMENT = "&#x";

    private static final char ZERO_CHAR = '0';
    private static final char NINE_CHAR = '9';
    private static final char LITTLE_A_CHAR = 'a';
    private static final char LITTLE_F_CHAR = 'f';
    private static final char BIG_F_CHAR = 'F';
    private static final char BIG_A_CHAR = 'A';
    private static final String SEMILCON_STRING = ";";
    private static final String FACET_END = "EndInset";
    private ContentHandler _contentHandler;
    /**
     * Names of open elements: startElement pushes and endElement pops, so each '>' closes the most
     * recently opened tag.
     */
    private Stack<String> _tagStack = new Stack<String>();
    private MifBufferedInputStream _bufferedInputStream;
    /**
     * Set by a grave accent and cleared by a single quote. While it is set, ordinary bytes go into
     * _bytes and '<', '#' and '=' are kept as text.
     */
    private boolean _insideQuotedString = false;
    private Charset _encoding;
    /**
     * Shared buffer for quoted text, emptied by bytes() each time a single quote closes a string.
     */
    private Bytes _bytes = new Bytes();
    /**
     * Facet-skipping state: _inFacet is set by parse, and skipFacet uses the next two fields to
     * collect the text after a line-leading '=' and look for "EndInset".
     */
    private boolean _inFacet;
    private boolean _equalCharacterRead;
    private StringBuilder _stringFollowingEqualCharBuilder = new StringBuilder();

    @Override
    public ContentHandler getContentHandler()
    {
        return _contentHandler;
    }

    @Override
    public void parse(InputStream input) throws IOException, MifParseException
    {
        this._bufferedInputStream = new MifBufferedInputStream(input);

        // Reassigns the handler from its own getter, so the one set earlier with setContentHandler
        // is used, and startDocument is called on it directly.
        _contentHandler = this.getContentHandler();
        _contentHandler.startDocument();

        byte currentByte = -1;
        boolean breakWhile = false;
        Bytes bytes = getBytes();

        // The loop ends at end of input or when startElement finds an empty tag. endDocument is
        // reached in both cases, but not when an exception propagates.
        while (!breakWhile && (currentByte = _bufferedInputStream.read()) != -1)
        {
            // In facet mode every byte goes to skipFacet, which may consume whole lines, until a
            // "=EndInset" line clears the mode.
            if (isInFacet())
            {
                skipFacet(currentByte);
                continue;
            }

            switch (currentByte)
            {
            case LESS_THEN_CHAR:

                if (_insideQuotedString)
                {
                    bytes.addByte(currentByte);
                }
                else
                {
                    // startElement returns false for an empty tag name, e.g. '<' followed directly
                    // by a line break, and that stops parsing.
                    breakWhile = !startElement();
                }
                break;
            case GREATER_THEN_CHAR:
                // A '>' is handled the same inside or outside a quoted string; an escaped "\>"
                // goes through processEscape instead.
                this.endElement();
                break;
            case BACKSLASH_CHAR:
                this.processEscape();
                break;
            case SINGLE_QUOTE_CHAR:
                // The closing quote flushes the collected bytes to the handler even when they are
                // empty, e.g. "`'" gives an empty Bytes.
                _insideQuotedString = false;
                this.bytes(bytes);
                break;
            // Outside a quoted string, '#' is dropped, and so is any other unlisted byte in the
            // default branch.
            case SHARP_CHAR:
                if (_insideQuotedString)
                {
                    bytes.addByte(currentByte);
                }
                break;
            case EQUAL_CHAR:
                // An '=' directly after CR or LF starts a facet line. readToTheEOL consumes the
                // rest of that line, and facet mode begins unless the rest is "EndInset"; for the
                // line "=Foo" the text "Foo" switches the mode on.
                byte previousByte = _bufferedInputStream.getPreviousByte();
                if (previousByte == CARRIAGE_RETURN_CHAR || previousByte == NEW_LINE_CHAR)
                {
                    if (!isInFacet()
                            && !readToTheEOL(_bufferedInputStream).equals(MifReader.FACET_END))
                    {
                        setInFacet(true);
                    }
                }
                else if (_insideQuotedString)
                {
                    bytes.addByte(currentByte);
                }
                break;
            case GRAVE_CHAR:
                _insideQuotedString = true;
                break;
            default:
                if (_insideQuotedString)
                {
                    bytes.addByte(currentByte);
                }
            }
        }

        _contentHandler.endDocument();
    }

    @Override
    public void setContentHandler(ContentHandler contentHandler)
    {
        _contentHandler = contentHandler;
    }

    private Bytes getBytes()
    {
        return _bytes;
    }

    /**
     * Reads exactly two hex digits and one space after "\x". For "\xe4 " val becomes 14*16+4 =
     * 228, and that single byte is decoded with _encoding; if _encoding is unset or decoding
     * fails, the text "&#xe4;" is returned.
     */
    private String getHexCharRef() throws MifParseException
    {
        StringBuilder tag = new StringBuilder();
        byte ch = -1;
        tag.append(HEX_ESCAPEMENT);

        int val = 0;
        try
        {
            // Each of the two reads must be a hex digit in either case. Anything else, including
            // end of input, raises MifParseException before the trailing space is checked.
            for (int i = 0; i < 2; i++)
            {
                if (((ch = _bufferedInputStream.read()) >= ZERO_CHAR && ch <= NINE_CHAR)
                        || (ch >= LITTLE_A_CHAR && ch <= LITTLE_F_CHAR)
                        || (ch >= BIG_A_CHAR && ch <= BIG_F_CHAR))
                {
                    tag.append(Character.toString((char) ch));
                    val = val * 16 + Character.digit(ch, 16);
                }
                else
                {
                    throw new MifParseException(Messages.getString("MifReader.1"));
                }
            }
            ch = _bufferedInputStream.read();
            if (ch != SPACE_CHAR)
            {
                throw new MifParseException(Messages.getString("MifReader.4"));
            }
            tag.append(SEMILCON_STRING);
        }
        catch (IOException e)
        {
            throw new MifParseException(Messages.getString("MifReader.55"));
        }

        CharBuffer mifChar = null;
        if (_encoding != null)
        {
            CharsetDecoder decoder = _encoding.newDecoder();
            byte theByte[] = { (byte) val };

            ByteBuffer mifByte = ByteBuffer.wrap(theByte);
            try
            {
                mifChar = decoder.decode(mifByte);
            }
            catch (CharacterCodingException e)
            {
                // Don't exit but note it.
                System.err.println("Error decoding " + tag);
            }
        }

        return mifChar != null ? mifChar.toString() : tag.toString();
    }

    private StringBuilder getStringFollowingEqualCharBuilder()
    {
        return _stringFollowingEqualCharBuilder;
    }

    private boolean isEqualCharacterRead()
    {
        return _equalCharacterRead;
    }

    private boolean isInFacet()
    {
        return _inFacet;
    }

    // Handles the character following a backslash; some escaped items
    // retain their escapement.
    private void processEscape() throws IOException, MifParseException
    {
        byte nextChar = -1;

        nextChar = _bufferedInputStream.read();
        Bytes bytes = getBytes();
        // Only "\t" and the default case add bytes outside a quoted string. For "\x" the backslash
        // and 'x' are kept, and the hex digits and space that follow reach the buffer as ordinary
        // bytes through the main loop, so "\xe4 " stays as that text.
        switch (nextChar)
        {
        // End of input right after a backslash is a parse error.
        case -1:
            throw new MifParseException(Messages.getString("MifReader.18"));

        case BACKSLASH_CHAR:
        case GREATER_THEN_CHAR:
            if (_insideQuotedString)
            {
                bytes.addByte(nextChar);
            }
            break;
        case TAB_MARK:
            bytes.addByte((byte) TAB_CHAR);
            break;
        case GRAVE_MARK:
            if (_insideQuotedString)
            {
                bytes.addByte((byte) GRAVE_CHAR);
            }
            break;
        case SINGLE_QUOTE_MARK:
            if (_insideQuotedString)
            {
                bytes.addByte((byte) SINGLE_QUOTE_CHAR);
            }
            break;
        case HEX_MARK:
            if (_insideQuotedString)
            {
                bytes.addByte((byte) BACKSLASH_CHAR);
                bytes.addByte(nextChar);
            }
            break;
        default:
            bytes.addByte(nextChar);
            break;
        }
    }

    /**
     * Reads the arguments of a non-String tag, splitting on spaces outside grave/quote pairs and
     * keeping those quote characters in the argument. For "<Foo 12 `a b'>" it returns "12" and "`a
     * b'", then puts the '>' back so parse closes the element. Each argument is decoded as UTF-8.
     */
    private String[] readArgs() throws MifParseException
    {
        ArrayList<String> theArgs = new ArrayList<String>();
        byte ch = -1;
        boolean done = false;
        boolean pastLeadingSpace = false;
        boolean inString = false;

        try(ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream())
        {
            do
            {
                try
                {
                    // Skips spaces only before the first argument byte; spaces after that are
                    // separators handled below.
                    do
                    {
                        ch = _bufferedInputStream.read();
                        if (ch != SPACE_CHAR && !pastLeadingSpace)
                        {
                            pastLeadingSpace = true;
                        }
                    } while (!pastLeadingSpace);
    
                    // Outside a quoted argument, a line break, '<', '>' or end of input ends the
                    // argument list; inside one, these bytes fall through and are kept as text.
                    if ((ch == NEW_LINE_CHAR) || (ch == CARRIAGE_RETURN_CHAR)
                            || (ch == GREATER_THEN_CHAR) || (ch == LESS_THEN_CHAR) || (ch == -1)) // EOF
                    {
                        if (!inString)
                        {
                            done = true;
                            // Put back the '>' or '<' in the stream!!
                            if ((ch == GREATER_THEN_CHAR) || (ch == LESS_THEN_CHAR))
                            {
                                byte ret = _bufferedInputStream.unread();
                                if (ret == -1)
                                {
                                    System.err.println("Unable to return '>' to input stream.");
                                }
                            }
                            if (byteArrayOutputStream.size() > 0)
                            {
                                theArgs.add(new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8));
                            }
                            // continue in a do-while jumps to the condition, which is now false,
                            // so the loop ends.
                            continue;
                        }
                    }
    
                    if (ch == GRAVE_CHAR)
                    {
                        inString = true;
                        byteArrayOutputStream.write(ch);
                    }
                    else if (ch == SINGLE_QUOTE_CHAR)
                    {
                        inString = false;
                        byteArrayOutputStream.write(ch);
                    }
                    else if (ch == SPACE_CHAR && !inString && byteArrayOutputStream.size() > 0)
                    {
                        // finish an arg
                        theArgs.add(new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8));
                        byteArrayOutputStream.reset();
                    }
                    else
                    {
                        byteArrayOutputStream.write(ch);
                    }
    
                }
                catch (IOException e)
                {
                    throw new MifParseException(Messages.getString("MifReader.41"));
                }
            } while (!done);
        }
        catch (IOException e)
        {
            throw new MifParseException(e);
        }

        if (theArgs.size() == 0)
        {
            return new String[0];
        }

        String[] retArray = new String[theArgs.size()];
        for (int i = 0; i < theArgs.size(); i++)
        {
            retArray[i] = theArgs.get(i);
        }

        return retArray;
    }

    /**
     * Reads the tag name after '<'. It skips leading spaces and stops at the first space, CR, LF
     * or end of input, which is consumed and is not part of the name; for "<Foo 3>" it yields
     * "Foo" and leaves "3>" for readArgs.
     */
    private String readTag() throws MifParseException
    {
        StringBuilder tag = new StringBuilder();
        byte ch = -1;
        boolean done = false;
        boolean pastLeadingSpace = false;

        do
        {
            try
            {
                do
                {
                    ch = _bufferedInputStream.read();
                    if (ch != SPACE_CHAR && !pastLeadingSpace)
                    {
                        pastLeadingSpace = true;
                    }
                } while (!pastLeadingSpace);

                if (ch == SPACE_CHAR || ch == NEW_LINE_CHAR
                        || ch == CARRIAGE_RETURN_CHAR || ch == -1)
                {
                    done = true;
                }
                else
                {
                    tag.append((char) ch);
                }
            }
            catch (IOException e)
            {
                throw new MifParseException(Messages.getString("MifReader.43"));
            }
        } while (!done);

        return tag.toString();
    }

    /**
     * Returns the text up to the next CR or LF, consuming that terminator but not the LF of a CRLF
     * pair.
     */
    private String readToTheEOL(MifBufferedInputStream bufferedInputStream)
            throws IOException
    {
        StringBuilder builder = new StringBuilder();
        byte currentByte = bufferedInputStream.read();
        while (currentByte != CARRIAGE_RETURN_CHAR
                && currentByte != NEW_LINE_CHAR
                && currentByte != -1)
        {
            builder.append((char) currentByte);
            currentByte = _bufferedInputStream.read();
        }

        return builder.toString();
    }

    private void setEqualCharacterRead(boolean equalCharacterRead)
    {
        this._equalCharacterRead = equalCharacterRead;
    }

    private void setInFacet(boolean inFacet)
    {
        this._inFacet = inFacet;

    }

    /**
     * Hands the collected quoted text to the handler: a clone when the buffer has content, or a
     * new empty Bytes. The shared buffer is reset before the call, so the next string starts
     * empty.
     */
    void bytes(Bytes bytes)
    {
        Bytes bytesCopy;
        if (bytes.length() > 0)
        {
            bytesCopy = bytes.clone();
        }
        else
        {
            bytesCopy = new Bytes();
        }
        bytes.reset();

        _contentHandler.bytes(bytesCopy);

    }

    /**
     * The reported position is the byte count so far, i.e. the offset just past the '>'. A '>'
     * with no open element raises MifParseException.
     */
    void endElement() throws MifParseException
    {
        if (_tagStack.size() > 0)
        {
            String endTag = this._tagStack.pop();
            _contentHandler.endElement(endTag, _bufferedInputStream.getCurrentPosition());
        }
        else
        {
            throw new MifParseException(Messages.getString("MifReader.14"));
        }
    }

    /**
     * Called for each byte in facet mode. A '=' starts collecting the rest of its line, and at
     * that line's CR or LF the text is compared with "EndInset" to leave facet mode. Any other
     * byte at the start of a line makes readLine skip the whole line, so only lines beginning with
     * '=' are examined.
     */
    void skipFacet(byte currentByte) throws IOException
    {
        StringBuilder stringFollowingEqualCharBuilder = this
                .getStringFollowingEqualCharBuilder();
        if (currentByte == MifReader.EQUAL_CHAR)
        {
            stringFollowingEqualCharBuilder.setLength(0);
            setEqualCharacterRead(true);
        }
        else if (isEqualCharacterRead())
        {
            if ((currentByte == MifReader.CARRIAGE_RETURN_CHAR)
                    || currentByte == MifReader.NEW_LINE_CHAR)
            {
                if (stringFollowingEqualCharBuilder.toString().equals(MifReader.FACET_END))
                {
                    setInFacet(false);
                }
                setEqualCharacterRead(false);
            }
            else
            {
                stringFollowingEqualCharBuilder.append((char) currentByte);
            }

        }
        else if ((currentByte != MifReader.CARRIAGE_RETURN_CHAR)
                && (currentByte != MifReader.NEW_LINE_CHAR))
        {
            // Just skip any facet string/expressions that we do not want to extract.
            _bufferedInputStream.readLine();
        }
    }

    /**
     * Records the offset of the '<' just read (bytes read minus one, so 0 for a file starting with
     * '<'), pushes the tag and reports it. A String tag gets no attributes, because parse reads
     * its text as quoted bytes; other tags get their arguments as attributes named "0", "1" and so
     * on, in order.
     */
    boolean startElement() throws MifParseException
    {
        long elementStartPosition = _bufferedInputStream.getCurrentPosition() - 1;
        String curTag;

        if ((curTag = readTag()).length() > 0)
        {
            _tagStack.push(curTag);
            // The comparison ignores case, so "string" is also treated as a String tag.
            if (!curTag.equalsIgnoreCase(MifReader.STRING_TAG_NAME))
            {
                String[] tagArgs = this.readArgs();
                AttributesImpl atts = new AttributesImpl();
                for (int i = 0; i < tagArgs.length; i++)
                {
                    atts.addAttribute("", "", Integer.toString(i), "",
                            tagArgs[i]);
                }
                _contentHandler.startElement(curTag, atts, elementStartPosition);
            }
            else
            {
                _contentHandler.startElement(curTag, EMPTY_ATTR,
                        elementStartPosition);
            }
            return true;
        }
        else
        {
            return false;
        }

    }
}
