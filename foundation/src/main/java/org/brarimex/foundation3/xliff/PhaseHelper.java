package org.brarimex.foundation3.xliff;

import java.util.Date;

import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffHeader;

/** Registers workflow phases in a document's header and exports phases and tools as XML. */
public final class PhaseHelper {

  private PhaseHelper() {
  }

  /** Adds the phase (process name = phase name) unless the header has it. */
  public static void registerPhase(XliffDocument document, String phaseName, Date date) {
    document.getHeader().addPhase(phaseName, phaseName, null, null, null, null, null, null, date);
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
