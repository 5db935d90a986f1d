package org.brarimex.filters3.extractor.htmllexer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.brarimex.filters3.extractor.html.ExtractionRules;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Node;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Tag;

/**
 * Pairs the tags of one run of nodes: a start tag and the next end tag of the same name (any case)
 * that closes it, nesting counted, become paired with one partner id. A start or end tag left
 * without partner is isolated. Empty XML tags and HTML elements that take no end tag (br, img, ...)
 * are neither paired nor isolated.
 */
class PairingStatus
{
    /**
     * Checked for start tags only. An end tag such as "</br>" finds no open br and stays isolated.
     */
    private static final Set<String> EMPTY_ELEMENTS = Set.of("area", "base", "basefont", "br", "col", "embed",
            "frame", "hr", "img", "input", "isindex", "link", "meta", "param", "source", "track", "wbr");

    private PairingStatus()
    {
    }

    /**
     * Sets the pairing of every tag in the list from the list alone.
     */
    static void assignPairingStatus(List<Node> p_nodes, ExtractionRules p_rules)
    {
        Deque<Tag> open = new ArrayDeque<Tag>();
        // Ids restart at 0 on every call, so they are unique within one list only.
        int nextPartnerId = 0;
        for (Node node : p_nodes)
        {
            if (!(node instanceof Tag))
            {
                continue;
            }
            Tag tag = (Tag) node;
            String name = tag.getTagName().toLowerCase(Locale.ROOT);
            if (tag.isEmptyXmlTag() || (!tag.isEndTag() && EMPTY_ELEMENTS.contains(name)))
            {
                tag.setPairing(false, false, -1);
            }
            else if (!tag.isEndTag())
            {
                // isolated until its end tag turns up
                tag.setPairing(false, true, -1);
                open.push(tag);
            }
            else
            {
                tag.setPairing(false, true, -1);
                // the innermost open tag of that name; tags opened inside it and not closed stay
                // isolated
                Iterator<Tag> it = open.iterator();
                while (it.hasNext())
                {
                    Tag start = it.next();
                    if (start.getTagName().equalsIgnoreCase(name))
                    {
                        int id = nextPartnerId++;
                        start.setPairing(true, false, id);
                        tag.setPairing(true, false, id);
                        // Pops up to and including the start tag.
                        while (open.pop() != start)
                        {
                            // drop the unclosed tags opened after the start tag
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Pairs the list again after nodes were taken out of it, so that a tag whose partner left is
     * isolated now.
     */
    static void reAssignPairingStatus(List<Node> p_nodes, ExtractionRules p_rules)
    {
        // Every tag is set again before it can pair, so old partner ids are dropped and renumbered
        // from 0.
        assignPairingStatus(p_nodes, p_rules);
    }
}
