/*
 * Holds the compiled patterns and settings for one regexp extraction rule. Text is delimited by a
 * prefix pattern and an optional suffix pattern, with optional patterns for finding a maxlen, plus
 * datatype, type, maxlen, custom attribute rules and an extension. A separate header pattern, with
 * a scan length, serves rules built from a single string. Every pattern is compiled with DOTALL,
 * so "." also matches line breaks. Which patterns are null depends on the constructor used, and
 * the matcher helpers require their pattern to be set.
 */
package org.brarimex.filters3.extractor.regexp;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class Rule {
    private Pattern prefix;

    private Pattern suffix;

    /**
     * Defaults to the empty string, while type stays null until it is set.
     */
    private String datatype = "";

    private String type;

    private int maxlen = 0;

    private Pattern maxlenPrefix;

    private Pattern maxlenSuffix;
    
    private List<CustomAttributeRule> customAttributeRules;
    
    private Pattern headerPattern;
    
    /**
     * Default scan length; setHeaderLength never lets it fall below this value.
     */
    private int headerLength = 1024;

    private String extension;

    public Rule() {

    }

    /**
     * Header-only rule: prefix and suffix stay null, so getPrefixMatcher and getSuffixMatcher must
     * not be called on it.
     */
    public Rule(String headerPattern) {
        this.headerPattern = Pattern.compile(headerPattern, Pattern.DOTALL);
    }
    
    /**
     * The prefix is always compiled, so it must be non-null, because Pattern.compile throws
     * NullPointerException on null. A null or empty suffix leaves suffix null.
     */
    public Rule(String prefix, String suffix) {
        this.prefix = Pattern.compile(prefix, Pattern.DOTALL);
        if (!StringUtils.isEmpty(suffix)) {
            this.suffix = Pattern.compile(suffix, Pattern.DOTALL);
        }
    }

    /**
     * Chains to the prefix/suffix constructor first. The maxlen patterns are compiled only when
     * they are non-empty and otherwise stay null, so callers must check getMaxlenPrefix and
     * getMaxlenSuffix for null.
     */
    public Rule(String prefix, String suffix, String datatype, String type,
            int maxlen, String maxlenPrefix, String maxlenSuffix, List<CustomAttributeRule> customAttributeRules) {
        this(prefix, suffix);
        this.datatype = datatype;
        this.type = type;
        this.maxlen = maxlen;
        this.customAttributeRules = customAttributeRules;
        if (!StringUtils.isEmpty(maxlenPrefix)) {
            this.maxlenPrefix = Pattern.compile(maxlenPrefix, Pattern.DOTALL);
        }
        if (!StringUtils.isEmpty(maxlenSuffix)) {
            this.maxlenSuffix = Pattern.compile(maxlenSuffix, Pattern.DOTALL);
        }
    }
    
    public List<CustomAttributeRule> getCustomAttributeRules() {
        return customAttributeRules;
    }

    public String getDatatype() {
        return datatype;
    }

    public String getExtension() {
        return extension;
    }

    public int getHeaderLength() {
        return headerLength;
    }
    
    /**
     * Requires headerPattern, which only the single-string constructor sets; on other rules the
     * dereference throws NullPointerException.
     */
    public Matcher getHeaderMatcher(String text) {
        return this.headerPattern.matcher(text);
    }
    
    public Pattern getHeaderPattern() {
        return this.headerPattern;
    }

    public int getMaxlen() {
        return maxlen;
    }

    public Pattern getMaxlenPrefix() {
        return maxlenPrefix;
    }

    public Pattern getMaxlenSuffix() {
        return maxlenSuffix;
    }

    public Pattern getPrefix() {
        return prefix;
    }

    public Matcher getPrefixMatcher(String text) {
        return this.prefix.matcher(text);
    }

    public Pattern getSuffix() {
        return suffix;
    }

    /**
     * Requires a suffix; check getSuffix() for null first, since an empty suffix is never
     * compiled.
     */
    public Matcher getSuffixMatcher(String text) {
        return this.suffix.matcher(text);
    }

    public String getType() {
        return type;
    }
    
    public void setCustomAttributeRules(
            List<CustomAttributeRule> customAttributeRules) {
        this.customAttributeRules = customAttributeRules;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
    
    public void setHeaderLength(int headerLength) {
        // Clamps to a floor of 1024: 500 becomes 1024, while 4096 stays 4096.
        this.headerLength = Math.max(1024, headerLength);
    }

    public void setMaxlen(int maxlen) {
        this.maxlen = maxlen;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    @Override
    public String toString() {
        // Null patterns print as empty, e.g. prefix "<b>" with no suffix gives "[prefix=<b>,
        // suffix=]".
        return "[prefix=" + (this.prefix != null ? this.prefix.pattern() : "") + ", suffix=" + (this.suffix != null ? this.suffix.pattern() : "") + "]";
    }

    /**
     * Prints prefix and suffix lines, then each custom attribute rule's name, prefix and suffix
     * followed by its rewrite pattern and replacement pairs. customAttributeRules must be non-null
     * here, which only the full constructor or the setter provides.
     */
    public String toDebugString() {
        StringBuffer sb = new StringBuffer();
        
        sb.append("prefix=").append(this.prefix != null ? this.prefix.pattern() : "").append("\n");
        sb.append("suffix=").append(this.suffix != null ? this.suffix.pattern() : "").append("\n");
        
        for (CustomAttributeRule crule : customAttributeRules) {
            sb.append("[custom name=").append(crule.getName()).append("\n");
            sb.append(" custom prefix=").append(crule.getPrefix()).append("\n");
            sb.append(" custom suffix=").append(crule.getSuffix()).append("\n");

            for (CustomAttributeRule.RewriteRegexp regexp : crule.getRewriteRegexps()) {
                sb.append(" [rewrite regexp=");
                sb.append(regexp.getRewritePattern()).append("\n");
                sb.append(" [rewrite replacement=");
                sb.append(regexp.getRewriteReplacement()).append("]\n");
            }
        }
        
        return sb.toString();
    }
}
