/*
 * Groups text portions whose click hyperlink has an external URL, so their link targets can be
 * translated. createHyperlinkValueList opens a new group for the listed action types, and
 * savePortion appends matching portions to the most recent group, so a group must be opened before
 * portions are saved. Nothing is collected unless hyperlink value translation is enabled.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.Hyperlink;
import com.aspose.slides.IPortion;

import java.util.LinkedList;

import org.apache.commons.configuration.Configuration;

public class HyperlinkValueHelper {

    private LinkedList<LinkedList<IPortion>> _hyperlinkedPortions;
    private boolean _translateHyperlinkValue;

    {
        _hyperlinkedPortions = new LinkedList<LinkedList<IPortion>>();
    }

    public HyperlinkValueHelper(Configuration powerpointConfiguration) {
        // Both settings must be true; the value option defaults to false, so by default nothing is
        // collected.
        _translateHyperlinkValue = powerpointConfiguration
                .getBoolean("powerpoint.translateHyperlinkValue", false)
                && powerpointConfiguration.getBoolean("powerpoint.translateHyperlinkText",
                        true);
    }

    // Action types whose hyperlink targets something outside the presentation
    private boolean isExternalLink(int actionType) {
        return actionType == 1 || actionType == 10
                || actionType == 11;
    }

    private boolean isTranslateHyperlinkValue() {
        return _translateHyperlinkValue;
    }

    void createHyperlinkValueList(int actionType) {
        if (isTranslateHyperlinkValue()) {
            if (isExternalLink(actionType)) {
                getHyperlinkedPortions().add(new LinkedList<IPortion>());
            }
        }
    }

    LinkedList<LinkedList<IPortion>> getHyperlinkedPortions() {
        return _hyperlinkedPortions;
    }

    void savePortion(IPortion portion) {
        if (isTranslateHyperlinkValue()) {
            Hyperlink hyperlink = (Hyperlink) portion.getPortionFormat().getEffective().getHyperlinkClick();
            if (hyperlink != null) {
                if (hyperlink.getExternalUrl() != null) {
                    // Portions always join the last group, so each one is tied to the most
                    // recently opened link.
                    getHyperlinkedPortions().getLast().add(portion);
                }
            }
        }
    }

}
