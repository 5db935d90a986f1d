package org.brarimex.filters3.extractor.htmllexer;

/**
 * Script language kinds, as in the html extractor. 0 means the language was not recognized.
 */
interface HtmlConstants {
   // script kinds
   int EC_UNKNOWNSCRIPT = 0;
   /**
    * Each kind has its own value; 0 stays reserved for an unrecognized language.
    */
   int EC_JAVASCRIPT    = 1;
   int EC_VBSCRIPT      = 2;
   int EC_JAVA          = 3;
}
