/*
 * Ensures a trans-unit has a target. When target is null and a segment source exists, a copy of
 * the source renamed to the target tag is appended and returned. Otherwise the given target, even
 * if null, comes back unchanged.
 */
package org.brarimex.filters3.xliff.common;

import org.dom4j.Element;
import org.brarimex.foundation3.xliff.XliffTag;

public class ElementUtils {

   private final static String TARGET = XliffTag.TARGET.tag();

   public static Element handleMissingTargetElement(Element transUnit, Element segsource, Element target) {
      if (target == null && segsource != null) {
         // Create new TRANSUNIT/TARGET node from a copy of the segment source
         target = segsource.createCopy();
         target.setName(TARGET);
         transUnit.add(target);
         return target;
      }
      else {
         return target;
      }
   }
}
