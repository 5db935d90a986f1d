/*
 * Sets the target locale on every table element directly under a translationContent root. The
 * file-based process parses the file and runs the document-based process. It rewrites the file
 * only when that returns true, so files that fail to parse or have another root are left as they
 * were.
 */
package org.brarimex.filters3.postprocessor;

import java.io.IOException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation.locale.Locale;

public class MarriottPostProcessor extends AbstractXmlPostProcessor
{
    public void process(String fileName, Locale targetLocale, String targetEncodingIana) throws IOException
    {
        Document doc = getDocument(fileName, targetEncodingIana);
        if (process(doc, targetLocale, targetEncodingIana))
        {
            writeDocument(doc, fileName, targetEncodingIana);
        }
    }
    public boolean process(Document doc, Locale targetLocale, String targetEncodingIana)
    {
        if (doc == null)
        {
            return false;
        }
        
        Element root = doc.getRootElement();
        if (!root.getName().equals("translationContent"))
        {
            return false;
        }
        
        @SuppressWarnings("unchecked") List<Element> tables = root.elements("table");
        for (Element table : tables)
        {
            // dom4j replaces an existing locale attribute, so a second run still leaves one
            // attribute.
            table.addAttribute("locale", normalizeLocale(targetLocale));
        }
        
        return true;
    }
    private String normalizeLocale(Locale locale)
    {
        // Example: language "EN" with country "US" gives "en_US"; the country is appended as
        // given, and a null country gives just "en".
        String result = locale.getLanguage().toLowerCase(java.util.Locale.ROOT);
        if (locale.getCountry() != null)
        {
            result += "_" + locale.getCountry();
        }
        
        return result;
    }
}
