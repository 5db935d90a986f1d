package org.brarimex.filters3.extractor.htmlplus;

/**
 * The HTML extraction settings; JSP, ASP and ColdFusion code is not extracted, so it needs none of
 * its own.
 */
public class ExtractionRules extends org.brarimex.filters3.extractor.html.ExtractionRules
{
}
