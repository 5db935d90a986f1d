package com.org.json;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON tree节点定义
 */
public class JSONNode implements Cloneable {
	private String key; // JSON 键
	private Object value; // JSON 值
	private String context; // 当前节点对应的context
	private String xpathContext; // 当前节点对应的xpathContext
	private boolean isSingleQuote; // 当前key-value是否为单引号
	
	private List<JSONNode> siblingNodes; // 同级节点列表
	
	/**
	 * 初始化JSONNode node
	 * @param key
	 * @param xpathContext
	 * @param value
	 * @param context
	 */	
	public JSONNode(String key, String xpathContext, Object value, String context) {
		this.key = key;
		this.value = value;
		this.context = context;
		this.xpathContext = xpathContext;
		// Nodes always start out double-quoted; callers switch to single quotes with
		// setIsSingleQuote.
		this.isSingleQuote = false;
		
		this.siblingNodes = new ArrayList<JSONNode>();
	}
	
	/**
	 * for creating root Node
	 */
	public JSONNode() {
		// The root node uses "root" as both its key and its value, and "/" as its xpathContext, so
		// paths of child nodes can be built from it.
		this.key = "root";
		this.value = "root";
		this.context = "";
		this.xpathContext = "/";
		this.siblingNodes = new ArrayList<JSONNode>();
	}
	
	/**
	 * 获取JSONNode key值
	 * @return
	 */
	public String getKey() {
		return this.key;
	}
	
	
	/**
	 * 获取JSONNode value值
	 * @return
	 */
	public Object getValue() {
		return this.value;
	}
	
	
	/**
	 * 设置JSONNode value值
	 * @param value
	 */
	public void setValue(Object value) {
		this.value = value;
	}
	
	
	/**
	 * 获取JSONNode value,转换为字符串形式
	 * @return
	 */
	public String getValueString() {
		// String.valueOf turns a null value into the text "null" instead of throwing.
		return String.valueOf(value);
	}
	
	
	/**
	 * 获取JSONNode 当前value是否为字符串
	 * @return
	 */
	public boolean isValueString() {
		
		// Numbers, booleans and null are not counted as strings; only a String instance is.
		if (this.value instanceof String) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * 设置JSONNode Context值
	 * @param context
	 */
	public void setContext(String context) {
		this.context = context;
	}
	
	
	/**
	 * 获取JSONNode Context
	 * @return
	 */
	public String getContext() {		
		return this.context;		
	}
	
	
	/**
	 * 设置JSONNode xpathContext值
	 * @param xpathContext
	 */
	public void setXpathContext(String xpathContext) {
		this.xpathContext = xpathContext;
	}
	
	
	/**
	 * 获取JSONNode XpathContext值
	 * @return
	 */
	public String getXpathContext() {
		return this.xpathContext;
	}
	
		
	/**
	 * 设置JSONNode SiblingNodes集合
	 * @param siblingNodes
	 */
	public void setSiblingNodes(List<JSONNode> siblingNodes) {
		// The list is stored as given, not copied, so changes the caller makes to it later show up
		// in this node.
		this.siblingNodes = siblingNodes;
	}
	
	
	/**
	 * 返回JSONNode SiblingNodes集合
	 * @return
	 */
	public List<JSONNode> getSiblingNodes() {
		return this.siblingNodes;
	}
	
		
	/**
	 * 将childNode加入到JSONNode children list中.
	 * @param node
	 */
	public void addChildNode(JSONNode node) {
		// Children are kept in the siblingNodes list, so getSiblingNodes returns this node's
		// children.
		this.siblingNodes.add(node);
	}
	
	
	/**
	 * 设置JSONNode 当前key-value是否为单引号.
	 * @param isSingleQuote
	 */
	public void setIsSingleQuote(boolean isSingleQuote) {
		this.isSingleQuote = isSingleQuote;
	}
		
	
	/**
	 * 读取JSONNode 是否为单引号 标识.
	 * @return
	 */
	public boolean getIsSingleQuote() {
		return this.isSingleQuote;
	}
	
	
	/**
	 * 返回当前value的引号类型
	 * @return
	 */
	public char getQuoteType() {
		if (this.isSingleQuote) {
			return '\'';
		} else {
			return '\"';
		}
	}
	
	
	/**
	 * 克隆JSONNode节点信息
	 */
	@Override
	public JSONNode clone() throws CloneNotSupportedException {
		// This is a shallow copy: the clone shares the same siblingNodes list and value object as
		// the original.
		return (JSONNode)super.clone();
	}
	
}
