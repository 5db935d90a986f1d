/*
 * Holds the on/off switches that control extraction of document properties: a master switch, one
 * per supported built-in property, and one for custom properties. The constructor reads each
 * switch from a key under powerpoint.extractDocumentProperties: the master key itself, and
 * sub-keys such as .Title or .Custom. The setters may change any switch afterward. Each switch is
 * stored on its own, and nothing here makes a property switch depend on the master switch, so
 * combining them is left to callers.
 */
package org.brarimex.filters3.msoffice.powerpoint.properties.configuration;

import org.apache.commons.configuration.Configuration;

public class DocumentPropertiesConfiguration {

    /**
     * Every switch starts as false, the Java default, and stays false unless its key is present or
     * its setter is called.
     */
    private boolean _extractDocumentProperties;

    private boolean _extractTitle;
    private boolean _extractSubject;
    private boolean _extractKeywords;
    private boolean _extractComments;
    private boolean _extractCategory;
    private boolean _extractAuthor;
    private boolean _extractManager;
    private boolean _extractCompany;
    private boolean _extractCustomProperties;

    /**
     * A null configuration leaves all ten switches false. Each key is read with a null default, so
     * an absent key is told apart from an explicit false, and only present keys overwrite a field.
     * For example, a configuration holding only powerpoint.extractDocumentProperties.Title=true
     * yields a title switch of true and nine false switches. A value that Commons Configuration
     * cannot convert to a boolean makes getBoolean throw ConversionException, which aborts
     * construction.
     */
    public DocumentPropertiesConfiguration(Configuration configuration) {
        if (configuration != null) {
            Boolean extractDocumentPropertiesValue = configuration.getBoolean(
                    "powerpoint.extractDocumentProperties", null);
            if (extractDocumentPropertiesValue != null) {
                setExtractDocumentProperties(extractDocumentPropertiesValue);
            }
            Boolean extractTitleValue = configuration.getBoolean(
                    "powerpoint.extractDocumentProperties.Title", null);
            if (extractTitleValue != null) {
                setExtractTitle(extractTitleValue);
            }
            Boolean extractSubjectValue = configuration.getBoolean(
                    "powerpoint.extractDocumentProperties.Subject", null);
            if (extractSubjectValue != null) {
                setExtractSubject(extractSubjectValue);
            }
            Boolean extractKeywordsValue = configuration.getBoolean(
                    "powerpoint.extractDocumentProperties.Keywords", null);
            if (extractKeywordsValue != null) {
                setExtractKeywords(extractKeywordsValue);
            }
            Boolean extractCommentsValue = configuration.getBoolean(
                    "powerpoint.extractDocumentProperties.Comments", null);
            if (extractCommentsValue != null) {
                setExtractComments(extractCommentsValue);
            }
            Boolean extractCategoryValue = configuration.getBoolean(
                    "powerpoint.extractDocumentProperties.Category", null);
            if (extractCategoryValue != null) {
                setExtractCategory(extractCategoryValue);
            }
            Boolean extractAuthorValue = configuration.getBoolean(
                    "powerpoint.extractDocumentProperties.Author", null);
            if (extractAuthorValue != null) {
                setExtractAuthor(extractAuthorValue);
            }
            Boolean extractManagerValue = configuration.getBoolean(
                    "powerpoint.extractDocumentProperties.Manager", null);
            if (extractManagerValue != null) {
                setExtractManager(extractManagerValue);
            }
            Boolean extractCompanyValue = configuration.getBoolean(
                    "powerpoint.extractDocumentProperties.Company", null);
            if (extractCompanyValue != null) {
                setExtractCompany(extractCompanyValue);
            }
            // Custom properties use the sub-key .Custom rather than a property name.
            Boolean extractCustomPropertiesValue = configuration.getBoolean(
                    "powerpoint.extractDocumentProperties.Custom", null);
            if (extractCustomPropertiesValue != null) {
                setExtractCustomProperties(extractCustomPropertiesValue);
            }
        }
    }

    public boolean isExtractAuthor() {
        return _extractAuthor;
    }

    public boolean isExtractCategory() {
        return _extractCategory;
    }

    public boolean isExtractComments() {
        return _extractComments;
    }

    public boolean isExtractCompany() {
        return _extractCompany;
    }

    public boolean isExtractCustomProperties() {
        return _extractCustomProperties;
    }

    /**
     * Reads the same key that PresentationPropertiesIterator reads on its own, so both see the
     * same effective value for the same configuration.
     */
    public boolean isExtractDocumentProperties() {
        return _extractDocumentProperties;
    }

    public boolean isExtractKeywords() {
        return _extractKeywords;
    }

    public boolean isExtractManager() {
        return _extractManager;
    }

    public boolean isExtractSubject() {
        return _extractSubject;
    }

    public boolean isExtractTitle() {
        return _extractTitle;
    }

    /**
     * Setters may be called after construction to override what the configuration gave.
     */
    public void setExtractAuthor(boolean extractAuthor) {
        _extractAuthor = extractAuthor;
    }

    public void setExtractCategory(boolean extractCategory) {
        _extractCategory = extractCategory;
    }

    public void setExtractComments(boolean extractComments) {
        _extractComments = extractComments;
    }

    public void setExtractCompany(boolean extractCompany) {
        _extractCompany = extractCompany;
    }

    public void setExtractCustomProperties(boolean extractCustomProperties) {
        _extractCustomProperties = extractCustomProperties;
    }

    public void setExtractDocumentProperties(boolean extractDocumentProperties) {
        _extractDocumentProperties = extractDocumentProperties;
    }

    public void setExtractKeywords(boolean extractKeywords) {
        _extractKeywords = extractKeywords;
    }

    public void setExtractManager(boolean extractManager) {
        _extractManager = extractManager;
    }

    public void setExtractSubject(boolean extractSubject) {
        _extractSubject = extractSubject;
    }

    public void setExtractTitle(boolean extractTitle) {
        _extractTitle = extractTitle;
    }
}
