package org.brarimex.filters3.extractor.htmllexer;

import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Node;

/**
 * Simplifies node lists. getTagLists returns the result once simplify has run.
 */
public interface Simplifier
{
    public void setConfiguration(Configuration config);

    /**
     * Must run before getTagLists, whose lists are the result of this call.
     */
    public void simplify();

    /**
     * Read only after simplify; before that the lists do not hold the simplified nodes.
     */
    public ArrayList<ArrayList<Node>> getTagLists();
}
