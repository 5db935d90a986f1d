/*
 * Plain holder for eleven string properties of a cross-reference. The no-argument constructor
 * leaves every field null for the setters to fill; the other copies all eleven values from a
 * CrossReference in one go. Values are stored as the strings given, with no parsing or checks.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.filters3.framemaker2.elements.CrossReference;

public class CrossReferenceInfo {

  private String _name;

  /**
   * Kept as a string beside _lastUpdateMicroseconds; this class never combines or converts the
   * two.
   */
  private String _lastUpdateSeconds;

  private String _lastUpdateMicroseconds;

  /**
   * Held as text, not a boolean, so whatever string the source gives is returned unchanged.
   */
  private String _locked;

  private String _srcText;

  private String _srcIsElem;

  private String _srcFile;

  private String _srcElemNonUniqueId;

  private String _altText;

  private String _apiClientName;

  private String _apiClientType;

  public CrossReferenceInfo() {
    // Do nothing
  }

  /**
   * Feeds each getter of crossRef into the matching setter, so the string references are shared,
   * and a null crossRef throws NullPointerException at the first call. A new field must be added
   * here as well as in a getter and setter, or copies made from a CrossReference leave it null.
   */
  public CrossReferenceInfo(CrossReference crossRef) {
    setName(crossRef.getName());
    setLastUpdateSeconds(crossRef.getLastUpdateSeconds());
    setLastUpdateMicroseconds(crossRef.getLastUpdateMicroseconds());
    setLocked(crossRef.getLocked());
    setSrcText(crossRef.getSrcText());
    setSrcIsElem(crossRef.getSrcIsElem());
    setSrcFile(crossRef.getSrcFile());
    setSrcElemNonUniqueId(crossRef.getSrcElemNonUniqueId());
    setAltText(crossRef.getAltText());
    setApiClientName(crossRef.getApiClientName());
    setApiClientType(crossRef.getApiClientType());
  }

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

  public void setAltText(String altText) {
    _altText = altText;
  }

  public void setApiClientName(String apiClientName) {
    _apiClientName = apiClientName;
  }

  public void setApiClientType(String apiClientType) {
    _apiClientType = apiClientType;
  }

  public void setLastUpdateMicroseconds(String lastUpdateMicroseconds) {
    _lastUpdateMicroseconds = lastUpdateMicroseconds;
  }

  public void setLastUpdateSeconds(String lastUpdateSeconds) {
    _lastUpdateSeconds = lastUpdateSeconds;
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
