/*
 * Command-line merger that writes translations from TXLF files back into PO files. main2 parses
 * options and collects .txlf files, then hands them to a MergePO instance configured through
 * setters. merge runs one shared POMerger over each file, skipping documents whose datatype is not
 * a PO type. Each result lands beside the input under a locale-tagged PO name, and with -a it
 * replaces the original PO. A failure in one file is reported and the rest continue, while a
 * listener IOException becomes UserAbortException and stops everything.
 */
package org.brarimex.filters3.po;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.brarimex.filters3.po.merge.POMerger;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;

public class MergePO {

    /**
     * De-facto types used to indicate PO documents in an XLIFF document.
     */
    public static final String[] s_validTypes = { "po", "x-po" };

    /**
     * Exits with main2's code: 0 on success, -1 for usage errors or a missing config file, 2 on
     * user abort, 1 for anything else.
     */
    public static void main(String[] argv) {
        System.exit(main2(argv));
    }

    /**
     * Same as {@link #main(String[])} except that it returns an int
     * (non-zero=error) instead of System.exit().
     */
    public static int main2(String[] argv) {
        Configuration configuration = new BaseConfiguration();
        boolean overwriteOriginalFile = false;
        boolean verbose = false;
        try {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                    "Usage: MergePO file.txlf [files...]",
                    "",
                    "Merges TXLF files generated from PO files back to the original POs.",
                    "The results are written to file-<trglocale>.po unless -a is specified.",
                    "", "Options:",
                    "\t-a: overwrites the original file with the translation.",
                    "\t-v: verbose mode.", "\t-h: show this help.", "" });
            // Only c is registered, matching the one case that calls getStringParameter; -a and -v
            // are plain flags.
            getopt.parseArgumentTokens(argv, new char[] { 'c' });
            for (int c; (c = getopt.getArguments()) != -1;) {
                switch (c) {
                case 'a':
                    overwriteOriginalFile = true;
                    break;
                case 'c':
                    String temp = getopt.getStringParameter();
                    // Checking existence here means a missing config file gives a message, usage
                    // and -1 before any file is read.
                    if (!new File(temp).exists()) {
                        System.err.println("Config file `" + temp
                                + "' does not exist.\n");
                        getopt.printUsage();
                        return -1;
                    }
                    configuration = new PropertiesConfiguration(temp);
                    break;
                case 'v':
                    verbose = true;
                    break;
                default:
                    // -h also reaches this default: it prints usage without the
                    // unrecognized-option message, but still returns -1.
                    if (c != 'h') {
                        System.err.println("Unrecognized option -"
                                + (char) c + ".\n");
                    }
                    getopt.printUsage();
                    return -1;
                }
            }
            // check for [files...]
            List<String> fileNames = getopt.getAllFiles();
            // Only names with the txlf extension survive enumeration; an empty result is reported
            // before anything is merged.
            fileNames = DirectoryUtils.enumerateFiles(fileNames,
                    new String[] { "txlf" });
            if (fileNames.size() == 0) {
                System.err.println("No input files found.\n");
                getopt.printUsage();
                return -1;
            }
            System.err.println("Merging " + fileNames.size() + " file"
                    + (fileNames.size() == 1 ? "" : "s") + ".");
            // Finally, process each file specified.
            MergePO merger = new MergePO();
            merger.setConfiguration(configuration);
            merger.setListener(new CommandLineListener());
            merger.setVerbose(verbose);
            merger.setOverwriteOriginalFile(overwriteOriginalFile);
            merger.merge(fileNames);
            return 0;
        } catch (UserAbortException ex) {
            System.err.println("Aborted by user.");
            return 2;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 1;
        }
    }

    private ProcessStatusListener listener;

    private Configuration configuration;

    /**
     * Set by -a; when true the merged output replaces the original PO file.
     */
    private boolean overwriteOriginalFile = false;

    private boolean verbose = false;

    /**
     * Merge the document from each file in filenames with the similarly named
     * PO file. The name of the original PO file is the corresponding file in
     * filenames with the extension stripped. For example, the PO file that
     * corresponds to some_file.po.txlf is some_file.po.
     * <p>
     * @param filenames a List of String objects corresponding to file names
     */
    public void merge(List<String> filenames) {
        // One merger is reused for every file, so its configuration is set once before the loop.
        POMerger merger = new POMerger();
        merger.setConfiguration(configuration);
        XliffDocument doc;
        int max = filenames.size();
        for (int i = 0; i < max; i++) {
            String filename = filenames.get(i);
            // Reset on each pass so the finally block never disposes the previous file's document
            // when loading this one fails.
            doc = null;
            try {
                if (verbose) {
                    speak(i, max, "Merging " + filename);
                }

                doc = new XliffDocument(new File(filename));

                // Skip documents that were not produced by the PO filter.
                if (!ArrayUtils.contains(s_validTypes, doc.getDatatype())) {
                    speak(i, max, filename
                            + " was not extracted with PO filter (datatype="
                            + doc.getDatatype() + "), ignoring.");
                    continue;
                }

                String newFilename = createNewFilename(filename,
                        doc.getTargetLocale());
                merger.align(doc, new File(newFilename));
                // To replace the original, strip .txlf to get the PO name, delete that file, then
                // move the merged file there. FileUtils.moveFile refuses an existing destination,
                // so the delete must come first.
                if (isOverwriteOriginalFile()) {
                    String finalFilename = FilenameUtils
                            .removeExtension(filename);
                    new File(finalFilename).delete();
                    FileUtils.moveFile(new File(newFilename), new File(
                            finalFilename));
                }
                // A null message reports progress for this file without text.
                speak(i, max, null);
            } catch (UserAbortException ex) {
                // Rethrown before the Throwable handler below can swallow it, so an abort ends the
                // whole run and reaches main2 as code 2.
                throw ex;
            } catch (Throwable ex) {
                // Any other failure is reported with the exception message, and the loop moves on
                // to the next file.
                speak(i, max, "Merging of " + filename + " failed: "
                        + ex.getMessage());
            } finally {
                if (doc != null) {
                    doc.dispose();
                }
            }
        }
        speak(100, 100, "Done");
    }

    /**
     * Drops the last extension, takes the next one as the output extension and inserts the locale
     * before it: dir/msgs.po.txlf with locale L gives dir/msgs-L.po, and a null locale gives
     * dir/msgs-xx.po. A name with only one extension, msgs.txlf, gives msgs-L. with an empty
     * extension.
     */
    private String createNewFilename(String filename, Locale locale) {
        String result = filename;
        String basename = FilenameUtils.removeExtension(result);
        String extension = FilenameUtils.getExtension(basename);
        basename = FilenameUtils.removeExtension(basename);
        if (locale == null) {
            result = basename + "-xx." + extension;
        } else {
            result = basename + "-" + locale + "." + extension;
        }
        return result;
    }

    /**
     * Computes a whole percentage, using 0 when max is 0 to avoid dividing by zero. The cast
     * covers only count * 100.0, so the division is integer: count 1 of max 3 gives 33. Without a
     * listener it does nothing, and a listener IOException becomes UserAbortException.
     */
    private void speak(int count, int max, String message) {
        if (this.listener == null) {
            return;
        }

        int percentage = (max == 0) ? 0 : (int) (count * 100.0) / max;
        try {
            listener.listen(count, percentage, message);
        } catch (IOException ex) {
            throw new UserAbortException();
        }
    }

    public ProcessStatusListener getListener() {
        return listener;
    }

    public void setListener(ProcessStatusListener listener) {
        this.listener = listener;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public boolean isOverwriteOriginalFile() {
        return overwriteOriginalFile;
    }

    public void setOverwriteOriginalFile(boolean overwriteOriginalFile) {
        this.overwriteOriginalFile = overwriteOriginalFile;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
}
