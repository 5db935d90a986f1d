// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

/**
 * Lacks the creation dates and revision number that the Aspose.Slides document properties also
 * offer.
 */
public interface IDocumentProperties {
    String getAuthor();
    void setAuthor(String value);
    String getCategory();
    void setCategory(String value);
    String getComments();
    void setComments(String value);
    String getCompany();
    void setCompany(String value);
    String getHyperlinkBase();
    void setHyperlinkBase(String value);
    String getKeywords();
    void setKeywords(String value);
    String getManager();
    void setManager(String value);
    String getSubject();
    void setSubject(String value);
    String getTitle();
    void setTitle(String value);
    int getCountOfCustomProperties();
    String getCustomPropertyName(int index);
    Object get_Item(String name);
    void setCustomPropertyValue(String name, String value);
}
