/*
 * Contract for turning a list of MIF objects into a leading, main and trailing split.
 */
package org.brarimex.filters3.framemaker2.elements.content.filter;

import java.util.List;

import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.content.FilteredObjectContent;

public interface ObjectContentFilter {

	FilteredObjectContent filterContent(List<MifObject> objectContent);

}
