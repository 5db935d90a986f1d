/*
 * Describes what an extractor is given for one job: the content as bytes or as a string, its
 * source file and codeset, output encoding, line-ending and BOM choices, locale, datatype and
 * extraction rules.
 */
package org.brarimex.filters3.common;

import java.util.Properties;

import org.brarimex.foundation.locale.Locale;

public interface ExtractorInput {
    public byte[] getInputBytes();
    public String getInputString();

    /**
     * @return the path to the input file from which input stream/string was read.
     */
    public String getInputFile();
    public void setInputFile(String inputFile);

    public String getCodeset();
    public void setCodeset(String codeset);
    
    public String getTargetEncoding();
    public String getEol();
    public boolean getBOM();
    
    public Locale getLocale();

    public String getDatatype();
    
    public Properties getRules();

    public String getFilename();
}
