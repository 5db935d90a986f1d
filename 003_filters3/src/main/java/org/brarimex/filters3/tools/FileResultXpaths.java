/*
 * Carries the result for one file: the file, a root name, a list of XPath strings and an optional
 * error message, all settable after construction except the file.
 */
package org.brarimex.filters3.tools;

import java.io.File;
import java.util.List;

public class FileResultXpaths {

	private final File file;

	private String root;

	private List<String> xPaths;

	private String errorMessage;

	public FileResultXpaths(File file) {
		this.file = file;
	}

	public FileResultXpaths(File file, String errorMessage) {
		this.file = file;
		this.errorMessage = errorMessage;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Never returns null; an unset or cleared error reads as "No error".
	 */
	public String getError() {
		return errorMessage == null ? "No error" : errorMessage;
	}

	public void setError(String error) {
		this.errorMessage = error;
	}

	public String getRoot() {
		return root;
	}

	public void setRoot(String rootName) {
		this.root = rootName;
	}

	/**
	 * Returns null until setxPaths is called.
	 */
	public List<String> getXpaths() {
		return xPaths;
	}

	public void setxPaths(List<String> xPaths) {
		this.xPaths = xPaths;
	}
}
