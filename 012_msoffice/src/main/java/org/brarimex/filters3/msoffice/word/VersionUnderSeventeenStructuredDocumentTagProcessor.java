package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Node;
import com.aspose.words.NodeCollection;

public class VersionUnderSeventeenStructuredDocumentTagProcessor extends
		StructuredDocumentTagProcessor {

	/**
	 * A tag is valid only if none of its direct children has node type 5 or 28. An empty
	 * collection counts as valid.
	 */
	@Override
	boolean isSdtValid(NodeCollection<Node> childNodes) {

		for (Node node : childNodes) {

			// A child node of type 5 or 28 makes the tag invalid
			switch (node.getNodeType()) {

			case 5:
			case 28:
				return false;
			}
		}
		return true;
	}

}
