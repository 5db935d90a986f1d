package org.brarimex.filters3.extractor.regexp;

import java.util.regex.Pattern;

/**
 * A search and replace applied to extracted paragraph text (String.replaceAll). The search is
 * compiled on creation so that a bad expression gives a PatternSyntaxException there; a null
 * replacement counts as empty.
 */
public class FixRule
{
    private String search;
    private String replace;

    public FixRule(String search, String replace)
    {
        // The compiled pattern is thrown away. Only the syntax check matters, and replaceAll
        // compiles the string again.
        Pattern.compile(search);
        this.search = search;
        // The replacement follows replaceAll syntax, so $1 refers to a group, and a literal $ or \
        // must be escaped.
        this.replace = replace == null ? "" : replace;
    }

    public String getSearch()
    {
        return search;
    }

    public String getReplace()
    {
        return replace;
    }
}
