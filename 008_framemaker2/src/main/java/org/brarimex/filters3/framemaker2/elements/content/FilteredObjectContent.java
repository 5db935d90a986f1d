/*
 * Contract for a three-part split of a MIF object list into leading, main and trailing parts, each
 * filled by append calls and read back through getters.
 */
package org.brarimex.filters3.framemaker2.elements.content;

import java.util.List;

import org.brarimex.filters3.framemaker2.elements.MifObject;

public interface FilteredObjectContent {

	void addToLeadingContent(List<MifObject> mifObjects);

	void addToMainContent(List<MifObject> mifObjects);

	void addToTrailingContent(List<MifObject> mifObjects);

	List<MifObject> getLeadingContent();

	List<MifObject> getMainContent();

	List<MifObject> getTrailingContent();

}
