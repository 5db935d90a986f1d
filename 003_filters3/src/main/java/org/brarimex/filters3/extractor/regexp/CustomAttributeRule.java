package org.brarimex.filters3.extractor.regexp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Class representing custom html attribute replacement rule.
 */
public class CustomAttributeRule {

    /**
     * Name of element to which the rule should be applied.
     */
    private String name;

    /**
     * Prefix pattern it will match lines before the suffix,
     * DOTALL is used.
     */
    private Pattern prefix;

    /**
     * Suffix pattern it will match lines with pattern.
     */
    private Pattern suffix;

    /**
     * List of Regular expressions matched and replaced in each matched
     * attribute value.
     */
    private List<RewriteRegexp> regexps;

    public static class RewriteRegexp {

        /**
         * Pattern used to rewrite the text found between any elements matched
         * by prefix and suffix patterns.
         */
        private Pattern rewritePattern;

        /**
         * Replacement string used to rewrite the matched text.
         * rewritePattern must also be set.
         */
        private String rewriteReplacement;

        public RewriteRegexp(String pattern, String replacement) {
            // A blank pattern leaves rewritePattern null while the replacement is still kept, so
            // callers must check getRewritePattern for null before rewriting.
            if (StringUtils.isNotBlank(pattern)) {
                // DOTALL lets the rewrite pattern match across line breaks inside an attribute
                // value.
                this.rewritePattern = Pattern.compile(pattern, Pattern.DOTALL);
            }
            this.rewriteReplacement = replacement;
        }

        public Pattern getRewritePattern() {
            return rewritePattern;
        }

        public String getRewriteReplacement() {
            return rewriteReplacement;
        }
    }

    public CustomAttributeRule(final String name, final String prefix, final String suffix, final String rewritePattern, final String rewriteReplacement) {
        this.name = name;
        // Prefix and suffix are compiled eagerly, so a null or invalid pattern fails construction
        // rather than first use.
        this.prefix = Pattern.compile(prefix, Pattern.DOTALL);
        this.suffix = Pattern.compile(suffix, Pattern.DOTALL);
        this.regexps = new ArrayList<RewriteRegexp>();
        // Every rule starts with exactly one rewrite entry, possibly with a null pattern;
        // addRewriteRegexp appends further ones in order.
        this.regexps.add(new RewriteRegexp(rewritePattern, rewriteReplacement));
    }

    public Pattern getPrefix() {
        return this.prefix;
    }

    public Matcher getPrefixMatcher(String line) {
        return this.prefix.matcher(line);
    }

    public Pattern getSuffix() {
        return this.suffix;
    }

    public Matcher getSuffixMatcher(String line) {
        return this.suffix.matcher(line);
    }

    public String getName() {
        return this.name;
    }

    public List<RewriteRegexp> getRewriteRegexps() {
        // The live list is returned, so changes made by callers affect this rule.
        return this.regexps;
    }

    public void addRewriteRegexp(String rewritePattern, String rewriteReplacement) {
        this.regexps.add(new RewriteRegexp(rewritePattern, rewriteReplacement));
    }

    @Override
    public String toString() {
        // Only name and the two boundary patterns appear here; rewrite entries are left out.
        return "[name=" + name + " prefix=" + prefix.pattern() + ", suffix=" + suffix.pattern() + "]";
    }

}
