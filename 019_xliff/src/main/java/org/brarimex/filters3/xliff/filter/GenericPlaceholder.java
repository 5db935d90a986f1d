package org.brarimex.filters3.xliff.filter;

/**
 * The ids that a repeated source <g> or <mrk> got (tag id, open and close placeable ids and
 * reference id), queued so that the target tag with the same tag id takes the same ids.
 */
public class GenericPlaceholder implements Cloneable {

	private String tagId;

	private Integer openId;

	private Integer closeId;

	private Integer refId;

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	public Integer getOpenId() {
		return openId;
	}

	public void setOpenId(Integer openId) {
		this.openId = openId;
	}

	public void setCloseId(Integer closeId) {
		this.closeId = closeId;
	}

	public Integer getRefId() {
		return refId;
	}

	public void setRefId(Integer refId) {
		this.refId = refId;
	}

	/**
	 * super.clone copies the four fields. String and Integer are immutable, so the clone shares no
	 * state that either side can change.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
