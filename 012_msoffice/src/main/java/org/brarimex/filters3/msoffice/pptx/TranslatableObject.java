/*
 * Holds one collected text portion, queued by the collector and read back by the writer.
 */
package org.brarimex.filters3.msoffice.pptx;

import org.brarimex.openxml3.presentation.Portion;

public class TranslatableObject {

	/**
	 * Presentation portion object
	 */
	private Portion _portion;

	public Portion getPortion() {
		return _portion;
	}

	public void setPortion(Portion portion) {
		this._portion = portion;
	}

}
