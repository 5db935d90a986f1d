package org.brarimex.foundation3.xliff.placeables;

import org.brarimex.foundation3.placeables.Sub;

/**
 * A sub written as an XLIFF 1.2 sub element: it refers (xid) to the paragraph that holds the
 * nested translatable text, with that text's datatype and type (ctype). Its sub id is the id the
 * caller gave it, or the paragraph id when the caller gave only one.
 */
public class XliffSub extends Sub {

    private final String _paragraphId;

    public XliffSub(String subId, String datatype, String type, String paragraphId) {
        super(subId, datatype, type);
        // With no paragraph id the sub id stands in, so the reference is null only when both are
        // null.
        _paragraphId = paragraphId != null ? paragraphId : subId;
    }

    public String getParagraphId() {
        return _paragraphId;
    }

    @Override
    protected String getParagraphReference() {
        return _paragraphId;
    }
}
