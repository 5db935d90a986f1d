/*
 * Reads the Markdown extraction options from a Commons Configuration into plain fields, which the
 * getters then expose. The getters return configured values only after setConfiguration has run
 * with a non-null argument. Until then every boolean is false and the string and both patterns are
 * null. These fallbacks differ from the coded defaults, which for example extract table headers.
 * Both optional regular expressions are compiled with DOTALL, so their matches may span line
 * breaks.
 */
package org.brarimex.filters3.markdown.filter;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

public class ExtractionRules
{
    public static final String   SOFT_LINE_BREAK_TYPE                      = "filter.markdown.softLineBreakType";
    public static final String   EXTRACT_TABLE_HEADER                      = "filter.markdown.extractTableHeader";
    public static final String   EXTRACT_IMAGE_ALT_TEXT                    = "filter.markdown.extract.imageAltText";
    public static final String   EXTRACT_IMAGE_LINK_VALUE                  = "filter.markdown.extract.imageLinkValue";
    public static final String   EXTRACT_IMAGE_TITLE                       = "filter.markdown.extract.imageTitle";
    public static final String   EXTRACT_URL_VALUE                         = "filter.markdown.extract.urlValue";
    public static final String   EXTRACT_URL_TITLE                         = "filter.markdown.extract.urlTitle";

    /**
     * These two keys start with filters.markdown rather than filter.markdown, so property files
     * must use that exact prefix.
     */
    public static final String   CONFIG_INLINE_TAG_REGEX                   = "filters.markdown.inline-tag-regex";
    public static final String   CONFIG_HTML_PAIRED_INLINE_TAG_REGEX       = "filters.markdown.html-paired-inline-tag-regex";

    /**
     * These are the allowed values of the soft-line-break setting; SOFT_LINE_BREAK_TAG is used
     * when the key is absent.
     */
    public static final String   SOFT_LINE_BREAK_TAG                       = "tag";
    public static final String   SOFT_LINE_BREAK_BREAK                     = "break";
    public static final String   SOFT_LINE_BREAK_NONE                      = "none";

    private String               breakAtSoftLineBreak;
    private boolean              extractTableHeader;
    private boolean              extractImageAltText;
    private boolean              extractImageLinkValue;
    private boolean              extractImageTitle;
    private boolean              extractUrlValue;
    private boolean              extractUrlTitle;

    /**
     * Both patterns stay null unless a non-empty regex is configured, so callers must treat null
     * as meaning there is no pattern.
     */
    private Pattern              internalTagPattern                        = null;
    private Pattern              htmlPairedInlineTagPattern                = null;

    public void setConfiguration(Configuration configuration)
    {
        final Logger logger = Logger.getLogger(ExtractionRules.class.getName());

        // A null argument leaves every field as it was, so a fresh object keeps the Java defaults
        // rather than the defaults coded below.
        if (configuration == null)
        {
            return;
        }

        breakAtSoftLineBreak = configuration.getString(SOFT_LINE_BREAK_TYPE, SOFT_LINE_BREAK_TAG);

        // Table headers are the only item extracted by default; the image and URL parts default to
        // false.
        extractTableHeader = configuration.getBoolean(EXTRACT_TABLE_HEADER, true);

        extractImageAltText = configuration.getBoolean(EXTRACT_IMAGE_ALT_TEXT, false);
        extractImageLinkValue = configuration.getBoolean(EXTRACT_IMAGE_LINK_VALUE, false);
        extractImageTitle = configuration.getBoolean(EXTRACT_IMAGE_TITLE, false);

        extractUrlValue = configuration.getBoolean(EXTRACT_URL_VALUE, false);
        extractUrlTitle = configuration.getBoolean(EXTRACT_URL_TITLE, false);

        String inlineTagRegexp = configuration.getString(CONFIG_INLINE_TAG_REGEX, null);
        // An empty or missing value leaves the earlier pattern in place, so a later call cannot
        // clear a pattern set before. This compile is not inside the try below, so a syntax error
        // here reaches the caller.
        if (StringUtils.isNotEmpty(inlineTagRegexp))
        {
            internalTagPattern = Pattern.compile(inlineTagRegexp, Pattern.DOTALL);
        }

        String htmlPairedInlineTagRegexp = configuration.getString(CONFIG_HTML_PAIRED_INLINE_TAG_REGEX, null);
        try
        {
            if (StringUtils.isNotEmpty(htmlPairedInlineTagRegexp))
            {
                htmlPairedInlineTagPattern = Pattern.compile(htmlPairedInlineTagRegexp, Pattern.DOTALL);
            }
        }
        catch (PatternSyntaxException ex)
        {
            // A bad paired-tag regex only logs a warning; the field keeps its earlier value, which
            // is null on the first call.
            logger.log(Level.WARNING,
                            String.format("Error compiling HTML inline paired tags regex pattern: %s%n%s",
                                            ex.getMessage(), "Using default config instead."));
        }
    }

    public String getSoftLineBreakType()
    {
        // Returns null until setConfiguration has run with a non-null configuration; after that it
        // returns the configured string, which is "tag" when the key is absent.
        return breakAtSoftLineBreak;
    }

    public boolean isExtractTableHeader()
    {
        return extractTableHeader;
    }

    public boolean isExtractImageAltText()
    {
        return extractImageAltText;
    }

    public boolean isExtractImageLinkValue()
    {
        return extractImageLinkValue;
    }

    public boolean isExtractImageTitle()
    {
        return extractImageTitle;
    }

    public boolean isExtractUrlValue()
    {
        return extractUrlValue;
    }

    public boolean isExtractUrlTitle()
    {
        return extractUrlTitle;
    }

    public Pattern getInternalTagPattern()
    {
        return internalTagPattern;
    }

    public Pattern getHTMLInlinePairedTagPattern()
    {
        return htmlPairedInlineTagPattern;
    }
}
