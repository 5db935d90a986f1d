/*
 * Drives one extraction entirely in memory. The rules become a Properties object, and the input
 * string goes to the extractor with a fixed US locale and UTF-8 codeset. After extract(), the
 * output's pseudo-DOM is walked once to fill texts and all. Because skeleton text and every string
 * of a segment go into all, comparing all with the input checks that extraction loses nothing.
 */
package org.brarimex.filters3.extractor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.filters3.common.BaseExtractor;
import org.brarimex.filters3.common.ExtractorFactory;
import org.brarimex.filters3.common.ExtractorInputImpl;
import org.brarimex.filters3.common.ExtractorOutputImpl;
import org.brarimex.filters3.pseudodom.DocumentElement;
import org.brarimex.filters3.pseudodom.Segmentable;
import org.brarimex.filters3.pseudodom.SkeletonElement;
import org.brarimex.filters3.pseudodom.TagGenerator;
import org.brarimex.foundation.locale.Locale;

/**
 * Runs the extractor of a datatype over a string. texts holds the text of each translatable or
 * localizable element (inline tags left out), all the text of every element in order.
 */
public class ExtractRun
{
    public final List<String> texts = new ArrayList<>();
    public final StringBuilder all = new StringBuilder();

    public ExtractRun(String datatype, String in, String... rules) throws Exception
    {
        // The factory's extractor for the datatype must be a BaseExtractor, or the cast fails.
        this((BaseExtractor) new ExtractorFactory().createExtractor(datatype), datatype, in, rules);
    }

    public ExtractRun(BaseExtractor extractor, String datatype, String in, String... rules) throws Exception
    {
        Properties p = new Properties();
        for (String r : rules)
        {
            // Each rule is split at its first '=', so the value may itself contain '=' or be
            // empty; a rule without '=' makes substring throw.
            p.setProperty(r.substring(0, r.indexOf('=')), r.substring(r.indexOf('=') + 1));
        }
        extractor.setFactory(new ExtractorFactory());
        extractor.setConfiguration(new BaseConfiguration());
        ExtractorInputImpl input = new ExtractorInputImpl();
        input.setInputString(in);
        input.setDatatype(datatype);
        input.setLocale(Locale.US);
        input.setCodeset("UTF-8");
        input.setRules(p);
        ExtractorOutputImpl output = new ExtractorOutputImpl("en-US", "test", datatype, 0, null);
        // init must come before extract, which fills the output's pseudo-DOM.
        extractor.init(input, output);
        extractor.extract();
        for (Iterator<DocumentElement> it = output.getPseudoDom().iterator(); it.hasNext();)
        {
            DocumentElement e = it.next();
            if (e instanceof SkeletonElement)
            {
                all.append(((SkeletonElement) e).getSkeleton());
                continue;
            }
            StringBuilder b = new StringBuilder();
            // Assumes start and end markers alternate. Example: content One , StartTag, <b>,
            // EndTag, two, StartTag, </b>, EndTag, . gives the text One two. while all gets One
            // <b>two</b>.
            boolean inTag = false;
            for (Object o : ((Segmentable) e).getContent())
            {
                if (o instanceof String)
                {
                    all.append((String) o);
                    if (!inTag)
                    {
                        b.append((String) o);
                    }
                }
                else if (o instanceof TagGenerator.StartTag || o instanceof TagGenerator.EndTag)
                {
                    // the source text of an inline tag stands between its start and end
                    inTag = !inTag;
                }
            }
            texts.add(b.toString());
        }
    }
}
