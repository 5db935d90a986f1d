// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public class UnsupportedFileFormatException extends IllegalStateException {
	private static final long serialVersionUID = 1L;

	public UnsupportedFileFormatException(String message) {
		super(message);
	}
}
