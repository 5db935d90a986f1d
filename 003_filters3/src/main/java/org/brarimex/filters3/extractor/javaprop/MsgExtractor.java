package org.brarimex.filters3.extractor.javaprop;

import java.util.regex.Pattern;

import org.brarimex.filters3.common.DatatypeNames;

/**
 * Java properties whose values are java.text.MessageFormat patterns ("javaprop-msg"): the
 * arguments ({0}, {1,number}) are kept as placeholders and a doubled quote reads as one.
 */
public class MsgExtractor extends Extractor {

    /**
     * Matches one brace pair with no braces inside. In {0,choice,1#{1}} only the inner {1} becomes
     * a placeholder.
     */
    private static final Pattern ARGUMENT = Pattern.compile("\\{[^{}]*\\}");

    @Override
    protected String getDatatype() {
        return DatatypeNames.FORMAT_JAVAPROP_MSG;
    }

    @Override
    protected Pattern getTagPattern() {
        return ARGUMENT;
    }
}
