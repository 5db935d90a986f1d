/*
 * Gives access to the XLIFF result of an extraction, with or without a target locale, and fixes
 * the file extensions: txlf for XLIFF and skl for skeletons, each also in a dotted form.
 */
package org.brarimex.filters3.common;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;

public interface ExtractorOutput {
  public static final String XLIFF_EXTENSION = "txlf";
  public static final String DOT_XLIFF_EXTENSION = "." + XLIFF_EXTENSION;
  public static final String XLIFF_SKELETON_EXTENSION = "skl";
  public static final String DOT_XLIFF_SKELETON_EXTENSION = "."
      + XLIFF_SKELETON_EXTENSION;

  public XliffDocument getDocument();

  public XliffDocument getDocument(Locale targetLocale);

}
