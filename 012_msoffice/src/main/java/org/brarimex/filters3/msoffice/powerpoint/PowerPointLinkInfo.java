/*
 * Describes one hyperlink on a slide as an action type, a link string, display text and tooltip,
 * built from the slides library's IHyperlink. The constructor cleans the tooltip and external URL
 * with XliffUtils.removeInvalidCharacters. It then turns the action type into a link string: a
 * cleaned URL for some types, and a fixed label or slide reference for others. equals and hashCode
 * use all four fields, so two links with the same values compare equal.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IHyperlink;
import com.aspose.slides.ISlide;

import java.util.Objects;

import org.brarimex.filters3.msoffice.common.XliffUtils;

class PowerPointLinkInfo
{
    private int _actionType;
    private String _link;
    private String _displayText;
    private String _toolTip;

    /**
     * Leaves all strings null and the action type 0. Set the strings before calling equals, which
     * calls equals on this object's values.
     */
    public PowerPointLinkInfo()
    {
    }

    public PowerPointLinkInfo(IHyperlink hyperlink)
    {
        setActionType(hyperlink.getActionType());
        // PPTX links have no display text; kept empty for compatibility
        setDisplayText("");
        String toolTip = "";
        // A null tooltip becomes the empty string, so the string fields stay non-null for equals.
        if (hyperlink.getTooltip() != null)
        {
            toolTip = XliffUtils.removeInvalidCharacters(hyperlink.getTooltip());
        }
        setToolTip(toolTip);
        setLink(getLinkString(hyperlink));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof PowerPointLinkInfo)
        {
            PowerPointLinkInfo otherLinkInfo = (PowerPointLinkInfo) obj;
            return
                    getActionType() == otherLinkInfo.getActionType() &&
                    getLink().equals(otherLinkInfo.getLink()) &&
                            getDisplayText().equals(otherLinkInfo.getDisplayText()) &&
                            getToolTip().equals(otherLinkInfo.getToolTip());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getDisplayText(), getToolTip(), getLink(), getActionType());
    }

    /**
     * Action types 1, 10 and 11 yield the cleaned external URL, or "" when it is null. Types 2 to
     * 6 yield fixed labels. Type 8 yields "Slide:" plus the target slide number, e.g. "Slide:3",
     * or "Slide:-1" without a target. Any other type, including 7 and 9, yields "".
     */
    private String getLinkString(IHyperlink hyperlink)
    {
        String externalUrl = "";
        if (hyperlink.getExternalUrl() != null)
        {
            externalUrl = XliffUtils.removeInvalidCharacters(hyperlink.getExternalUrl());
        }
        switch (hyperlink.getActionType())
        {
        case 1:
            return externalUrl;
        case 2:
            return "First Slide";
        case 3:
            return "Previous Slide";
        case 4:
            return "Next Slide";
        case 5:
            return "Last Slide";
        case 6:
            return "End Show";
        case 8:
            ISlide targetSlide = hyperlink.getTargetSlide();
            if (targetSlide != null)
            {
                int slideNum = targetSlide.getSlideNumber();
                return "Slide:" + slideNum;
            }
            else
            {
                return "Slide:-1";
            }
        case 10:
            return externalUrl;
        case 11:
            return externalUrl;
        default:
            return "";
        }
    }

    int getActionType()
    {
        return _actionType;
    }

    String getDisplayText()
    {
        return _displayText;
    }

    String getLink()
    {
        return _link;
    }

    String getToolTip()
    {
        return _toolTip;
    }

    void setActionType(int actionType)
    {
        _actionType = actionType;
    }

    void setDisplayText(String displayText)
    {
        _displayText = displayText;
    }

    void setLink(String link)
    {
        _link = link;
    }

    void setToolTip(String toolTip)
    {
        _toolTip = toolTip;
    }
}
