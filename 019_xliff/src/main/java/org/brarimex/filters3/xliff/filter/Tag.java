/*
 * Holds a tag name with two integer ids, id and refId, set once by the constructor and only read
 * afterwards.
 */
package org.brarimex.filters3.xliff.filter;

public class Tag {

  private String tagName;
  private int id;
  private int refId;

  public Tag(String tag, int id, int rid) {
    tagName = tag;
    this.id = id;
    refId = rid;
  }

  public String getTagName() {
    return tagName;
  }

  public int getId() {
    return id;
  }

  public int getRefId() {
    return refId;
  }
}
