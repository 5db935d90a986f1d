/*
 * Holds a start and end index pair; the -1 field defaults are always overwritten by the only
 * constructor.
 */
package org.brarimex.filters3.idml.v2;

public class IDMLTranslatableSegment {

	private int startTxIdx = -1;
	private int endTxIdx = -1;

	public IDMLTranslatableSegment(int sidx, int eidx) {
		this.startTxIdx = sidx;
		this.endTxIdx = eidx;
	}

	public void setStartTxIdx(int idx) {
		startTxIdx = idx;
	}

	public int getStartTxIdx() {
		return startTxIdx;
	}

	public void setEndTxIdx(int idx) {
		endTxIdx = idx;
	}

	public int getEndTxIdx() {
		return endTxIdx;
	}
}
