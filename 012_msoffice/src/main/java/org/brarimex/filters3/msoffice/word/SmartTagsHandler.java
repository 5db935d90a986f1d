/*
 * Rebuilds nested smart tags during output using a stack. appendSmarTag inserts the outermost tag
 * at the builder's position and nests later ones inside the tag on top. appendText puts text into
 * that top tag as a new Run styled like the builder's current font, and removeSmartTag pops the
 * top when a tag closes. When no tag is open, appendText returns false so the caller writes the
 * text itself. Aspose exceptions are rethrown wrapped in RuntimeException.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.DocumentBuilder;
import com.aspose.words.Font;
import com.aspose.words.Run;
import com.aspose.words.SmartTag;

import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmartTagsHandler {

    private static final Log _logger = LogFactory.getLog(SmartTagsHandler.class);

    private Stack<SmartTag> _smartTags;

    public SmartTagsHandler() {
        _smartTags = new Stack<SmartTag>();
    }

    public void appendSmarTag(SmartTag smartTag, DocumentBuilder documentBuilder) {
        Stack<SmartTag> smartTags = getSmartTags();

        try {
            // Pushing after the insert or append means a tag is on the stack only once it is in
            // the document.
            if (smartTags.isEmpty()) {
                documentBuilder.insertNode(smartTag);
                smartTags.push(smartTag);
            } else {
                smartTags.peek().appendChild(smartTag);
                smartTags.push(smartTag);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public boolean appendText(DocumentBuilder documentBuilder, String text) {
        Stack<SmartTag> smartTags = getSmartTags();
        if (smartTags.isEmpty())
            return false;

        // Logged on every text append while a tag is open.
        _logger.info(Messages.getString("SmartTagsHandler.0")); //$NON-NLS-1$

        // Created for the builder's document so it can be appended into the tag; the builder's
        // font is copied onto it below.
        Run run = new Run(documentBuilder.getDocument());
        Font runFont = run.getFont();
        Font builderFont = documentBuilder.getFont();

        try {
            handleFonts(runFont, builderFont);
            run.setText(text);
            smartTags.peek().appendChild(run);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return true;
    }

    public void removeSmartTag() {
        Stack<SmartTag> smartTags = getSmartTags();
        // Popping on an empty stack is skipped, so an extra close has no effect.
        if (!smartTags.isEmpty())
            smartTags.pop();
    }

    private Stack<SmartTag> getSmartTags() {
        return _smartTags;
    }

    private void handleFonts(Font runFont, Font builderFont) throws Exception {
        // Copies each listed attribute, shading colours included, from the builder font onto the
        // run font; attributes not listed keep the run's own values.
        runFont.setAllCaps(builderFont.getAllCaps());
        runFont.setBidi(builderFont.getBidi());
        runFont.setBold(builderFont.getBold());
        runFont.setBoldBi(builderFont.getBoldBi());
        runFont.setColor(builderFont.getColor());
        runFont.setDoubleStrikeThrough(builderFont.getDoubleStrikeThrough());
        runFont.setEmboss(builderFont.getEmboss());
        runFont.setEngrave(builderFont.getEngrave());
        runFont.setHidden(builderFont.getHidden());
        runFont.setHighlightColor(builderFont.getHighlightColor());
        runFont.getShading().setBackgroundPatternColor(builderFont.getShading().getBackgroundPatternColor());
        runFont.getShading().setForegroundPatternColor(builderFont.getShading().getForegroundPatternColor());
        runFont.setItalic(builderFont.getItalic());
        runFont.setItalicBi(builderFont.getItalicBi());
        runFont.setLocaleId(builderFont.getLocaleId());
        runFont.setLocaleIdBi(builderFont.getLocaleIdBi());
        runFont.setLocaleIdFarEast(builderFont.getLocaleIdFarEast());
        runFont.setName(builderFont.getName());
        runFont.setNameBi(builderFont.getNameBi());
        runFont.setOutline(builderFont.getOutline());
        runFont.setShadow(builderFont.getShadow());
        runFont.setSize(builderFont.getSize());
        runFont.setSizeBi(builderFont.getSizeBi());
        runFont.setSmallCaps(builderFont.getSmallCaps());
        runFont.setStrikeThrough(builderFont.getStrikeThrough());
        runFont.setSubscript(builderFont.getSubscript());
        runFont.setSuperscript(builderFont.getSuperscript());
        runFont.setUnderline(builderFont.getUnderline());
    }

}
