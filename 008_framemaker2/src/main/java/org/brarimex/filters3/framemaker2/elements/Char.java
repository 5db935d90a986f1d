/*
 * Represents one special character named by a token, such as a tab or a dash. It is written back
 * as a Char tag and is never extractable.
 */
package org.brarimex.filters3.framemaker2.elements;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class Char implements MifObject {

	public static enum CharType {

		TAB("Tab"), HARD_SPACE("HardSpace"), SOFT_HYPHEN("SoftHyphen"), HARD_HYPHEN(
				"HardHyphen"), DISC_HYPHEN("DiscHyphen"), NO_HYPHEN("NoHyphen"), CENT(
				"Cent"), POUND("Pound"), YEN("Yen"), EN_DASH("EnDash"), EM_DASH(
				"EmDash"), DAGGER("Dagger"), DOUBLE_DAGGER("DoubleDagger"), BULLET(
				"Bullet"), HARD_RETURN("HardReturn"), NUMBER_SPACE(
				"NumberSpace"), THIN_SPACE("ThinSpace"), EN_SPACE("EnSpace"), EM_SPACE(
				"EmSpace");

		/**
		 * Linear, case-sensitive search over the constants; an unknown or null token returns null.
		 */
		public static CharType getCharType(String value) {
			for (CharType charType : values()) {
				if (charType.getValue().equals(value)) {
					return charType;
				}
			}

			return null;
		}

		private String _value;

		private CharType(String value) {
			_value = value;
		}

		public String getValue() {
			return _value;
		}

	}

	private CharType _type;

	public Char(String value) {
		// The token is resolved once here, so "EmDash" stores EM_DASH and is written back as
		// "<Char EmDash>".
		_type = CharType.getCharType(value);
	}

	@Override
	public MifObjectType getObjectType() {
		return MifObjectType.CHAR;
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append('<').append("Char").append(' ')
				.append(getType().getValue()).append('>');

		return stringBuilder.toString();
	}

	public CharType getType() {
		return _type;
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		return false;
	}

}
