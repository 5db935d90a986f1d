package org.brarimex.filters3.extractor.javaprop;

import java.util.regex.Pattern;

import org.brarimex.filters3.common.DatatypeNames;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * Java properties whose values are HTML ("javaprop-html"): tags, and entities other than the XML
 * ones, are kept as placeholders; the text is read with its entities resolved, as the merger
 * writes it back XML-escaped.
 */
public class HtmlExtractor extends Extractor {

    /**
     * The lookahead leaves &amp; &lt; &gt; &quot; and &apos; in the text for decode to resolve;
     * any other named entity, such as &nbsp;, becomes a placeholder.
     */
    private static final Pattern TAG = Pattern
        .compile("<[^<>]+>|&(?!(?:amp|lt|gt|quot|apos);)[A-Za-z][A-Za-z0-9]*;");

    @Override
    protected String getDatatype() {
        return DatatypeNames.FORMAT_JAVAPROP_HTML;
    }

    @Override
    protected Pattern getTagPattern() {
        return TAG;
    }

    @Override
    protected String decode(String raw) {
        // The base decoding runs first, then the XML entities left outside placeholders become
        // characters.
        return XmlUtils.decodeXmlEntities(super.decode(raw));
    }
}
