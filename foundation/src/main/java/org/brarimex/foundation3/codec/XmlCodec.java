package org.brarimex.foundation3.codec;

import org.brarimex.foundation3.xml.XmlUtils;

/**
 * XML text: the predefined and numeric entities are decoded.
 */
public class XmlCodec implements Codec {
    @Override
    public String decode(String text) {
        // This class resolves nothing of its own; all decoding happens in XmlUtils.
        return XmlUtils.decodeXmlEntities(text);
    }
}
