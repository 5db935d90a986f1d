/*
 * Collects namespace prefixes and paths in two lists and writes them as an ENamespace block,
 * pairing each prefix with the path at the same index. The add methods append to the live lists,
 * so entries must be added in matching order for the pairs to line up.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class ElementNamespace implements MifObject {

    private List<String> _prefixes = new ArrayList<String>();
    private List<String> _paths = new ArrayList<String>();

    public void addToPaths(final String string) {
        getPaths().add(string);
    }

    public void addToPrefixes(final String string) {
        getPrefixes().add(string);
    }

    public MifObjectType getObjectType() {
        return MifObjectType.ELEMENT_NAMESPACE;
    }

    /**
     * @return the paths
     */
    public List<String> getPaths() {
        return _paths;
    }

    /**
     * @return the prefixes
     */
    public List<String> getPrefixes() {
        return _prefixes;
    }

    public String getStringRepresentation() {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<ENamespace \n");
        final List<String> namespacePrefixes = getPrefixes();
        final List<String> namespacePaths = getPaths();
        // Loops over the prefixes only: prefix i needs a path i, so fewer paths than prefixes
        // throws IndexOutOfBoundsException, and extra paths are not written. With no prefixes the
        // block is "<ENamespace \n>".
        for (int i = 0; i < namespacePrefixes.size(); i++) {
            stringBuilder.append("<ENamespacePrefix " + namespacePrefixes.get(i) + ">\n");
            stringBuilder.append("<ENamespacePath " + namespacePaths.get(i) + ">\n");
        }
        stringBuilder.append(">");
        return stringBuilder.toString();
    }

    public boolean isExtractable(final ExtractionSupport extractionSupport) {
        return false;
    }
}
