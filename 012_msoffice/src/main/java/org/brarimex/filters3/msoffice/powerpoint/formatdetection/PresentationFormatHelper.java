/*
 * Finds the format of a presentation file through an Aspose presentation factory and converts
 * Aspose load format codes to save format codes. Every is* check and isSupported go through
 * getLoadFormat, which asks the shared static factory for the file's info, so each call reads the
 * file again. At class load the static blocks build a set of accepted load codes, plus read-only
 * extension and display-name lists and a display-name-to-extension map from PresentationFormat.
 * Callers get the same unmodifiable instances on every call, so adding to them or putting into
 * them throws UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.powerpoint.formatdetection;

import com.aspose.slides.IPresentationFactory;
import com.aspose.slides.PresentationFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class PresentationFormatHelper {
  private static final List<String> SUPPORTED_EXTENSIONS;

  private static final Map<String, String> SUPPORTED_PRETTY_NAME_EXTENSION_PAIRS;

  private static final List<String> SUPPORTED_PRETTY_NAMES;

  static {
    SUPPORTED_EXTENSIONS = Collections
        .unmodifiableList(createListOfSupportedExtensions());

    SUPPORTED_PRETTY_NAMES = Collections
        .unmodifiableList(createListOfSupportedPrettyNames());

    SUPPORTED_PRETTY_NAME_EXTENSION_PAIRS = Collections
        .unmodifiableMap(createSupportedPrettyNameExtensionPairsMap());
  }

  /**
   * Returns the load code Aspose reports for the file's absolute path. A null or missing file
   * returns 255 before the factory is used, so later checks such as isPpt never dereference a null
   * file. A file that exists but cannot be read goes to Aspose as it is, and whatever that call
   * throws propagates.
   */
  public static int getLoadFormat(final File presentationFile) {
    if ((presentationFile == null) || (!presentationFile.exists())) {
      // Aspose "unknown" load format code
      return 255;
    }

    int loadFormat = PRESENTATION_FACTORY
        .getPresentationInfo(presentationFile.getAbsolutePath()).getLoadFormat();

    return loadFormat;
  }

  /**
   * Maps a load code to the save code for writing the same kind of file. Most codes map to
   * themselves, but 1 gives 0, 6 (the code isPotx tests) gives 10, 8 gives 9 and 9 gives 11. Any
   * code without a case, including 255 from a missing file, throws PresentationFormatException
   * instead of returning a default.
   */
  public static int getSaveFormat(final int loadFormat) {
    int saveFormat = 0;

    // Maps Aspose load format codes to the matching Aspose save format codes
    switch (loadFormat) {
    case 1:
      saveFormat = 0;
      break;

    case 3:
      saveFormat = 3;
      break;

    case 4:
      saveFormat = 4;
      break;

    case 6:
      saveFormat = 10;
      break;

    case 7:
      saveFormat = 7;
      break;

    case 8:
      saveFormat = 9;
      break;

    case 9:
      saveFormat = 11;
      break;

    default:
      throw new PresentationFormatException(String.format(Messages.getString("PresentationFormatHelper.0"), //$NON-NLS-1$
          loadFormat));
    }

    return saveFormat;
  }

  public static List<String> getSupportedExtensions() {
    return SUPPORTED_EXTENSIONS;
  }

  public static Map<String, String> getSupportedPrettyNameExtensionPairs() {
    return SUPPORTED_PRETTY_NAME_EXTENSION_PAIRS;
  }

  public static List<String> getSupportedPrettyNames() {
    return SUPPORTED_PRETTY_NAMES;
  }

  public static boolean isPot(final File presentationFile) {
    return getLoadFormat(presentationFile) == 12;
  }

  public static boolean isPotm(final File presentationFile) {
    return getLoadFormat(presentationFile) == 9;
  }

  public static boolean isPotx(final File presentationFile) {
    return getLoadFormat(presentationFile) == 6;
  }

  public static boolean isPpsm(final File presentationFile) {
    return getLoadFormat(presentationFile) == 8;
  }

  public static boolean isPpsx(final File presentationFile) {
    return getLoadFormat(presentationFile) == 4;
  }

  /**
   * Load code 1 alone is not enough: a file whose extension is pot, compared without regard to
   * case, is excluded even when Aspose reports code 1. The && short-circuits, so a null file (code
   * 255) never reaches getAbsolutePath.
   */
  public static boolean isPpt(final File presentationFile) {
    return getLoadFormat(presentationFile) == 1
        && !FilenameUtils.getExtension(presentationFile.getAbsolutePath())
            .equalsIgnoreCase(PresentationFormat.POT.getExtension());
  }

  public static boolean isPptm(final File presentationFile) {
    return getLoadFormat(presentationFile) == 7;
  }

  public static boolean isPptx(final File presentationFile) {
    return getLoadFormat(presentationFile) == 3;
  }

  /**
   * A null or missing file yields 255, which is not in the set, so this returns false instead of
   * throwing.
   */
  public static boolean isSupported(final File presentationFile) {
    return SUPPORTED_LOAD_FORMATS.contains(getLoadFormat(presentationFile));
  }

  /**
   * The display-name list below adds the same formats in the same order, so index i of one list
   * matches index i of the other.
   */
  private static List<String> createListOfSupportedExtensions() {
    List<String> supportedExtensions = new ArrayList<String>();

    supportedExtensions.add(PresentationFormat.PPT.getExtension());
    supportedExtensions.add(PresentationFormat.PPTX.getExtension());
    supportedExtensions.add(PresentationFormat.PPSX.getExtension());
    supportedExtensions.add(PresentationFormat.PPSM.getExtension());
    supportedExtensions.add(PresentationFormat.PPTM.getExtension());
    supportedExtensions.add(PresentationFormat.POT.getExtension());
    supportedExtensions.add(PresentationFormat.POTM.getExtension());
    supportedExtensions.add(PresentationFormat.POTX.getExtension());

    return supportedExtensions;
  }

  private static List<String> createListOfSupportedPrettyNames() {
    List<String> supportedPrettyNames = new ArrayList<String>();

    supportedPrettyNames.add(PresentationFormat.PPT.getPrettyName());
    supportedPrettyNames.add(PresentationFormat.PPTX.getPrettyName());
    supportedPrettyNames.add(PresentationFormat.PPSX.getPrettyName());
    supportedPrettyNames.add(PresentationFormat.PPSM.getPrettyName());
    supportedPrettyNames.add(PresentationFormat.PPTM.getPrettyName());
    supportedPrettyNames.add(PresentationFormat.POT.getPrettyName());
    supportedPrettyNames.add(PresentationFormat.POTM.getPrettyName());
    supportedPrettyNames.add(PresentationFormat.POTX.getPrettyName());

    return supportedPrettyNames;
  }

  /**
   * Keys are display names and values are extensions; as a HashMap its iteration order is
   * unspecified, so use SUPPORTED_PRETTY_NAMES when order matters.
   */
  private static Map<String, String> createSupportedPrettyNameExtensionPairsMap() {
    Map<String, String> map = new HashMap<String, String>();

    map.put(PresentationFormat.PPT.getPrettyName(),
        PresentationFormat.PPT.getExtension());

    map.put(PresentationFormat.PPTX.getPrettyName(),
        PresentationFormat.PPTX.getExtension());

    map.put(PresentationFormat.PPSX.getPrettyName(),
        PresentationFormat.PPSX.getExtension());

    map.put(PresentationFormat.PPSM.getPrettyName(),
        PresentationFormat.PPSM.getExtension());

    map.put(PresentationFormat.PPTM.getPrettyName(),
        PresentationFormat.PPTM.getExtension());

    map.put(PresentationFormat.POT.getPrettyName(),
        PresentationFormat.POT.getExtension());

    map.put(PresentationFormat.POTX.getPrettyName(),
        PresentationFormat.POTX.getExtension());

    map.put(PresentationFormat.POTM.getPrettyName(),
        PresentationFormat.POTM.getExtension());

    return map;
  }

  /**
   * Shared by all getLoadFormat calls; it is declared after the first static block, but that block
   * does not use it, and class initialization finishes before any static method here runs.
   */
  private static final IPresentationFactory PRESENTATION_FACTORY = new PresentationFactory();

  private static final Set<Integer> SUPPORTED_LOAD_FORMATS;

  static {
    // Aspose load format codes accepted by this filter
    SUPPORTED_LOAD_FORMATS = new HashSet<Integer>();
    // The set holds seven codes, the same seven that getSaveFormat maps, so any file isSupported
    // accepts also has a save code.
    SUPPORTED_LOAD_FORMATS.add(1);

    SUPPORTED_LOAD_FORMATS.add(3);
    SUPPORTED_LOAD_FORMATS.add(4);

    SUPPORTED_LOAD_FORMATS.add(8);
    SUPPORTED_LOAD_FORMATS.add(7);

    SUPPORTED_LOAD_FORMATS.add(9);
    SUPPORTED_LOAD_FORMATS.add(6);
  }
}
