/*
 * Enumerates the presentation formats, each pairing a lowercase extension without a dot with a
 * display name that ends in a wildcard filter such as (*.ppt). PresentationFormatHelper builds its
 * extension list, display-name list and name-to-extension map from these constants.
 */
package org.brarimex.filters3.msoffice.powerpoint.formatdetection;

public enum PresentationFormat {
  PPT("ppt", "MS PowerPoint Presentation (*.ppt)"),
  PPTX("pptx", "MS PowerPoint 2007 Presentation (*.pptx)"),
  PPS("pps", "MS PowerPoint 97-2003 Show (*.pps)"),
  PPSX("ppsx", "MS PowerPoint Show (*.ppsx)"),
  PPSM("ppsm", "MS PowerPoint Macro-Enabled Show (*.ppsm)"),
  PPTM("pptm", "MS PowerPoint Macro-Enabled Presentation (*.pptm)"),
  POT("pot", "MS PowerPoint 97-2003 Template (*.pot)"),
  POTX("potx", "MS PowerPoint Template (*.potx)"),
  POTM("potm", "MS PowerPoint Macro-Enabled Template (*.potm)");

  private PresentationFormat(final String extension, final String prettyName) {
    _extension = extension;
    _prettyName = prettyName;
  }

  public String getExtension() {
    return _extension;
  }

  public String getPrettyName() {
    return _prettyName;
  }

  private String _extension;

  private String _prettyName;
}
