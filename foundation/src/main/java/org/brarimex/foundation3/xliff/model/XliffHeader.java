/*
 * Edits an XLIFF header element in place, adding tools and phases while keeping the skeleton
 * first: a new phase-group goes right after the skeleton, and tools go right after the phase-group
 * or, without one, after the skeleton. Tools and phases are looked up by id or name, so adding one
 * twice is skipped. The export methods give namespace-free copies of the tool or phase elements'
 * attributes as XML text.
 */
package org.brarimex.foundation3.xliff.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.brarimex.foundation3.xliff.XliffTag;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/** The XLIFF header's phase-group and tools: who worked on the document, with what. */
public class XliffHeader {
  private final Element _header;

  XliffHeader(Element header) {
    _header = header;
  }

  /** Adds a tool unless one with the id is there. */
  public void addTool(String toolId, String toolName, String toolVersion) {
    for (Element tool : getTools()) {
      // A null toolId matches no tool, so such a tool is always added.
      if (toolId != null && toolId.equals(tool.attributeValue("tool-id"))) {
        return;
      }
    }
    Element tool = DocumentHelper.createElement(TxlfXml.q(XliffTag.TOOL));
    set(tool, "tool-id", toolId);
    set(tool, "tool-name", toolName);
    set(tool, "tool-version", toolVersion);
    Element group = TxlfXml.child(_header, XliffTag.PHASE_GROUP);
    if (group == null) {
      insertAfterSkeleton(tool);
    } else {
      // Each new tool goes directly after the group, so the newest tool comes before the ones
      // added earlier.
      _header.content().add(_header.content().indexOf(group) + 1, tool);
    }
  }

  /** Adds a phase unless one with the name is there. */
  public void addPhase(String phaseName, String processName, String companyName,
      String contactName, String contactEmail, String contactPhone, String toolId, String jobId,
      Date date) {
    // A null phase name matches nothing in hasPhase, so such a phase is always added.
    if (hasPhase(phaseName)) {
      return;
    }
    Element group = TxlfXml.child(_header, XliffTag.PHASE_GROUP);
    if (group == null) {
      group = DocumentHelper.createElement(TxlfXml.q(XliffTag.PHASE_GROUP));
      insertAfterSkeleton(group);
    }
    // New phases are appended, so the phase-group keeps the order in which phases were added.
    Element phase = group.addElement(TxlfXml.q(XliffTag.PHASE));
    set(phase, "phase-name", phaseName);
    set(phase, "process-name", processName == null ? phaseName : processName);
    set(phase, "company-name", companyName);
    set(phase, "contact-name", contactName);
    set(phase, "contact-email", contactEmail);
    set(phase, "contact-phone", contactPhone);
    set(phase, "tool-id", toolId);
    set(phase, "job-id", jobId);
    set(phase, "date", date == null ? null : formatDate(date));
  }

  public boolean hasPhase(String phaseName) {
    for (Element phase : getPhases()) {
      if (phaseName != null && phaseName.equals(phase.attributeValue("phase-name"))) {
        return true;
      }
    }
    return false;
  }

  /** The phases in a phase-group element without namespace, or null when there are none. */
  public String getPhasesAsXml() {
    return export("phase-group", getPhases());
  }

  /** The tools in a tool-group element without namespace, or null when there are none. */
  public String getToolsAsXml() {
    return export("tool-group", getTools());
  }

  private static String export(String groupName, List<Element> elements) {
    if (elements.isEmpty()) {
      return null;
    }
    // The group and copies are made with plain names, which drops the XLIFF namespace; only
    // attributes are copied, not children or text.
    Element group = DocumentHelper.createElement(groupName);
    for (Element e : elements) {
      Element copy = group.addElement(e.getName());
      for (org.dom4j.Attribute a : e.attributes()) {
        copy.addAttribute(a.getName(), a.getValue());
      }
    }
    return TxlfXml.toXml(group);
  }

  List<Element> getPhases() {
    return TxlfXml.children(TxlfXml.child(_header, XliffTag.PHASE_GROUP), XliffTag.PHASE.tag());
  }

  List<Element> getTools() {
    return new ArrayList<>(TxlfXml.children(_header, XliffTag.TOOL.tag()));
  }

  /** XLIFF 1.2 dates: "yyyy-MM-ddTHH:mm:ssZ" in UTC. */
  static String formatDate(Date date) {
    // A new formatter per call, since SimpleDateFormat is not thread-safe; e.g. the epoch (0 ms)
    // gives "1970-01-01T00:00:00Z".
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.ROOT);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(date);
  }

  private void insertAfterSkeleton(Element e) {
    Element skl = TxlfXml.child(_header, XliffTag.SKELETON);
    // Without a skeleton the element becomes the header's first child; with one it goes right
    // after it, so the skeleton stays first.
    _header.content().add(skl == null ? 0 : _header.content().indexOf(skl) + 1, e);
  }

  private static void set(Element e, String name, String value) {
    // Null values leave the attribute out instead of writing an empty one.
    if (value != null) {
      e.addAttribute(name, value);
    }
  }
}
