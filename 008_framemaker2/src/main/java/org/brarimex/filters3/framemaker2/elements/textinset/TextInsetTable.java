/*
 * Holds the TiTextTable sub-block of a text inset as eight optional strings, kept as text and
 * written back without parsing. getStringRepresentation emits TiTextTable, then one "<Tag value>"
 * line per non-blank field. The order is TiTblTag, TiTblIsByRow, TiTblNumCols, TiTblSep,
 * TiTblNumSep, TiTblNumHdrRows, TiTblHeadersEmpty, TiTblTxtEncoding, followed by a closing ">".
 */
package org.brarimex.filters3.framemaker2.elements.textinset;

import org.apache.commons.lang.StringUtils;

public class TextInsetTable {

	private String _tag;

	private String _isByRow;

	/**
	 * Count-like values such as the column count are stored as strings and are never range-checked
	 * or parsed, so "3" and "abc" are written alike.
	 */
	private String _numCols;

	private String _sep;

	private String _numSep;

	private String _numHdrRows;

	private String _headersEmpty;

	/**
	 * Written under TiTblTxtEncoding, a different tag from the TiTxtEncoding that TextInsetText
	 * uses for its field of the same name.
	 */
	private String _encoding;

	public String getEncoding() {
		return _encoding;
	}

	public String getHeadersEmpty() {
		return _headersEmpty;
	}

	public String getIsByRow() {
		return _isByRow;
	}

	public String getNumCols() {
		return _numCols;
	}

	public String getNumHdrRows() {
		return _numHdrRows;
	}

	public String getNumSep() {
		return _numSep;
	}

	public String getSep() {
		return _sep;
	}

	public String getStringRepresentation() {
		StringBuilder stringBuilder = new StringBuilder();
		// Example: tag "T" and numCols "2" give "<TiTextTable \n<TiTblTag T>\n<TiTblNumCols
		// 2>\n>". The output order is fixed by this method, not by the order in which the setters
		// were called.
		stringBuilder.append("<").append("TiTextTable").append(" ").append("\n");

		String tag = getTag();
		if (StringUtils.isNotBlank(tag)) {
			stringBuilder.append("<").append("TiTblTag").append(" ").append(tag)
					.append(">").append("\n");
		}

		String isByRow = getIsByRow();
		if (StringUtils.isNotBlank(isByRow)) {
			stringBuilder.append("<").append("TiTblIsByRow").append(" ")
					.append(isByRow).append(">").append("\n");
		}

		String numCols = getNumCols();
		if (StringUtils.isNotBlank(numCols)) {
			stringBuilder.append("<").append("TiTblNumCols").append(" ")
					.append(numCols).append(">").append("\n");
		}

		String sep = getSep();
		if (StringUtils.isNotBlank(sep)) {
			stringBuilder.append("<").append("TiTblSep").append(" ").append(sep)
					.append(">").append("\n");
		}

		String numSep = getNumSep();
		if (StringUtils.isNotBlank(numSep)) {
			stringBuilder.append("<").append("TiTblNumSep").append(" ")
					.append(numSep).append(">").append("\n");
		}

		String numHdrRows = getNumHdrRows();
		if (StringUtils.isNotBlank(numHdrRows)) {
			stringBuilder.append("<").append("TiTblNumHdrRows").append(" ")
					.append(numHdrRows).append(">").append("\n");
		}

		String headersEmpty = getHeadersEmpty();
		if (StringUtils.isNotBlank(headersEmpty)) {
			stringBuilder.append("<").append("TiTblHeadersEmpty").append(" ")
					.append(headersEmpty).append(">").append("\n");
		}

		String encoding = getEncoding();
		if (StringUtils.isNotBlank(encoding)) {
			stringBuilder.append("<").append("TiTblTxtEncoding").append(" ")
					.append(encoding).append(">").append("\n");
		}

		stringBuilder.append(">");

		return stringBuilder.toString();
	}

	public String getTag() {
		return _tag;
	}

	public void setEncoding(String encoding) {
		_encoding = encoding;
	}

	public void setHeadersEmpty(String headersEmpty) {
		_headersEmpty = headersEmpty;
	}

	public void setIsByRow(String isByRow) {
		_isByRow = isByRow;
	}

	public void setNumCols(String numCols) {
		_numCols = numCols;
	}

	public void setNumHdrRows(String numHdrRows) {
		_numHdrRows = numHdrRows;
	}

	public void setNumSep(String numSep) {
		_numSep = numSep;
	}

	public void setSep(String sep) {
		_sep = sep;
	}

	public void setTag(String tag) {
		_tag = tag;
	}

}
