package org.brarimex.filters3.xliff.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Describes a named attribute with an optional regex rewrite, which is used only when both a
 * pattern and a replacement are set.
 */
public abstract class Attribute {

   private String name;
   private String rewriteRegexp;
   private String rewriteReplacement;
   private Pattern rewriteRegexpPattern;

   public Attribute(String name) {
      this.name = name;
   }

   /**
    * Gets the name value for this Attribute.
    *
    * @return name
    */
   public String getName() {
      return name;
   }

   /**
    * Sets the name value for this Attribute.
    *
    * @param name
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Gets the preservation rewriteRegexp value for this Attribute.
    *
    * @return preservation rewriteRegexp value.
    */
   public String getRewriteRegexp() {
      return rewriteRegexp;
   }

   /**
    * Sets the preservation rewriteRegexp value for this Attribute.
    *
    * @param rewriteRegexp
    */
   public void setRewriteRegexp(String rewriteRegexp) {
      this.rewriteRegexp = rewriteRegexp;

      // An empty or null regexp leaves the old compiled pattern in place, so clearing the string
      // does not clear the pattern.
      if (StringUtils.isNotEmpty(rewriteRegexp)) {
         // DOTALL lets "." match line breaks, so a pattern can span multi-line attribute values.
         rewriteRegexpPattern = Pattern.compile(rewriteRegexp, Pattern.DOTALL);
      }
   }

   /**
    * The pattern is not checked for null here; use isRewriteEnabled or isTextMatchesRewritePattern
    * first.
    */
   public Matcher getRewritePatternMarcher(String text) {
      return rewriteRegexpPattern.matcher(text);
   }

   public boolean isTextMatchesRewritePattern(String text) {
      if (rewriteRegexpPattern == null) {
         return false;
      }
      // matches() needs the whole text to match, e.g. "a+" matches "aaa" but not "aab".
      return rewriteRegexpPattern.matcher(text).matches();
   }

   /**
    * Gets the preservation rewriteReplacement value for this Attribute.
    *
    * @return preservation rewriteReplacement value.
    */
   public String getRewriteReplacement() {
      return rewriteReplacement;
   }

   /**
    * Sets the preservation rewriteReplacement value for this Attribute.
    *
    * @param rewriteReplacement
    */
   public void setRewriteReplacement(String rewriteReplacement) {
      this.rewriteReplacement = rewriteReplacement;
   }

   public boolean isRewriteEnabled() {
      // Both the regexp and the replacement must be non-empty; the replacement can't be empty, so
      // a rewrite can never delete text.
      return StringUtils.isNotEmpty(rewriteRegexp) && StringUtils.isNotEmpty(rewriteReplacement);
   }
}
