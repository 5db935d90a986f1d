/*
 * Script language codes; JSPExtractor passes EC_JAVA, here 5, to the handler.
 */
package org.brarimex.filters3.extractor.htmlplus;

interface HtmlConstants
{
    static final int EC_UNKNOWNSCRIPT = 0;
    static final int EC_JAVASCRIPT = 1;
    static final int EC_VBSCRIPT = 2;
    static final int EC_JAVA = 5;
}
