/*
 * A PowerPoint object that also carries HTML preview details such as slide type and number; the
 * info stays null until setHtmlPreviewInfo is called.
 */
package org.brarimex.filters3.msoffice.powerpoint;

public class HtmlPowerPointObject extends PowerPointObject {

    private HtmlPreviewInfo _htmlPreviewInfo;

    HtmlPowerPointObject(PowerPointObjectType powerPointObjectType, Object object) {
        super(powerPointObjectType, object);
    }

    HtmlPreviewInfo getHtmlPreviewInfo() {
        return _htmlPreviewInfo;
    }

    void setHtmlPreviewInfo(HtmlPreviewInfo htmlPreviewInfo) {
        this._htmlPreviewInfo = htmlPreviewInfo;
    }

}
