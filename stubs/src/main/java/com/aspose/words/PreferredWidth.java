// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public final class PreferredWidth {
	final String type;
	final String value;

	private PreferredWidth(String type, String value) {
		this.type = type;
		this.value = value;
	}

	/** Width in percent (w:w holds fiftieths of a percent). */
	public static PreferredWidth fromPercent(double percent) {
		return new PreferredWidth("pct", String.valueOf(Math.round(percent * 50)));
	}
}
