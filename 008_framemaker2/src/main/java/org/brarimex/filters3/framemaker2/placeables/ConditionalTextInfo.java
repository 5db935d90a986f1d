/*
 * Holds the ordered list of condition names for a conditional text span, starting empty or as a
 * copy of a ConditionalText's conditions; getConditions returns the live list, so edits to it show
 * here.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.framemaker2.elements.ConditionalText;

public class ConditionalTextInfo {

  private List<String> _conditions;

  public ConditionalTextInfo() {
    _conditions = new ArrayList<String>();
  }

  public ConditionalTextInfo(ConditionalText conditionalText) {
    this();
    _conditions.addAll(conditionalText.getConditions());
  }

  public void addCondition(String condition) {
    getConditions().add(condition);
  }

  public List<String> getConditions() {
    return _conditions;
  }
}
