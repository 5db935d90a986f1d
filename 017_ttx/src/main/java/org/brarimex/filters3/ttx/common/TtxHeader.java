package org.brarimex.filters3.ttx.common;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * What the filter reads from the head of a TTX file: the root start tag and the languages of
 * FrontMatter/UserSettings.
 */
public class TtxHeader implements TtxConstants
{
    private final String ttxXml;
    private final String sourceLanguage;
    private final String targetLanguage;

    /**
     * Throws RuntimeException if the root is not ROOTELEMENT or FrontMatter/UserSettings is
     * missing. Either language may still be null.
     */
    public TtxHeader(Element root)
    {
        if (!ROOTELEMENT.equals(root.getName()))
        {
            throw new RuntimeException("not a TTX file: root element is <" + root.getName() + ">"); // NO-SONAR
        }
        ttxXml = XmlUtils.elementToString(root);
        Element frontMatter = root.element(FRONTMATTER);
        // A missing FrontMatter and a missing UserSettings lead to the same error.
        Element userSettings = (frontMatter != null) ? frontMatter.element(USERSETTINGS) : null;
        if (userSettings == null)
        {
            throw new RuntimeException("TTX file without " + FRONTMATTER + "/" + USERSETTINGS); // NO-SONAR
        }
        // trimToNull turns an absent or blank attribute into null, so callers need to test only
        // for null.
        sourceLanguage = StringUtils.trimToNull(userSettings.attributeValue(SOURCELANGUAGE));
        targetLanguage = StringUtils.trimToNull(userSettings.attributeValue(TARGETLANGUAGE));
    }

    /**
     * @return the start tag of the TRADOStag root with its attributes, e.g. &lt;TRADOStag Version="2.0"&gt;
     */
    public String getTtxXml()
    {
        return ttxXml;
    }

    /**
     * @return UserSettings' SourceLanguage, e.g. "EN-US"
     */
    public String getSourceLanguage()
    {
        return sourceLanguage;
    }

    /**
     * @return UserSettings' TargetLanguage, or null when absent or blank
     */
    public String getTargetLanguage()
    {
        return targetLanguage;
    }
}
