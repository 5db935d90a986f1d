// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

/** Revisions that one tracked change wrapper holds share one group. */
public class RevisionGroup {
	/**
	 * Unlike the Aspose class, this group carries no author, revision type or text.
	 */
	RevisionGroup() {
	}
}
