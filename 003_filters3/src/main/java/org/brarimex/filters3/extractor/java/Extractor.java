package org.brarimex.filters3.extractor.java;

/**
 * Extractor of Java source files (datatype "java"). String literals and comments of Java follow
 * the lexical rules of JavaScript, so the JavaScript extractor takes out the translatable string
 * literals; ExtractorFactory pairs both with the JavaScript codec.
 */
public class Extractor extends org.brarimex.filters3.extractor.javascript.Extractor {
}
