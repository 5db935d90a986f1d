/*
 * A mutable pair of strings, a node name and its transform value; both are set by the constructor
 * and can be replaced later through the setters.
 */
package org.brarimex.filters3.idml.v2;

public class IDMLItemTransformNode {
	private String nodeName;
	private String transformValue;

	public IDMLItemTransformNode(String nodeName, String transformValue) {

		this.nodeName = nodeName;
		this.transformValue = transformValue;
	}

	public void setNodeName(String name) {
		nodeName = name;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setTransformValue(String value) {
		transformValue = value;
	}

	public String getTransformValue() {
		return transformValue;
	}

}
