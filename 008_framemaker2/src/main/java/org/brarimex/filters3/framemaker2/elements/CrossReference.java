/*
 * Holds the properties of a cross-reference marker as raw strings and writes them back as an XRef
 * block. Each property is optional, and getStringRepresentation emits a child tag only for values
 * that are not blank (null, empty or whitespace). The child tags keep a fixed order, and each one
 * sits on its own line. The object is never extractable, so its text is left as it is.
 */
package org.brarimex.filters3.framemaker2.elements;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.extraction.ExtractionSupport;

public class CrossReference implements MifObject {

	/**
	 * All fields stay null until a setter runs, and nothing is parsed or checked, so values are
	 * written exactly as set.
	 */
	private String _name;
	private String _lastUpdateSeconds;
	private String _lastUpdateMicroseconds;
	private String _locked;
	private String _srcText;
	private String _srcIsElem;
	private String _srcFile;
	private String _srcElemNonUniqueId;
	private String _altText;
	private String _apiClientName;
	private String _apiClientType;

	public String getAltText() {
		return _altText;
	}

	public String getApiClientName() {
		return _apiClientName;
	}

	public String getApiClientType() {
		return _apiClientType;
	}

	public String getLastUpdateMicroseconds() {
		return _lastUpdateMicroseconds;
	}

	public String getLastUpdateSeconds() {
		return _lastUpdateSeconds;
	}

	public String getLocked() {
		return _locked;
	}

	public String getName() {
		return _name;
	}

	@Override
	public MifObjectType getObjectType() {
		return MifObjectType.CROSS_REFERENCE;
	}

	public String getSrcElemNonUniqueId() {
		return _srcElemNonUniqueId;
	}

	public String getSrcFile() {
		return _srcFile;
	}

	public String getSrcIsElem() {
		return _srcIsElem;
	}

	public String getSrcText() {
		return _srcText;
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder stringBuilder = new StringBuilder();

		// The opening line ends right after "<XRef ", and the closing ">" comes last with no
		// newline. With only the name "Fig", the result is "<XRef \n<XRefName Fig>\n>".
		stringBuilder.append('<').append("XRef").append(' ').append('\n');

		String name = getName();

		if (StringUtils.isNotBlank(name)) {
			stringBuilder.append('<').append("XRefName").append(' ')
					.append(name).append('>').append('\n');
		}

		String lastUpdateSeconds = getLastUpdateSeconds();
		String lastUpdateMicroseconds = getLastUpdateMicroseconds();

		// Both parts are needed, and if either is blank the whole XRefLastUpdate line is dropped;
		// for example, seconds "100" with no microseconds writes nothing.
		if (StringUtils.isNotBlank(lastUpdateSeconds)
				&& StringUtils.isNotBlank(lastUpdateMicroseconds)) {
			stringBuilder.append('<').append("XRefLastUpdate").append(' ')
					.append(lastUpdateSeconds).append(' ')
					.append(lastUpdateMicroseconds).append('>').append('\n');
		}

		String locked = getLocked();

		if (StringUtils.isNotBlank(locked)) {
			stringBuilder.append('<').append("XRefLocked").append(' ')
					.append(locked).append('>').append('\n');
		}

		String srcText = getSrcText();

		// Source text, source flag, source file and element id follow in this fixed order, each
		// written or skipped independently of the others.
		if (StringUtils.isNotBlank(srcText)) {
			stringBuilder.append('<').append("XRefSrcText").append(' ')
					.append(srcText).append('>').append('\n');
		}

		String srcIsElem = getSrcIsElem();

		if (StringUtils.isNotBlank(srcIsElem)) {
			stringBuilder.append('<').append("XRefSrcIsElem").append(' ')
					.append(srcIsElem).append('>').append('\n');
		}

		String srcFile = getSrcFile();

		if (StringUtils.isNotBlank(srcFile)) {
			stringBuilder.append('<').append("XRefSrcFile").append(' ')
					.append(srcFile).append('>').append('\n');
		}

		String srcElemNonUniqueId = getSrcElemNonUniqueId();

		if (StringUtils.isNotBlank(srcElemNonUniqueId)) {
			stringBuilder.append('<').append("XRefSrcElemNonUniqueId")
					.append(' ').append(srcElemNonUniqueId).append('>')
					.append('\n');
		}

		String altText = getAltText();

		if (StringUtils.isNotBlank(altText)) {
			stringBuilder.append('<').append("XRefAltText").append(' ')
					.append(altText).append('>').append('\n');
		}

		String apiClientName = getApiClientName();
		String apiClientType = getApiClientType();

		// The client block is written when at least one of the two values is set, and each inner
		// line only for its own non-blank value. Name "Tool" alone gives "<XRefApiClient
		// \n<XRefClientName Tool>\n>\n".
		boolean apiClientNameBlank = StringUtils.isBlank(apiClientName);
		boolean apiClientTypeBlank = StringUtils.isBlank(apiClientType);

		if (!(apiClientNameBlank && apiClientTypeBlank)) {
			stringBuilder.append('<').append("XRefApiClient").append(' ')
					.append('\n');

			if (!apiClientNameBlank) {
				stringBuilder.append('<').append("XRefClientName").append(' ')
						.append(apiClientName).append('>').append('\n');
			}

			if (!apiClientTypeBlank) {
				stringBuilder.append('<').append("XRefClientType").append(' ')
						.append(apiClientType).append('>').append('\n');
			}

			stringBuilder.append('>').append('\n');
		}

		// Closes the outer XRef block after all optional children.
		stringBuilder.append('>');

		return stringBuilder.toString();
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		return false;
	}

	public void setAltText(String altText) {
		_altText = altText;
	}

	public void setApiClientName(String apiClientName) {
		_apiClientName = apiClientName;
	}

	public void setApiClientType(String apiClientType) {
		_apiClientType = apiClientType;
	}

	public void setLastUpdateMicroseconds(String microseconds) {
		_lastUpdateMicroseconds = microseconds;
	}

	public void setLastUpdateSeconds(String seconds) {
		_lastUpdateSeconds = seconds;
	}

	public void setLocked(String locked) {
		_locked = locked;
	}

	public void setName(String name) {
		_name = name;
	}

	public void setSrcElemNonUniqueId(String srcElemNonUniqueId) {
		_srcElemNonUniqueId = srcElemNonUniqueId;
	}

	public void setSrcFile(String srcFile) {
		_srcFile = srcFile;
	}

	public void setSrcIsElem(String srcIsElem) {
		_srcIsElem = srcIsElem;
	}

	public void setSrcText(String srcText) {
		_srcText = srcText;
	}

}
