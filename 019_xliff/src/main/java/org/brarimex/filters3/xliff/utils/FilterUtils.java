/*
 * Static helpers that inspect dom4j XLIFF trees for the filter. They decide whether a trans-unit
 * or a segment has text worth extracting, check lock markers, apply resname whitelists and
 * blacklists to trans-units and their enclosing groups, and collect mrk elements with mtype="seg".
 * Text is measured by getXliffText, which joins text and CDATA nodes but descends only into g and
 * mrk elements, so text inside any other inline element does not count. canExtractTransUnit can
 * change the document: for a blank source without seg-source, it copies the source content into an
 * empty target.
 */
package org.brarimex.filters3.xliff.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffTag;

public class FilterUtils {

    private static final String SOURCE = XliffTag.SOURCE.tag();
    private static final String TARGET = XliffTag.TARGET.tag();
    private static final String GROUP = XliffTag.GROUP.tag();
    private static final String SEG_SOURCE = XliffTag.SEGMENTED_SOURCE.tag();

    private static final String RESNAME =
        XliffAttribute.RESOURCE_NAME.attribute();
    private static final String LOCKED = "locked";
    private static final String TRUE = "true";

    /**
     * Returns false for translate="no" or a missing source. For a source whose text is blank, it
     * returns true only if a seg-source exists, and otherwise fills the target and returns false.
     * For example, a source holding only an x element and a space gives the text " ", which is
     * blank.
     */
    public static boolean canExtractTransUnit(Element transunit) {
        String translate = transunit
            .attributeValue(XliffAttribute.TRANSLATE.attribute());
        if ("no".equals(translate)) {
            return false;
        }

        Element source = transunit.element(SOURCE);
        if (source == null) {
            return false;
        }

        StringBuffer text = new StringBuffer();

        getXliffText(source, text);

        if (StringUtils.isBlank(text.toString())) {

            if (transunit.element(SEG_SOURCE) != null) {
                return true;
            }

            // Called only for skipped units, so their target ends up with the source content
            // instead of staying empty.
            copySourceToTarget(transunit);
            return false;
        }

        return true;
    }

    private static void copySourceToTarget(Element transUnit) {
        Element source = transUnit.element(SOURCE);
        Element target = transUnit.element(TARGET);
        // getText covers only this element's own text nodes, so a target holding only child
        // elements also counts as empty; appendContent then adds copies of the source's child
        // nodes, not the source element itself.
        if (target != null && target.getText().isEmpty()) {
            target.appendContent(source.createCopy());
        }
    }

    /**
     * Uses the same blank-text rule as canExtractTransUnit but has no side effect on the document.
     */
    public static boolean canExtractSegSource(Element segment) {
        StringBuffer text = new StringBuffer();

        getXliffText(segment, text);

        return StringUtils.isNotBlank(text.toString());
    }

    public static void updateWorldserverLocks(Document xliff) {
    }

    /**
     * Looks for a seg child of seg-defs whose id equals mid and whose locked attribute is exactly
     * "true"; returns false when seg-defs is absent or no entry matches.
     */
    public static boolean isLockedTransUnit(Element transUnit, String mid) {
        boolean isLocked = false;

        Element segDefsElem = transUnit.element("seg-defs");
        if (segDefsElem != null) {
            List<Element> segDefs = segDefsElem.elements("seg");

            for (int i = 0, max = segDefs.size(); i < max; i++) {
                Element segDef = segDefs.get(i);
                if (mid.equals(segDef.attributeValue("id"))
                    && TRUE.equals(segDef.attributeValue("locked"))) {
                    isLocked = true;
                    break;
                }
            }
        }

        return isLocked;
    }

    /**
     * Locked when the attribute value is exactly "locked" or "true", case-sensitive; a missing
     * attribute means unlocked.
     */
    public static boolean isLockedMemoQTransUnit(Element transUnit) {

        Attribute lockedAttribute = transUnit.attribute(LOCKED);
        if (lockedAttribute == null) {
            return false;
        }

        String val = lockedAttribute.getValue();

        return StringUtils.equals("locked", val)
            || StringUtils.equals(TRUE, val);
    }

