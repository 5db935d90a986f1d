/*
 * Contract for simplifying element runs: takes a configuration, runs simplify, and exposes the
 * resulting nested element lists.
 */
package org.brarimex.filters3.extractor.html;

import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;

public interface Simplifier
{
    public void setConfiguration(Configuration config);

    public void simplify();

    public ArrayList<ArrayList<HtmlObjects.HtmlElement>> getTagLists();
}
