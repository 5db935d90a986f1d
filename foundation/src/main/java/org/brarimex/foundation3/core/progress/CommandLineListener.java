package org.brarimex.foundation3.core.progress;

/**
 * Prints progress messages to the console (stderr); updates without a message print nothing.
 */
public class CommandLineListener implements ProcessStatusListener {
    /**
     * Never throws, so this listener never asks the process to stop.
     */
    @Override
    public void listen(int count, int percentage, String message) {
        if (message != null) {
            System.err.println(message);
        }
    }
}
