package org.brarimex.filters3.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CtrlCharConverterTest
{
    @Test
    void controlCharactersMoveToThePrivateUseArea()
    {
        assertEquals("a\uE001b\t\n\r\uE01F\uE000", CtrlCharConverter.convertToPua("a\u0001b\t\n\r\u001F\u0000"));
        String plain = "plain text";
        assertSame(plain, CtrlCharConverter.convertToPua(plain));
    }
}
