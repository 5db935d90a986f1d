/*
 * Reads text from character streams, turning any IOException into a RuntimeException.
 */
package org.brarimex.filters3.idml.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class Utility {

	private static final String UTF8 = "UTF8";

	/**
	 * Decodes the whole stream as UTF-8 in 1024-char chunks; an empty stream gives "". The reader
	 * is not closed here, so the stream stays the caller's to close.
	 */
	public static String readFile(InputStream zipFile) {

		final StringBuffer result = new StringBuffer();
		Reader in = null;
		try {
			in = new InputStreamReader(zipFile, UTF8);
			final char[] buf = new char[1024];
			int charsRead;
			while ((charsRead = in.read(buf)) != -1) {
				result.append(buf, 0, charsRead);
			}
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}

		return result.toString();
	}

	/**
	 * Reads one char at a time up to and including '\n'. For example, "ab\ncd" gives "ab\n", then
	 * "cd", then null once the stream is at its end.
	 */
	public static String readLine(InputStreamReader instream) {
		int c;
		StringBuffer result = new StringBuffer();

		try {

			while ((c = instream.read()) != -1) {
				result.append((char) c);
				if (c == '\n') {
					break;
				}
			}

		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}

		if (result.length() == 0) {
			return null;
		}

		return result.toString();
	}
}
