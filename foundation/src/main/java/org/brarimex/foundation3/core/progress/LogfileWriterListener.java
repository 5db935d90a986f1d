package org.brarimex.foundation3.core.progress;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes each progress message as a line "sourceFile: message" to a log file. The file is only
 * created by the first message, so a run without messages leaves no log behind.
 */
public class LogfileWriterListener implements ProcessStatusListener {
    private final String logfile;
    private final String sourceFile;
    /**
     * Not final: it turns true after the first write.
     */
    private boolean append;

    /**
     * @param logfile the log file to write
     * @param sourceFile the file the messages are about
     * @param append true to add to an existing log file, false to replace it with the first message
     */
    public LogfileWriterListener(String logfile, String sourceFile, boolean append) {
        this.logfile = logfile;
        this.sourceFile = sourceFile;
        this.append = append;
    }

    @Override
    public void listen(int count, int percentage, String message) throws IOException {
        // Returning before the file is opened is what leaves no log for runs without messages.
        if (message == null) {
            return;
        }
        // The file is opened and closed for each message, so every line is on disk once listen
        // returns.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(logfile, append), StandardCharsets.UTF_8)) {
            writer.write(sourceFile + ": " + message + System.lineSeparator());
        }
        // Later messages must append; otherwise each one would replace the last.
        append = true;
    }
}
