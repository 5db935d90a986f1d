/*
 * Receives each MIF object the content iterator hands over for alignment.
 */
package org.brarimex.filters3.framemaker2;

import org.brarimex.filters3.framemaker2.elements.MifObject;

public interface DocumentAlignerCallback {

    void align(MifObject object);
}
