/*
 * Turns a configuration into a flat string of escaped key=value pairs and parses such a string
 * back into a BaseConfiguration. Writing walks the keys and writes one pair per value, so a list
 * property becomes the same key repeated. Reading calls addProperty for each pair, and a repeated
 * key turns back into a list. The escaping in escape is exactly what the parser undoes, so the two
 * must change together.
 */
package org.brarimex.foundation3.xliff;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;

/**
 * Stores every key of a configuration as "key=value;" pairs. '\', ';' and '=' inside keys and
 * values are escaped with a backslash; a key with several values is written once per value and read
 * back as a list.
 */
public class XliffSimpleConverter implements XliffConfigurationConverter {

  @Override
  public Configuration createConfigurationObject(String configurationString) {
    BaseConfiguration result = new BaseConfiguration();
    // Without this, addProperty would split values at its list delimiter (a comma by default), so
    // "a,b" would not come back as one value.
    result.setDelimiterParsingDisabled(true);
    if (configurationString == null) {
      return result;
    }
    StringBuilder key = new StringBuilder();
    StringBuilder value = new StringBuilder();
    StringBuilder current = key;
    for (int i = 0, max = configurationString.length(); i < max; i++) {
      char c = configurationString.charAt(i);
      // A backslash takes the next character literally. A backslash at the very end falls through
      // to the last branch and is kept as is.
      if (c == '\\' && i + 1 < max) {
        current.append(configurationString.charAt(++i));
      } else if (c == '=' && current == key) {
        current = value;
      } else if (c == ';') {
        addPair(result, key, value, current == value);
        key.setLength(0);
        value.setLength(0);
        current = key;
      } else {
        current.append(c);
      }
    }
    // The last pair needs no closing ';'. A trailing fragment without '=' is dropped.
    addPair(result, key, value, current == value);
    return result;
  }

  private static void addPair(Configuration result, StringBuilder key, StringBuilder value,
      boolean hasValue) {
    // Empty keys and text without '=' are skipped, but "a=;" still stores an empty string.
    if (key.length() > 0 && hasValue) {
      result.addProperty(key.toString(), value.toString());
    }
  }

  @Override
  public String createConfigurationString(Configuration configuration) {
    StringBuilder sb = new StringBuilder();
    if (configuration == null) {
      return sb.toString();
    }
    for (Iterator<?> it = configuration.getKeys(); it.hasNext();) {
      String key = (String) it.next();
      Object value = configuration.getProperty(key);
      if (value instanceof Collection) {
        for (Object v : (Collection<?>) value) {
          appendPair(sb, key, v);
        }
      } else {
        appendPair(sb, key, value);
      }
    }
    return sb.toString();
  }

  private static void appendPair(StringBuilder sb, String key, Object value) {
    // Null values, including null list members, write nothing.
    if (value == null) {
      return;
    }
    sb.append(escape(key)).append('=').append(escape(String.valueOf(value))).append(';');
  }

  private static String escape(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' || c == ';' || c == '=') {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }
}
