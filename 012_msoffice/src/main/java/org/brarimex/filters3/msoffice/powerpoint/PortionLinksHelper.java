/*
 * Carries hyperlink state across a paragraph's portions. On extraction, createLinkPlaceable
 * compares each portion's effective click hyperlink with the link now open and has the content
 * builder emit open, close or standalone link placeables; a configuration flag chooses between
 * wrapping the link text and replacing it with a standalone placeable. On merge,
 * collectLinkPlaceableInfo rebuilds an IHyperlink from the placeable's link info, and
 * applyHyperlink puts it on the following portions. A value saved through saveLinkValue, after
 * setIncommingLinkValue(true), overrides the next placeable's link.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.Hyperlink;
import com.aspose.slides.IHyperlink;
import com.aspose.slides.IPortion;
import com.aspose.slides.IPortionFormat;
import com.aspose.slides.IPresentation;
import com.aspose.slides.ISlide;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.common.XliffUtils;

public class PortionLinksHelper {

	static final String JUMP_TO_FIRST_SLIDE = "First Slide";
	static final String JUMP_TO_PREVIOUS_SLIDE = "Previous Slide";
	static final String JUMP_TO_NEXT_SLIDE = "Next Slide";
	static final String JUMP_TO_LAST_SLIDE = "Last Slide";
	static final String JUMP_TO_END_SHOW = "End Show";
	static final String JUMP_TO_SPECIFIC_SLIDE = "Slide";
	/**
	 * Separates the prefix from the slide number in a link to a specific slide, as in "Slide:3".
	 */
	static final String SPECIFIC_SLIDE_NUMBER_DELIMITER = ":";
	/**
	 * A slide number with this value means no target slide and gives a no-action hyperlink.
	 */
	static final int NO_SPECIFIC_SLIDE = -1;

	private boolean _translateHyperlinkText;
	private boolean _linkStarted;
	/**
	 * When true, the current hyperlink is applied to one portion only and then dropped.
	 */
	private boolean _standaloneLink;
	private IHyperlink _currentHyperlink;
	private IPresentation _presentation;
	private String _linkValue;
	/**
	 * Set from outside and consumed by the next saveLinkValue call.
	 */
	private boolean _incommingLinkValue;
	private PowerPointLinkInfo _currentLinkInfo;

	PortionLinksHelper(Configuration configuration) {
		this(null, configuration);
	}

	/**
	 * The presentation may be null when the one-argument constructor is used; only the
	 * specific-slide action reads it.
	 */
	PortionLinksHelper(IPresentation presentation, Configuration powerpointConfiguration) {
		_presentation = presentation;
		_translateHyperlinkText = powerpointConfiguration
				.getBoolean("powerpoint.translateHyperlinkText");
		_linkStarted = false;
		_currentHyperlink = null;
		_standaloneLink = false;
		_linkValue = null;
		_incommingLinkValue = false;
	}

	private IHyperlink getCurrentHyperlink() {
		return this._currentHyperlink;
	}

	private PowerPointLinkInfo getCurrentLinkInfo() {
		return _currentLinkInfo;
	}

	private String getLinkValue() {
		return _linkValue;
	}

	private IPresentation getPresentation() {
		return this._presentation;
	}

	private boolean isIncommingLinkValue() {
		return this._incommingLinkValue;
	}

	private boolean isLinkStarted() {
		return this._linkStarted;
	}

	private boolean isStandaloneLink() {
		return this._standaloneLink;
	}

	private boolean isTranslateHyperlinkText() {
		return this._translateHyperlinkText;
	}

	private void setCurrentHyperlink(IHyperlink currentHyperlink) {
		_currentHyperlink = currentHyperlink;
	}

	private void setCurrentLinkInfo(PowerPointLinkInfo linkInfo) {
		_currentLinkInfo = linkInfo;
	}

	private void setLinkStarted(boolean linkStarted) {
		_linkStarted = linkStarted;
	}

	private void setLinkValue(String linkValue) {
		_linkValue = linkValue;
	}

	private void setStandaloneLink(boolean standaloneLink) {
		_standaloneLink = standaloneLink;
	}

	/**
	 * A standalone link is applied once and cleared. An open link stays and goes onto every later
	 * portion until collectLinkPlaceableInfo replaces it.
	 */
	void applyHyperlink(IPortionFormat portionFormat) {
		IHyperlink currentHyperlink = getCurrentHyperlink();
		if (currentHyperlink != null) {
			portionFormat.setHyperlinkClick(currentHyperlink);
			if (isStandaloneLink()) {
				setCurrentHyperlink(null);
				setStandaloneLink(false);
			}
		}
	}

	void collectLinkPlaceableInfo(PowerPointLinkPlaceable linkPlaceable) {

		PowerPointLinkInfo linkInfo = linkPlaceable.getLinkInfo();

		if (linkInfo != null) {
			// A pending saved value replaces the placeable's link and is used only once.
			if (this.getLinkValue() != null) {
				linkInfo.setLink(getLinkValue());
				setLinkValue(null);
			}

			IHyperlink hyperlink = null;
			IPresentation presentation = getPresentation();

			// Types 1, 10 and 11 build the link from its string, and 2 to 7 use the built-in
			// navigation targets. Any other type leaves hyperlink null, which clears the current
			// link.
			switch (linkInfo.getActionType()) {
			case 1: {
				hyperlink = new Hyperlink(new Hyperlink(linkInfo.getLink()), null, linkInfo.getToolTip(), false, false,
						false);
				break;
			}

			case 2: {
				hyperlink = new Hyperlink(Hyperlink.getFirstSlide(), null, linkInfo.getToolTip(), false, false, false);
				break;
			}

			case 3: {
				hyperlink = new Hyperlink(Hyperlink.getPreviousSlide(), null, linkInfo.getToolTip(), false, false,
						false);
				break;
			}

			case 4: {
				hyperlink = new Hyperlink(Hyperlink.getNextSlide(), null, linkInfo.getToolTip(), false, false, false);
				break;
			}

			case 5: {
				hyperlink = new Hyperlink(Hyperlink.getLastSlide(), null, linkInfo.getToolTip(), false, false, false);
				break;
			}

			case 6: {
				hyperlink = new Hyperlink(Hyperlink.getEndShow(), null, linkInfo.getToolTip(), false, false, false);
				break;
			}

			case 7: {
				hyperlink = new Hyperlink(Hyperlink.getLastVievedSlide(), null, linkInfo.getToolTip(), false, false,
						false);
				break;
			}

			case 8: {
				// link has the form "<prefix>:<slide number>"
				int currentSlideID = Integer.parseInt(linkInfo.getLink().split(SPECIFIC_SLIDE_NUMBER_DELIMITER)[1]);

				if (currentSlideID == NO_SPECIFIC_SLIDE) {
					hyperlink = Hyperlink.getNoAction();
				} else {
					// Slide numbers are 1-based, so "Slide:3" selects index 2.
					ISlide slide = presentation.getSlides().get_Item(currentSlideID - 1);
					if (slide != null) {
						hyperlink = new Hyperlink(slide);
					} else {
						hyperlink = Hyperlink.getNoAction();
					}
				}
				break;
			}

			case 10: {
				hyperlink = new Hyperlink(new Hyperlink(linkInfo.getLink()), null, linkInfo.getToolTip(), false, false,
						false);
				break;
			}

			case 11: {
				hyperlink = new Hyperlink(new Hyperlink(linkInfo.getLink()), null, linkInfo.getToolTip(), false, false,
						false);
				break;
			}

			default: {
			}
			}

			// The standalone flag comes from the placeable, so applyHyperlink knows whether to
			// keep the link.
			setStandaloneLink(linkPlaceable.isStandalone());
			setCurrentHyperlink(hyperlink);

		} else {
			// A placeable without link info clears the link but keeps the standalone flag.
			setCurrentHyperlink(null);
		}
	}

	/**
	 * A portion with a link while none is open either opens a link placeable and remembers it, or
	 * emits one standalone placeable that holds the portion text when link text is not translated.
	 * With a link open, a portion without a link closes it, a different link closes and reopens,
	 * and an equal link emits nothing.
	 */
	void createLinkPlaceable(PowerPointTranslatableContentBuilderHelper contentBuilderHelper, IPortion portion) {

		IHyperlink hyperlink = portion.getPortionFormat().getEffective().getHyperlinkClick();
		PowerPointLinkInfo linkInfo = null;

		if ((hyperlink != null) && !isLinkStarted()) {
			linkInfo = new PowerPointLinkInfo(hyperlink);
			if (isTranslateHyperlinkText()) {
				contentBuilderHelper.handlePowerPointLinkPlaceable(linkInfo,
						PowerPointLinkPlaceableType.OPEN_POWERPOINT_LINK);
				setLinkStarted(true);
				setCurrentLinkInfo(linkInfo);
			} else {
				linkInfo.setDisplayText(XliffUtils.removeInvalidCharacters(portion.getText()));
				contentBuilderHelper.handlePowerPointLinkPlaceable(linkInfo,
						PowerPointLinkPlaceableType.STANDALONE_POWERPOINT_LINK);
			}
		} else if (isLinkStarted()) {
			if (hyperlink == null) {
				// The close placeable is passed null link info, because this portion has no link.
				contentBuilderHelper.handlePowerPointLinkPlaceable(linkInfo,
						PowerPointLinkPlaceableType.CLOSE_POWERPOINT_LINK);
				setLinkStarted(false);
			} else {
				linkInfo = new PowerPointLinkInfo(hyperlink);
				// PowerPointLinkInfo.equals decides whether consecutive portions share one link.
				if (!getCurrentLinkInfo().equals(linkInfo)) {
					contentBuilderHelper.handlePowerPointLinkPlaceable(linkInfo,
							PowerPointLinkPlaceableType.CLOSE_POWERPOINT_LINK);
					contentBuilderHelper.handlePowerPointLinkPlaceable(linkInfo,
							PowerPointLinkPlaceableType.OPEN_POWERPOINT_LINK);
					setLinkStarted(true);
					setCurrentLinkInfo(linkInfo);
				}
			}
		}
	}

	/**
	 * The incoming-value flag is not cleared here.
	 */
	void reset() {
		setLinkStarted(false);
		setStandaloneLink(false);
		setCurrentHyperlink(null);
		setLinkValue(null);
		setCurrentLinkInfo(null);
	}

	/**
	 * Returns true only when the text was taken as a link value, which also clears the incoming
	 * flag.
	 */
	boolean saveLinkValue(String text) {

		if (isIncommingLinkValue()) {
			setLinkValue(text);
			setIncommingLinkValue(false);

			return true;
		}

		return false;
	}

	void setIncommingLinkValue(boolean incommingLinkValue) {
		this._incommingLinkValue = incommingLinkValue;
	}
}
