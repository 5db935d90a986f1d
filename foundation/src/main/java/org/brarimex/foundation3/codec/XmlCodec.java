package org.brarimex.foundation3.codec;

import org.brarimex.foundation3.xml.XmlUtils;

/**
 * XML text: &amp;, &lt; and &gt; are escaped; the predefined and numeric entities are decoded.
 */
public class XmlCodec implements Codec {
    @Override
    public String encode(String text) {
        return XmlUtils.encodeXmlEntities(text);
    }

    @Override
    public String decode(String text) {
        return XmlUtils.decodeXmlEntities(text);
    }
}
