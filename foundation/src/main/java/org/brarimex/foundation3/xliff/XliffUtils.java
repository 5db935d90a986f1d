package org.brarimex.foundation3.xliff;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent;

/** Helpers the filters use on TXLF documents. */
public final class XliffUtils {

  /**
   * Holds static helpers only.
   */
  private XliffUtils() {
  }

  /** The skeleton kept in the document, or null when it has none. */
  public static String getSkeleton(XliffDocument document) throws IOException {
    return document.getSkeletonText();
  }

  public static List<TextHolder> getContentAsList(XliffTranslatedParagraphContent content) {
    return content.getTextHolders();
  }

  public static List<TextHolder> getContentAsList(AbstractXliffContent content) {
    // Returns a new list, so adding or removing items leaves the content's holders unchanged.
    return new ArrayList<>(content.getTextHolders());
  }

  /** The MD5 digest of the stream as lower-case hex; the stream is read to its end, not closed. */
  public static String getMd5Checksum(InputStream in) throws IOException {
    MessageDigest md5;
    try {
      md5 = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException ex) {
      // MD5 must be present on every Java platform, so this branch is not expected to run.
      throw new IllegalStateException(ex);
    }
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1;) {
      md5.update(buffer, 0, n);
    }
    StringBuilder sb = new StringBuilder();
    for (byte b : md5.digest()) {
      // The mask maps the signed byte to 0-255, so -1 prints "ff" and the result is always 32
      // characters.
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }
}
