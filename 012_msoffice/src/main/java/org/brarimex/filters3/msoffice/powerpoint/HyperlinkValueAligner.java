/*
 * Writes a translated hyperlink target back onto the portions that carried the original link:
 * align gathers the translated text pieces into one URL, and complete sets that URL on each stored
 * portion. All align calls must come before complete, because complete reads the collected URL
 * once per portion.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.Hyperlink;
import com.aspose.slides.IHyperlink;
import com.aspose.slides.IPortion;

import java.util.LinkedList;

import org.brarimex.foundation3.placeables.TextHolder;

public class HyperlinkValueAligner extends AbstractPresentationObjectAligner {

    private LinkedList<IPortion> _currentPortions;
    private StringBuilder _urlBuilder;


    public HyperlinkValueAligner(LinkedList<IPortion> portionList) {
        _currentPortions = portionList;
        _urlBuilder = new StringBuilder();
    }

    @Override
    public void addHyperlinkPortion(String portionText, String targetUrl) {

    }

    @Override
    public void align(TextHolder textHolder) {
        getUrlBuilder().append(textHolder.getText());
    }

    @Override
    public void complete() {
        LinkedList<IPortion> portions = getCurrentPortions();

        for (IPortion portion : portions) {
            portion.getPortionFormat().setHyperlinkClick(createHyperlink(portion, getUrlBuilder().toString()));
        }
    }

    /**
     * Carries over the tooltip of the portion's current effective click hyperlink, while the URL
     * comes from the collected text.
     */
    private IHyperlink createHyperlink(IPortion portion, String url) {
        return new Hyperlink(new Hyperlink(url), null,
                portion.getPortionFormat().getEffective().getHyperlinkClick().getTooltip(), false, false, false);
    }

    private LinkedList<IPortion> getCurrentPortions() {
        return _currentPortions;
    }

    private StringBuilder getUrlBuilder() {
        return _urlBuilder;
    }

}
