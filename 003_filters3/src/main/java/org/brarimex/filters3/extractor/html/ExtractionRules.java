package org.brarimex.filters3.extractor.html;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.brarimex.filters3.extractor.regexp.AbstractRules;

/**
 * HTML extraction settings. Lists are comma separated and match in any case; a rule replaces the
 * default list:
 * <ul>
 * <li>inlinetags: tags that stay inside the text around them (default: the phrase tags)</li>
 * <li>whitepreservingtags (default: pre, textarea)</li>
 * <li>translatableattributes: "attribute" or "tag.attribute" (default: alt, title, summary, label,
 * placeholder)</li>
 * <li>eventhandlers: attributes that hold JavaScript (default: the common on... attributes)</li>
 * <li>nontranslatablemeta: meta names whose content stays in the skeleton (default: robots,
 * generator)</li>
 * <li>nontranslatable: "attribute=value" or "tag.attribute=value"; an element with such an
 * attribute is copied to the skeleton as a whole (default: translate=no, class=notranslate)</li>
 * <li>extractjavascript, extractmeta (default true), extractmetacharset, extractbrspecial,
 * extractbralways (default false)</li>
 * </ul>
 */
public class ExtractionRules extends AbstractRules
{
    private Set<String> m_inlineTags = set("a,abbr,acronym,b,bdo,big,br,cite,code,dfn,em,font,i,img,"
            + "kbd,q,s,samp,small,span,strike,strong,sub,sup,tt,u,var,wbr");
    private Set<String> m_whiteTags = set("pre,textarea");
    private Set<String> m_translatableAttributes = set("alt,title,summary,label,placeholder");
    private Set<String> m_eventHandlers = set("onabort,onblur,onchange,onclick,ondblclick,onerror,"
            + "onfocus,onkeydown,onkeypress,onkeyup,onload,onmousedown,onmousemove,onmouseout,"
            + "onmouseover,onmouseup,onreset,onresize,onselect,onsubmit,onunload");
    private Set<String> m_nonTranslatableMeta = set("robots,generator");
    private Set<String> m_nonTranslatable = set("translate=no,class=notranslate");
    private boolean m_extractJavascript = true;
    private boolean m_extractMeta = true;
    private boolean m_extractMetaCharset = false;
    private boolean m_extractBrSpecial = false;
    private boolean m_extractBrAlways = false;

    /**
     * Splits at commas and the blanks around them and lowercases with the root locale, so lookups
     * only need to lowercase their argument. Empty entries are dropped and duplicates merge: " Pre
     * , TEXTAREA,," gives {pre, textarea}.
     */
    private static Set<String> set(String list)
    {
        Set<String> result = new HashSet<String>();
        for (String s : Arrays.asList(list.toLowerCase(Locale.ROOT).split("\\s*,\\s*")))
        {
            if (s.trim().length() > 0)
            {
                result.add(s.trim());
            }
        }
        return result;
    }

    @Override
    protected void handleConfigKey(String key, Properties rules)
    {
        // A list key with an empty value gives an empty list, not the default. A flag key with an
        // empty value gives false.
        String value = rules.getProperty(key, "");
        // Keys match in any case; a key not named here is ignored.
        String k = key.toLowerCase(Locale.ROOT);
        // Only "true", in any case, is true; "yes", "1" or a typo turn the flag off.
        boolean on = Boolean.parseBoolean(value.trim());
        if (k.equals("inlinetags")) m_inlineTags = set(value);
        else if (k.equals("whitepreservingtags")) m_whiteTags = set(value);
        else if (k.equals("translatableattributes")) m_translatableAttributes = set(value);
        else if (k.equals("eventhandlers")) m_eventHandlers = set(value);
        else if (k.equals("nontranslatablemeta")) m_nonTranslatableMeta = set(value);
        else if (k.equals("nontranslatable")) m_nonTranslatable = set(value);
        else if (k.equals("extractjavascript")) m_extractJavascript = on;
        else if (k.equals("extractmeta")) m_extractMeta = on;
        else if (k.equals("extractmetacharset")) m_extractMetaCharset = on;
        else if (k.equals("extractbrspecial")) m_extractBrSpecial = on;
        else if (k.equals("extractbralways")) m_extractBrAlways = on;
    }

    private static String lower(String s)
    {
        // Null becomes "", which never matches a plain entry because set() drops empty ones.
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    public boolean isInlineTag(String tag)
    {
        return m_inlineTags.contains(lower(tag));
    }

    public boolean isWhitePreservingTag(String tag)
    {
        return m_whiteTags.contains(lower(tag));
    }

    public boolean isTranslatableAttribute(String tag, String attribute)
    {
        // Either form matches: "alt" for every tag, or "img.alt" for that tag only.
        return m_translatableAttributes.contains(lower(attribute))
                || m_translatableAttributes.contains(lower(tag) + "." + lower(attribute));
    }

    public boolean isEventHandlerAttribute(String attribute)
    {
        return m_eventHandlers.contains(lower(attribute));
    }

    public boolean isNonTranslatableMetaAttribute(String name)
    {
        return m_nonTranslatableMeta.contains(lower(name));
    }

    /** True when the attribute makes the element with that tag not translatable. */
    public boolean isNonTranslatableParagraph(String tag, String attribute, String value)
    {
        // The value is compared whole. A div with class="NoTranslate" matches "class=notranslate",
        // but class="a notranslate" gives "class=a notranslate" and matches no default rule.
        String rule = lower(attribute) + "=" + lower(value);
        return m_nonTranslatable.contains(rule) || m_nonTranslatable.contains(lower(tag) + "." + rule);
    }

    public boolean doExtractJavascript()
    {
        return m_extractJavascript;
    }

    public boolean doExtractMeta()
    {
        return m_extractMeta;
    }

    public boolean doExtractMetaCharset()
    {
        return m_extractMetaCharset;
    }

    public boolean doExtractBrSpecial()
    {
        return m_extractBrSpecial;
    }

    public boolean doExtractBrAlways()
    {
        return m_extractBrAlways;
    }
}
