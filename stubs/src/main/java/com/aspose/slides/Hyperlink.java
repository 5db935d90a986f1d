// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.xslf.usermodel.XSLFRelation;
import org.apache.poi.xslf.usermodel.XSLFSheet;
import org.w3c.dom.Element;

/**
 * A click action of a portion (a:hlinkClick). Action types: 0 none, 1 hyperlink, 2 first slide, 3
 * previous, 4 next, 5 last, 6 end show, 7 last viewed, 8 a given slide, 10 open file, 11 open
 * presentation, 13 macro, 14 program, 15 other.
 */
public class Hyperlink implements IHyperlink {
    private static final String SHOW_JUMP = "ppaction://hlinkshowjump?jump=";
    private static final String[] JUMPS = { "firstslide", "previousslide", "nextslide", "lastslide", "endshow",
            "lastslideviewed" };

    private final int actionType;
    private final String externalUrl;
    private final ISlide targetSlide;
    private final String tooltip;

    private Hyperlink(int actionType, String externalUrl, ISlide targetSlide, String tooltip) {
        this.actionType = actionType;
        this.externalUrl = externalUrl;
        this.targetSlide = targetSlide;
        this.tooltip = tooltip;
    }

    public Hyperlink(String url) {
        this(1, url, null, null);
    }

    public Hyperlink(ISlide slide) {
        this(8, null, slide, null);
    }

    /**
     * This copy keeps only the source's action type, URL and target slide plus the given tooltip;
     * the target frame, history, highlight-click and stop-sound flags are ignored, whereas Aspose
     * Slides keeps these settings on the new hyperlink.
     */
    public Hyperlink(IHyperlink source, String target, String tooltip, boolean history, boolean highlightClick,
            boolean stopSoundOnClick) {
        this(source.getActionType(), source.getExternalUrl(), source.getTargetSlide(), tooltip);
    }

    public static Hyperlink getNoAction() {
        return new Hyperlink(0, null, null, null);
    }

    public static Hyperlink getFirstSlide() {
        return new Hyperlink(2, null, null, null);
    }

    public static Hyperlink getPreviousSlide() {
        return new Hyperlink(3, null, null, null);
    }

    public static Hyperlink getNextSlide() {
        return new Hyperlink(4, null, null, null);
    }

    public static Hyperlink getLastSlide() {
        return new Hyperlink(5, null, null, null);
    }

    public static Hyperlink getEndShow() {
        return new Hyperlink(6, null, null, null);
    }

    public static Hyperlink getLastVievedSlide() {
        return new Hyperlink(7, null, null, null);
    }

    @Override
    public int getActionType() {
        return actionType;
    }

    @Override
    public String getExternalUrl() {
        return externalUrl;
    }

    @Override
    public ISlide getTargetSlide() {
        return targetSlide;
    }

    @Override
    public String getTooltip() {
        return tooltip;
    }

    static IHyperlink read(Element link, Sheet sheet) {
        if (sheet.presentation.hslf != null) {
            return sheet.presentation.hslfLinks.get(link.getAttributeNS(Dom.R, "id"));
        }
        String action = Dom.attr(link, "action");
        String id = link.getAttributeNS(Dom.R, "id");
        String tooltip = Dom.attr(link, "tooltip");
        String url = null;
        PackageRelationship rel = id == null || id.isEmpty() ? null : ((XSLFSheet) sheet.sheet).getPackagePart().getRelationship(id);
        if (rel != null && rel.getTargetMode() == TargetMode.EXTERNAL) {
            url = rel.getTargetURI().toString();
        }
        int type;
        ISlide slide = null;
        if (action == null || action.isEmpty()) {
            type = url != null ? 1 : 0;
        } else if (action.startsWith(SHOW_JUMP)) {
            type = java.util.Arrays.asList(JUMPS).indexOf(action.substring(SHOW_JUMP.length())) + 2;
            type = type < 2 ? 15 : type;
        } else if (action.startsWith("ppaction://hlinksldjump")) {
            type = 8;
            POIXMLDocumentPart target = id == null || id.isEmpty() ? null : ((XSLFSheet) sheet.sheet).getRelationById(id);
            for (ISlide s : sheet.presentation.getSlides()) {
                if (((Sheet) s).sheet == target) {
                    slide = s;
                }
            }
        } else if (action.startsWith("ppaction://hlinkfile")) {
            type = 10;
        } else if (action.startsWith("ppaction://hlinkpres")) {
            type = 11;
        } else if (action.startsWith("ppaction://noaction")) {
            type = 0;
        } else if (action.startsWith("ppaction://macro")) {
            type = 13;
        } else if (action.startsWith("ppaction://program")) {
            type = 14;
        } else {
            type = 15;
        }
        return new Hyperlink(type, url, slide, tooltip);
    }

    /** Writes the link into an empty a:hlinkClick of a portion on the sheet, with its relationship. */
    static void write(IHyperlink link, Element element, Sheet sheet) {
        if (sheet.presentation.hslf != null) {
            element.setAttributeNS(Dom.R, "r:id", sheet.presentation.hslfLink(link));
            return;
        }
        XSLFSheet part = (XSLFSheet) sheet.sheet;
        String id = "";
        String action = null;
        int type = link.getActionType();
        if ((type == 1 || type == 10 || type == 11) && link.getExternalUrl() != null) {
            id = part.getPackagePart()
                    .addExternalRelationship(link.getExternalUrl(), XSLFRelation.HYPERLINK.getRelation()).getId();
            action = type == 10 ? "ppaction://hlinkfile" : type == 11 ? "ppaction://hlinkpres?slideindex=1&slidetitle=" : null;
        } else if (type >= 2 && type <= 7) {
            action = SHOW_JUMP + JUMPS[type - 2];
        } else if (type == 8 && link.getTargetSlide() != null) {
            id = part.addRelation(null, XSLFRelation.SLIDE, (XSLFSheet) ((Sheet) link.getTargetSlide()).sheet).getRelationship()
                    .getId();
            action = "ppaction://hlinksldjump";
        } else {
            action = "ppaction://noaction";
        }
        element.setAttributeNS(Dom.R, "r:id", id);
        Dom.set(element, "action", action);
        Dom.set(element, "tooltip", link.getTooltip());
    }
}
