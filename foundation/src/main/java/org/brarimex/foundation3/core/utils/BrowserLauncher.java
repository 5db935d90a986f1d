package org.brarimex.foundation3.core.utils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Opens a URL or a local file in the system's browser.
 */
public final class BrowserLauncher {
    private BrowserLauncher() {
    }

    /**
     * @param url the URL, or a file path when isFile is true
     * @param isFile true if url names a local file
     * @throws IOException if no browser can be started
     */
    public static void openURL(String url, boolean isFile) throws IOException {
        // A malformed URL throws IllegalArgumentException, not IOException. A relative file path
        // is resolved to an absolute file URI.
        URI uri = isFile ? new File(url).toURI() : URI.create(url);
        // The support check comes first, because getDesktop throws when no desktop is available.
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new IOException("No browser available to open " + uri);
        }
        Desktop.getDesktop().browse(uri);
    }
}
