package org.brarimex.foundation3.io.model;

/**
 * What FileUtils.getStatus found out about a text file: its byte order mark and line ends.
 */
public class FileStatus {
    /**
     * Both fields may be null: no known byte order mark, or no line end seen.
     */
    private final String bom;
    private final EOL eol;

    /**
     * @param bom the encoding named by the byte order mark ("UTF-8", "UTF-16LE", ...), or null
     * @param eol the first line end found, or null if the file has none
     */
    public FileStatus(String bom, EOL eol) {
        this.bom = bom;
        this.eol = eol;
    }

    public String getBom() {
        return bom;
    }

    public EOL getEol() {
        return eol;
    }
}
