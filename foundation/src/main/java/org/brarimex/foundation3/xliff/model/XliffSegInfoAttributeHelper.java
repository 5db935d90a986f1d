package org.brarimex.foundation3.xliff.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.xliff.XliffSimpleConverter;
import org.dom4j.Element;

/**
 * A segment information map (user, time, phase, ...) kept in one attribute as "name=value;" pairs
 * ('\', ';' and '=' escaped with '\'). Bound to a source or target element it is stored there as
 * txlf:seginfo; made from a string it only parses and serializes.
 */
public class XliffSegInfoAttributeHelper {
  static final String ATTRIBUTE = "seginfo";
  private static final XliffSimpleConverter FORMAT = new XliffSimpleConverter();

  private final Element _element;
  private final Map<String, String> _attributes;

  public XliffSegInfoAttributeHelper(String serialized) {
    // Without an element, store() writes nothing and changes live only in this object.
    _element = null;
    _attributes = parse(serialized);
  }

  XliffSegInfoAttributeHelper(Element element) {
    _element = element;
    _attributes = parse(TxlfXml.getTxlf(element, ATTRIBUTE));
  }

  private static Map<String, String> parse(String serialized) {
    // LinkedHashMap keeps the parsed order, so serialize writes the pairs back in that same order.
    Map<String, String> result = new LinkedHashMap<>();
    Configuration c = FORMAT.createConfigurationObject(serialized);
    for (Iterator<String> it = c.getKeys(); it.hasNext();) {
      String key = it.next();
      result.put(key, c.getString(key));
    }
    return result;
  }

  /** A copy of the map. */
  public Map<String, String> getSegInfoAttributes() {
    // Returns a copy so that callers' edits cannot bypass store().
    return new LinkedHashMap<>(_attributes);
  }

  public String getSegInfoAttribute(String name) {
    return _attributes.get(name);
  }

  /** Adds or replaces a value; a null value removes the name. */
  public void addSegInfoAttribute(String name, String value) {
    if (value == null) {
      _attributes.remove(name);
    } else {
      _attributes.put(name, value);
    }
    // Each change is written back at once, so the attribute and the map never drift apart.
    store();
  }

  public void removeSegInfoAttribute(String name) {
    _attributes.remove(name);
    store();
  }

  public void setSegInfoAttributes(Map<String, String> attributes) {
    _attributes.clear();
    if (attributes != null) {
      for (Map.Entry<String, String> e : attributes.entrySet()) {
        // Null values are dropped, as in addSegInfoAttribute, where null means "absent".
        if (e.getValue() != null) {
          _attributes.put(e.getKey(), e.getValue());
        }
      }
    }
    store();
  }

  public String serialize() {
    org.apache.commons.configuration.BaseConfiguration c =
        new org.apache.commons.configuration.BaseConfiguration();
    // Without this, BaseConfiguration would split a value containing its list delimiter into
    // several values.
    c.setDelimiterParsingDisabled(true);
    for (Map.Entry<String, String> e : _attributes.entrySet()) {
      c.addProperty(e.getKey(), e.getValue());
    }
    return FORMAT.createConfigurationString(c);
  }

  private void store() {
    if (_element != null) {
      // An empty map is stored as null, not as an empty serialized string.
      TxlfXml.setTxlf(_element, ATTRIBUTE, _attributes.isEmpty() ? null : serialize());
    }
  }
}
