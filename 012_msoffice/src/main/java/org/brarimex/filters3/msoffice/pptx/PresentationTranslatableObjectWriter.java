/*
 * Turns a sequence of presentation text portions into translatable text and placeables, all
 * written into one shared content builder helper. Each call to writeTranslatableObject writes, in
 * order, font and style placeables, then link, shadow, underline and reflection placeables, then
 * the portion's text. Fields keep track of which links, shadows, underlines and reflections are
 * open across calls, so a later portion closes what an earlier one opened. Portions must therefore
 * be written in document order. getTranslatableContent must come last, because it closes a
 * hyperlink that is still open before it returns the result.
 */
package org.brarimex.filters3.msoffice.pptx;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.StyleFontInfo;
import org.brarimex.filters3.msoffice.common.TranslatableContentBuilderHelper;
import org.brarimex.foundation3.placeables.FontFormatInfo;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.openxml3.presentation.Link;
import org.brarimex.openxml3.presentation.Portion;
import org.brarimex.openxml3.presentation.Reflection;
import org.brarimex.openxml3.presentation.Shadow;
import org.brarimex.openxml3.presentation.Underline;

public class PresentationTranslatableObjectWriter {

	/**
	 * Logger
	 */
	private static final Log _logger = LogFactory.getLog(PresentationTranslatableObjectWriter.class);

	/**
	 * Content builder TranslatableContentBuilderHelper
	 */
	private TranslatableContentBuilderHelper _contentBuilderHelper = new TranslatableContentBuilderHelper();

	/**
	 * Shadow started flag
	 */
	private boolean _shadowStarted;

	/**
	 * Underline started flag
	 */
	private boolean _underlineStarted;

	/**
	 * Reflection started flag
	 */
	private boolean _reflectionStarted;

	/**
	 * Links support helper
	 */
	private LinksHelper _linksHelper;

	/**
	 * cached translate hyperlinks configuration parameter
	 */
	private boolean _translateHyperlinks;

	/**
	 * All three flags start false, so the first portion can only open placeables.
	 * translateHyperlinks chooses between keeping link text translatable between open and close
	 * placeables, or buffering it into one standalone placeable.
	 */
	public PresentationTranslatableObjectWriter(boolean translateHyperlinks) {
		setShadowStarted(false);
		setUnderlineStarted(false);
		setReflectionStarted(false);
		_linksHelper = new LinksHelper();
		_translateHyperlinks = translateHyperlinks;
	}

	/**
	 * Writes the portion of the given translatable object, with its formatting,
	 * link, shadow, underline and reflection placeables, into the content builder.
	 *
	 * @param translatableObject
	 *                           the translatable object to write
	 */
	public void writeTranslatableObject(TranslatableObject translatableObject) {
		TranslatableContentBuilderHelper translatableContentBuilderHelper = getTranslatableContentBuilderHelper();
		if (_logger.isDebugEnabled()) {
			_logger.debug(Messages.getString("PresentationTranslatableObjectWriter.0")); //$NON-NLS-1$
		}

		Portion portion = translatableObject.getPortion();

		// The order matters: a link left open by the previous portion is closed before this
		// portion's placeables open, and the text comes last so it falls inside everything opened
		// here.
		handleFontFormatPlaceable(portion);
		handleLinks(translatableContentBuilderHelper, portion);
		handleShadows(translatableContentBuilderHelper, portion);
		handleUnderline(translatableContentBuilderHelper, portion);
		handleReflection(translatableContentBuilderHelper, portion);
		handleText(translatableContentBuilderHelper, portion);
	}

	/**
	 * Copies only the portion's style flags and escapement; size, colour and font name go into the
	 * separate FontFormatInfo.
	 */
	private StyleFontInfo createStyleFontInfo(Portion portion) {
		StyleFontInfo fontData = new StyleFontInfo();
		fontData.setItalic(portion.isItalic());
		fontData.setBold(portion.isBold());
		fontData.setEscapement(portion.getEscapement());
		fontData.setStrikeThrough(portion.isStrike());
		fontData.setAllCaps(portion.isAllCaps());
		fontData.setDoubleStrikeThrough(portion.isDoubleStrike());
		fontData.setSmallCaps(portion.isSmallCaps());
		return fontData;
	}

