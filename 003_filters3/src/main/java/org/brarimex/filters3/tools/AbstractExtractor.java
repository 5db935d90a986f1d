/*
 * Adds the option flags an extraction run reads (skip already-converted files, top-level subs,
 * debug, paragraphs per page) and two progress helpers built on speak. The flags are plain fields
 * set from the command line before extraction starts.
 */
package org.brarimex.filters3.tools;

import java.io.IOException;

public abstract class AbstractExtractor extends AbstractCmdTool {
    private boolean ignoreSuccessfulConversion = false;
    private boolean convertTopLevelSubs = true;
    private boolean debug = false;
    /**
     * 0 asks the converter for its default page size; Convert rejects negative values before they
     * reach this field.
     */
    private int paraPerPage = 0;

    /**
     * Passes 100 as the percentage. A listener IOException is ignored here, unlike speak, so a
     * failure while reporting the end of a run does not abort it.
     */
    protected void speakDone(String message) {
        if (getListener() == null) {
            return;
        }

        try {
            getListener().listen(0, 100, message);
        } catch (IOException exc) {
        }
    }

    /**
     * With fewer than 100 files, a message is sent at every 10th file (ordinals 10, 20, …).
     * Otherwise one is sent at every 100th file: with 250 files, at 100 and 200 only.
     */
    protected void generateExtractionProgressMessage(int currentFileIndex, int totalFileCount) {
        int ordinalFileNumber = currentFileIndex + 1;

        if ((totalFileCount < 100 && ordinalFileNumber % 10 == 0) ||
            ordinalFileNumber % 100 == 0) {
            speak(ordinalFileNumber, totalFileCount,
                  "Converted " + ordinalFileNumber + " files out of " + totalFileCount +
                  ".");
        }
    }

    public boolean isConvertTopLevelSubs() {
        return convertTopLevelSubs;
    }

    public void setConvertTopLevelSubs(boolean convertTopLevelSubs) {
        this.convertTopLevelSubs = convertTopLevelSubs;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public int getParaPerPage() {
        return paraPerPage;
    }

    public void setParaPerPage(int paraPerPage) {
        this.paraPerPage = paraPerPage;
    }

    public boolean isIgnoreSuccessfulConversion() {
        return ignoreSuccessfulConversion;
    }

    public void setIgnoreSuccessfulConversion(boolean ignoreSuccessfulConversion) {
        this.ignoreSuccessfulConversion = ignoreSuccessfulConversion;
    }
}
