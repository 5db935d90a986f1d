package org.brarimex.foundation3.xliff;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffHeader;

/** Registers workflow phases in a document's header and exports phases and tools as XML. */
public final class PhaseHelper {

  /**
   * Holds static helpers only, so it is never instantiated.
   */
  private PhaseHelper() {
  }

  /**
   * Adds the next numbered phase of a base name: "base-N", N one above the highest "base-n" in the
   * header (1 when there is none), with the base name as process name.
   */
  public static void registerPhase(XliffDocument document, String phaseName, Date date) {
    // Phases already in the header decide the number. With "trans-1" and "trans-3" present, the
    // next is "trans-4": gaps are never reused.
    XliffHeader header = document.getHeader();
    // Pattern.quote makes regex characters in the base name match literally. String.valueOf turns
    // a header without phases into "null", which matches nothing, so the count starts at 1.
    Matcher m = Pattern.compile("phase-name=\"" + Pattern.quote(phaseName) + "-(\\d+)\"")
        .matcher(String.valueOf(header.getPhasesAsXml()));
    int next = 1;
    while (m.find()) {
      // Digits beyond the int range make parseInt throw NumberFormatException.
      next = Math.max(next, Integer.parseInt(m.group(1)) + 1);
    }
    // Only the phase name, the process name (the base name) and the date are set; the other phase
    // fields stay null.
    header.addPhase(phaseName + "-" + next, phaseName, null, null, null, null, null, null, date);
  }

  /** The header's phases as a phase-group element, or null when there are none. */
  public static String getPhasesAsXml(XliffHeader header) {
    return header.getPhasesAsXml();
  }

  /** The header's tools inside a tool-group element, or null when there are none. */
  public static String getToolsAsXml(XliffHeader header) {
    return header.getToolsAsXml();
  }
}
