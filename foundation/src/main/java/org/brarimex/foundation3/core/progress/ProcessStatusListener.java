package org.brarimex.foundation3.core.progress;

import java.io.IOException;

/**
 * Receives progress reports of a long-running process.
 */
public interface ProcessStatusListener {
    /**
     * @param count the number of items done so far
     * @param percentage the progress in percent (0..100)
     * @param message a message to show, or null for a pure progress update
     * @throws IOException to ask the process to stop
     */
    void listen(int count, int percentage, String message) throws IOException;
}
