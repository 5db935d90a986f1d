package org.brarimex.filters3.common;

/**
 * Names of recognized XML context types.
 */
public class ContextTypeNames {

  /** Normal XML tag context */
  public static final String CONTEXT_XML = "XML";

  /** Embedded XML tag context */
  public static final String CONTEXT_XML_EMBEDDED = "XML-EMBED";

  /** XML CDATA context */
  public static final String CONTEXT_XML_CDATA = "XML-CDATA";

  /** Normal XML attribute context */
  public static final String CONTEXT_XML_ATTR = "XML-ATTR";

  /** Embedded XML attribute context type 1 */
  public static final String CONTEXT_XML_ATTR1 = "XML-ATTR1";

  /** Embedded XML attribute context type 2 */
  public static final String CONTEXT_XML_ATTR2 = "XML-ATTR2";
}