    /**
     * Appends into the shared buffer in document order, so nested g and mrk text keeps its reading
     * order.
     */
    private static void getXliffText(Element root, StringBuffer result) {
        List<Node> content = root.content();
        for (int i = 0, max = content.size(); i < max; i++) {
            Node node = content.get(i);
            if (node.getNodeType() == Node.TEXT_NODE
                || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                result.append(node.getText());
            }
            else if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element tag = (Element) node;
                if (tag.getName().equals("g")
                    || tag.getName().equals("mrk")) {
                    getXliffText(tag, result);
                }
            }
        }
    }

    /**
     * With both lists empty this returns false without searching for a group. A whitelist, when
     * non-empty, takes precedence and the blacklist is ignored. The Ektron required="false" check
     * runs before either list. It is read only from the nearest ancestor group that has a resname.
     */
    public static boolean isBlackListedGroupResname(Element transunit,
        List<String> whitelistGroupResnames,
        List<String> blacklistGroupResnames, boolean handleEktronRequired) {
        if (whitelistGroupResnames.isEmpty()
            && blacklistGroupResnames.isEmpty()) {
            return false;
        }

        Element group = findParentGroup(transunit);
        if (group == null) {
            return false;
        }

        // Ektron groups marked required="false" are skipped
        String ektronRequired = group.attributeValue("required");
        if (handleEktronRequired && "false".equals(ektronRequired)) {
            return true;
        }

        String resname = group.attributeValue(RESNAME);
        if (!whitelistGroupResnames.isEmpty()) {
            // A group whose resname is not in the whitelist is treated as blacklisted; for
            // example, with whitelist [menu], a group named "footer" is skipped.
            return !whitelistGroupResnames.contains(resname);
        }

        return blacklistGroupResnames.contains(resname);
    }

    /**
     * Same precedence as the group check, applied to the trans-unit's own resname; a missing
     * resname is null, so with a non-empty whitelist the unit counts as blacklisted.
     */
    public static boolean isBlackListedTransUnitResname(Element transunit,
        List<String> whitelistTransUnitResnames,
        List<String> blacklistTransUnitResnames) {
        if (whitelistTransUnitResnames.isEmpty()
            && blacklistTransUnitResnames.isEmpty()) {
            return false;
        }

        String resname = transunit.attributeValue(RESNAME);
        if (!whitelistTransUnitResnames.isEmpty()) {
            return !whitelistTransUnitResnames.contains(resname);
        }

        return blacklistTransUnitResnames.contains(resname);
    }

    /**
     * Recursively finds the parent <code>group</code> element containing a
     * <code>resname</code> attribute.
     */
    private static Element findParentGroup(Element element) {
        Element parent = element.getParent();
        // With && binding tighter than ||, groups without a resname are passed over and the climb
        // continues; reaching the root element, whose parent is null, returns null.
        if (parent == null || parent.getName().equals(GROUP)
            && parent.attribute(RESNAME) != null) {
            return parent;
        }

        return findParentGroup(parent);
    }

    /**
     * Recursively finds the parent <code>group</code> element.
     */
    public static Element findParentGroupElement(Element element) {
        // Returns the nearest group ancestor whether or not it has a resname, or null if there is
        // none.
        Element parent = element.getParent();
        if (parent == null || parent.getName().equals(GROUP)) {
            return parent;
        }

        return findParentGroupElement(parent);
    }

    /**
     * Collects mrk mtype="seg" descendants in document order; the element passed in is not itself
     * tested.
     */
    public static List<Element> getSegmentSlots(Element elem) {
        ArrayList<Element> result = new ArrayList<Element>();
        collectSegmentSlots(elem, result);
        return result;
    }

    private static void collectSegmentSlots(Element elem,
        List<Element> result) {
        List<Node> content = elem.content();
        for (int i = 0, max = content.size(); i < max; i++) {
            Node node = content.get(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element child = (Element) node;
            // A matched seg mrk is not searched further, so a seg mrk nested inside another is not
            // collected.
            if ("mrk".equals(child.getName())
                && "seg".equals(child.attributeValue("mtype"))) {
                result.add(child);
            }
            else {
                collectSegmentSlots(child, result);
            }
        }
    }
}