	private LinksHelper getLinksHelper() {
		return _linksHelper;
	}

	private TranslatableContentBuilderHelper getTranslatableContentBuilderHelper() {
		return _contentBuilderHelper;
	}

	private void handleFontFormatPlaceable(Portion portion) {
		TranslatableContentBuilderHelper typedPlaceableHelper = getTranslatableContentBuilderHelper();
		final StyleFontInfo incomingStyleFontData = createStyleFontInfo(portion);

                final FontFormatInfo incomingFontFormatInfo = PresentationUtils.createFontFormatInfo(portion);
		
		// Font format placeables are handled before style placeables on every portion, whether or
		// not anything changed.
		typedPlaceableHelper.handleFontFormatPlaceables(incomingFontFormatInfo);
		typedPlaceableHelper.handleStylePlaceables(incomingStyleFontData);
	}

	private void handleLinks(TranslatableContentBuilderHelper translatableContentBuilderHelper, Portion portion) {

		// portion is null only when getTranslatableContent calls this, which closes a pending link
		// without opening a new one.
		Link link = null;
		if (portion != null) {
			link = portion.getLink();
		}

		LinksHelper linksHelper = getLinksHelper();
		PptxLinkInfo linkInfo = linksHelper.getLinkInfo();

		// if currently in the middle of processing hyperlink write closing text
		// placeable
		if (linksHelper.isStarted()) {
			// With translation on, a close placeable ends a link whose text was written as
			// ordinary text. Otherwise the text buffered by handleText becomes the display text of
			// one standalone placeable.
			if (translateHyperlinks()) {
				linkInfo.setPlaceableType(PptxLinkPlaceableType.CLOSE_PPTX_LINK);
			} else {
				linkInfo.setDisplayText(linksHelper.getLinkText());
				linkInfo.setPlaceableType(PptxLinkPlaceableType.STANDALONE_PPTX_LINK);
			}

			translatableContentBuilderHelper.handlePptxLinkPlaceable(linkInfo);
			// Any open link is closed on every call, so two linked portions in a row, such as "Go"
			// and " home", give two separate links and are not merged.
			linksHelper.reset();
		}

		if (link != null) {
			// linkInfo is read again after reset so the new link's fields are set on the helper's
			// current info object.
			linkInfo = linksHelper.getLinkInfo();
			linkInfo.setAction(link.getAction());
			linkInfo.setTarget(link.getTarget());
			linkInfo.setTargetMode(link.getTargetMode());
			linkInfo.setToolTip(link.getTooltip());

			linksHelper.startLink();

			// When links are not translated, no open placeable is written; starting the link only
			// makes handleText buffer the text.
			if (translateHyperlinks()) {
				linkInfo.setPlaceableType(PptxLinkPlaceableType.OPEN_PPTX_LINK);
				translatableContentBuilderHelper.handlePptxLinkPlaceable(linkInfo);
			}
		}
	}

	private void handleReflection(TranslatableContentBuilderHelper translatableContentBuilderHelper, Portion portion) {
		// The close call passes an empty info object. Each reflected portion closes the previous
		// reflection and opens its own, so reflected, reflected, plain gives open, close then
		// open, close.
		Reflection reflection = portion.getReflection();
		PptxReflectionInfo reflectionInfo = new PptxReflectionInfo();

		if ((reflection == null) && (isReflectionStarted())) {
			translatableContentBuilderHelper.handlePptxReflectionPlaceable(reflectionInfo, false);
			setReflectionStarted(false);
		} else if (reflection != null) {
			if (isReflectionStarted()) {
				translatableContentBuilderHelper.handlePptxReflectionPlaceable(reflectionInfo, false);
			}

			reflectionInfo.setXmlString(reflection.getXmlString());
			translatableContentBuilderHelper.handlePptxReflectionPlaceable(reflectionInfo, true);
			setReflectionStarted(true);
		}
	}

