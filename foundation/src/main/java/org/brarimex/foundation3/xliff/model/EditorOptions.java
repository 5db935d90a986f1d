package org.brarimex.foundation3.xliff.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.xliff.XliffSimpleConverter;

/**
 * What a translation editor may do with the document: add formatting, merge segments across
 * paragraphs, edit the source. Persisted as "name=value;" pairs; names it does not know are kept.
 */
public class EditorOptions {
  private static final String CAN_ADD_FORMATTING = "canAddFormatting";
  private static final String CAN_MERGE = "canMerge";
  private static final String CAN_EDIT_SOURCE = "canEditSource";
  /**
   * One converter is shared by all instances; the methods shown keep no state.
   */
  private static final XliffSimpleConverter FORMAT = new XliffSimpleConverter();

  /**
   * Insertion order lets persistToAttribute write names in the order read, unknown names included.
   */
  private final Map<String, String> _options = new LinkedHashMap<>();

  /** All options allowed. */
  public EditorOptions() {
  }

  /** The options persisted in the value, or null for a missing or blank value. */
  public static EditorOptions readFromAttribute(String value) {
    // Null, not empty options, lets callers tell a missing attribute apart.
    if (value == null || value.trim().isEmpty()) {
      return null;
    }
    EditorOptions result = new EditorOptions();
    Configuration c = FORMAT.createConfigurationObject(value);
    for (Iterator<String> it = c.getKeys(); it.hasNext();) {
      String key = it.next();
      result._options.put(key, c.getString(key));
    }
    return result;
  }

  /**
   * Empty options give ""; setCanMerge(false) alone gives "canMerge=false;".
   */
  public String persistToAttribute() {
    org.apache.commons.configuration.BaseConfiguration c =
        new org.apache.commons.configuration.BaseConfiguration();
    // Keeps commas in values from splitting them into lists.
    c.setDelimiterParsingDisabled(true);
    for (Map.Entry<String, String> e : _options.entrySet()) {
      c.addProperty(e.getKey(), e.getValue());
    }
    return FORMAT.createConfigurationString(c);
  }

  public void setCanAddFormatting(boolean value) {
    // Stored as the strings "true" or "false".
    _options.put(CAN_ADD_FORMATTING, String.valueOf(value));
  }

  public void setCanMerge(boolean value) {
    _options.put(CAN_MERGE, String.valueOf(value));
  }

  public void setCanEditSource(boolean value) {
    _options.put(CAN_EDIT_SOURCE, String.valueOf(value));
  }
}
