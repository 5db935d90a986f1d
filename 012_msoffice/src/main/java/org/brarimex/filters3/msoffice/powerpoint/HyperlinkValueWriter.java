/*
 * Turns a hyperlinked portion into translatable content made of its external URL, accumulated in a
 * content builder helper.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IHyperlink;
import com.aspose.slides.IPortion;

import org.brarimex.filters3.msoffice.common.XliffUtils;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;

public class HyperlinkValueWriter implements PresentationObjectWriter {

    private PowerPointTranslatableContentBuilderHelper _contentBuilderHelper;

    {
        _contentBuilderHelper = new PowerPointTranslatableContentBuilderHelper();
    }

    @Override
    public TranslatableContentBuilder.TranslatableContent getTranslatableContent() {
        return getContentBuilderHelper().getTranslatableContent();
    }

    @Override
    public void reset() {
        // Replaces the helper, so content written after a reset starts empty and is not mixed with
        // earlier URLs.
        setContentBuilderHelper(new PowerPointTranslatableContentBuilderHelper());
    }

    @Override
    public void write(PowerPointObject powerPointObject) {
        // Reads the effective click hyperlink, so a link that comes from inherited formatting is
        // written too; the wrapped object must be an IPortion.
        IHyperlink hyperlink = ((IPortion) powerPointObject.getObject()).getPortionFormat().getEffective()
                .getHyperlinkClick();
        getContentBuilderHelper().writeText(XliffUtils.removeInvalidCharacters(hyperlink.getExternalUrl()), true);
    }

    PowerPointTranslatableContentBuilderHelper getContentBuilderHelper() {
        return _contentBuilderHelper;
    }

    void setContentBuilderHelper(PowerPointTranslatableContentBuilderHelper contentBuilderHelper) {
        this._contentBuilderHelper = contentBuilderHelper;
    }

}