	private void handleShadows(TranslatableContentBuilderHelper translatableContentBuilderHelper, Portion portion) {
		Shadow shadow = portion.getShadow();
		PptxShadowInfo shadowInfo = new PptxShadowInfo();

		// Unlike reflection and underline, a shadow that stays on is not reopened. Consecutive
		// shadowed portions share one open placeable that carries the first portion's shadow
		// values.
		if ((shadow == null) && (isShadowStarted())) {
			translatableContentBuilderHelper.handlePptxShadowPlaceable(shadowInfo, false);
			setShadowStarted(false);
		} else if ((shadow != null) && (!isShadowStarted())) {
			shadowInfo.setDist(shadow.getDist());
			shadowInfo.setDir(shadow.getDir());
			shadowInfo.setAlgn(shadow.getAlgn());
			shadowInfo.setRotWithShape(shadow.getRotWithShape());
			shadowInfo.setSrgbClr(shadow.getSrgbClr());
			shadowInfo.setAlpha(shadow.getAlpha());
			shadowInfo.setBlurRad(shadow.getBlurRad());
			shadowInfo.setSchemeClr(shadow.getSchemeClr());
			shadowInfo.setPrstClr(shadow.getPrstClr());

			translatableContentBuilderHelper.handlePptxShadowPlaceable(shadowInfo, true);
			setShadowStarted(true);
		}
	}

	private void handleText(TranslatableContentBuilderHelper translatableContentBuilderHelper, Portion portion) {
		LinksHelper linksHelper = getLinksHelper();

		// Text goes into the link buffer only while a link is open and links are not translated.
		// In every other case it is written directly as translatable text.
		if (linksHelper.isStarted() && !translateHyperlinks()) {
			linksHelper.appendLinkText(portion.getText());
		} else {
			translatableContentBuilderHelper.writeText(portion.getText(), true);
		}
	}

	private void handleUnderline(TranslatableContentBuilderHelper translatableContentBuilderHelper, Portion portion) {

		// underline is used without a null check, so every portion must carry an Underline object,
		// and type 0 means no underline. Types 1, 1, 0 give open, close then open, close.
		Underline underline = portion.getUnderline();
		PptxUnderlineInfo underlineInfo = new PptxUnderlineInfo();

		// underline type 0 means no underline
		if ((underline.getType() == 0) && (isUnderlineStarted())) {
			translatableContentBuilderHelper.handlePptxUnderlinePlaceable(underlineInfo, false);
			setUnderlineStarted(false);
		} else if (underline.getType() != 0) {
			if (isUnderlineStarted()) {
				translatableContentBuilderHelper.handlePptxUnderlinePlaceable(underlineInfo, false);
			}

			underlineInfo.setType(underline.getType());
			underlineInfo.setColor(underline.getColor());
			translatableContentBuilderHelper.handlePptxUnderlinePlaceable(underlineInfo, true);
			setUnderlineStarted(true);
		}
	}

	private boolean isReflectionStarted() {
		return _reflectionStarted;
	}

	private boolean isShadowStarted() {
		return _shadowStarted;
	}

	private boolean isUnderlineStarted() {
		return _underlineStarted;
	}

	private void setReflectionStarted(boolean reflectionStarted) {
		_reflectionStarted = reflectionStarted;
	}

	private void setShadowStarted(boolean shadowStarted) {
		_shadowStarted = shadowStarted;
	}

	private void setUnderlineStarted(boolean underlineStarted) {
		_underlineStarted = underlineStarted;
	}

	private boolean translateHyperlinks() {
		return _translateHyperlinks;
	}

	/**
	 * Get the result of the current extraction call, closing any open hyperlink
	 * first.
	 *
	 * @return {@link TranslatableContentBuilder.TranslatableContent} object
	 *         contains translatable text and placeables
	 */
	protected TranslatableContentBuilder.TranslatableContent getTranslatableContent() {
		// Only a pending hyperlink is closed here; the shadow, underline and reflection flags are
		// left unchanged.
		if (getLinksHelper().isStarted()) {
			handleLinks(getTranslatableContentBuilderHelper(), null);
		}
		return getTranslatableContentBuilderHelper().getTranslatableContent();
	}
}
