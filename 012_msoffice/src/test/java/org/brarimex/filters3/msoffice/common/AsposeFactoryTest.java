/*
 * Checks how AsposeFactory reports failures when no licence is available. Each of its four licence
 * setters, given null, fails with one RuntimeException carrying a fixed message. A licence stream
 * it refuses is still closed. Bytes that are not a document give the Word load error. No licence
 * is set anywhere here, so every call is expected to fail.
 */
package org.brarimex.filters3.msoffice.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class AsposeFactoryTest {

    @Test
    void aMissingLicenceResourceGivesTheLicenceError() {
        AsposeFactory factory = new AsposeFactory();
        // Only the "No licence" prefix of the cause message is checked, so the detail after it may
        // change without breaking the test.
        RuntimeException words = assertThrows(RuntimeException.class, () -> factory.setWordLicenseFile(null));
        assertEquals("Could not set the Aspose licence.", words.getMessage());
        assertTrue(words.getCause().getMessage().startsWith("No licence"));
        assertEquals("Could not set the Aspose licence.",
                assertThrows(RuntimeException.class, () -> factory.setSlidesLicenseFile(null)).getMessage());
        assertEquals("Could not set the Aspose licence.",
                assertThrows(RuntimeException.class, () -> factory.setCellsLicenseFile(null)).getMessage());
        assertEquals("Could not set the Aspose licence.",
                assertThrows(RuntimeException.class, () -> factory.setDiagramLicenseFile(null)).getMessage());
    }

    @Test
    void aGivenLicenceStreamIsRefusedAndClosed() {
        boolean[] closed = {false};
        // The override records close() in a one-element array because the lambda and the anonymous
        // class can capture only effectively final locals.
        ByteArrayInputStream stream = new ByteArrayInputStream(new byte[] {1}) {
            @Override
            public void close() throws IOException {
                closed[0] = true;
            }
        };
        assertThrows(RuntimeException.class, () -> new AsposeFactory().setWordLicenseFile(stream));
        assertTrue(closed[0]);
    }

    @Test
    void anUnreadableDocumentGivesTheLoadError() {
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new AsposeFactory().createDocumentInstance(new ByteArrayInputStream("no document".getBytes())));
        assertEquals("Could not load the Word document.", e.getMessage());
    }
}
