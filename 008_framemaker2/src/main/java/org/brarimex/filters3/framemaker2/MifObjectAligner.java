/*
 * Contract for aligning one kind of MIF object against an iterator of XLIFF text holders, with
 * optional setUp and complete hooks that do nothing unless overridden.
 */
package org.brarimex.filters3.framemaker2;

import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;

public interface MifObjectAligner {

    void align(AbstractXliffContent.TextHolderIterator xliffContentIterator);

    default void complete() {
        // do nothing by default
    }

    default void setUp(MifObject mifObject) {
        // do nothing by default
    }
}
