/*
 * Script language codes with the same names as in HtmlConstants, except that EC_JAVA is 3 here,
 * not 5.
 */
package org.brarimex.filters3.extractor.htmlplus;

interface ScriptConstants
{
    public static final int EC_UNKNOWNSCRIPT = 0;
    public static final int EC_JAVASCRIPT = 1;
    public static final int EC_VBSCRIPT = 2;
    public static final int EC_JAVA = 3;
}
