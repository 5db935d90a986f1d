/*
 * Command-line merger that turns TXLF files made from SRT files back into SRT files. main2 parses
 * the options into a configuration, a target encoding and an overwrite flag, keeps only .txlf
 * files from the arguments and hands them to merge. merge loads each file as an XliffDocument and
 * skips it unless its datatype is srt or x-srt. A single SrtMerger then writes the translation
 * next to the input, under a name built from the target locale; with -a that result is moved over
 * the name obtained by stripping .txlf. A failure in one file is reported and the loop continues;
 * only UserAbortException, raised when the listener fails, stops the run, and main2 maps it to
 * exit code 2.
 */
package org.brarimex.filters3.srt;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.brarimex.filters3.srt.merge.SrtMerger;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * The class that creates SRT files from XLIFF files.
 */
public class MergeSrt {
    /**
     * Datatypes that mark a TXLF as coming from the SRT filter; documents with any other datatype
     * are skipped with a message.
     */
    public static final String[] s_validTypes = {"srt", "x-srt"};

    private ProcessStatusListener listener;

    private Configuration configuration;

    /**
     * When true, the merged file replaces the file named by the TXLF name without its .txlf
     * extension.
     */
    private boolean overwriteOriginalFile = false;

    /**
     * Null when no -e was given; it is passed to SrtMerger as is.
     */
    private String targetEncoding = null;

    /**
     * The main method
     * 
     * @param argv
     *            The command line
     */
    public static void main(String[] argv) {
        System.exit(main2(argv));
    }

    /**
     * The main2
     * 
     * @param argv
     *            The command line
     * @return The exit code
     */
    public static int main2(String[] argv) {
        // Starts empty. -c replaces it, while -d and -m set properties on the current object, so
        // -d or -m given before -c is lost.
        BaseConfiguration config = new BaseConfiguration();
        String encoding = null;
        boolean overwriteOriginalFile = false;

        try {
            final char OPT_CONFIGFILE = 'c';
            final char OPT_HELP = 'h';
            final char OPT_OVERWRITE = 'a';
            final char OPT_DEBUG = 'd';
            final char OPT_ENCODING = 'e';
            final char OPT_MAXLINELEN = 'm';

            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {"Usage: MergeSrt file.txlf [files...]",
                    "",
                    "Merges TXLF files generated from SRT files back to the original SRTs.",
                    "The results are written to file-<trglocale>.srt "
                            + "unless -" + OPT_OVERWRITE + " is specified.",
                    "",
                    "Options:",
                    "\t-" + OPT_OVERWRITE
                            + ": overwrites the original file with the translation.",
                    "\t-" + OPT_ENCODING + " encoding: IANA name of the desired target encoding",
                    "\t   (utf-8, utf-16le, utf16-be, windows-1252)",
                    "\t   See http://www.iana.org/assignments/character-sets " + "for the full list.",
                    "",
                    "\t-" + OPT_MAXLINELEN + " N: set the max line length (default=40)",
                    "\t-" + OPT_HELP + ": show this help.", ""});

            // The listed chars are the options that read a value through getStringParameter below.
            getopt.parseArgumentTokens(argv, new char[] {OPT_CONFIGFILE, OPT_ENCODING, OPT_MAXLINELEN});

            int c;
            while ((c = getopt.getArguments()) != -1) {
                switch (c) {
                case OPT_CONFIGFILE:
                    String temp = getopt.getStringParameter();
                    if (!new File(temp).exists()) {
                        System.err.println("Config file `" + temp
                                + "' does not exist.\n");
                        getopt.printUsage();
                        return -1;
                    }
                    config = new PropertiesConfiguration(temp);
                    break;
                case OPT_HELP:
                    getopt.printUsage();
                    // In this parser, help and every error exit with -1.
                    return -1;
                case OPT_OVERWRITE:
                    overwriteOriginalFile = true;
                    break;
                case OPT_ENCODING:
                    temp = getopt.getStringParameter();
                    if (CodesetMapper.getJavaEncoding(temp) == null) {
                        // "utf8" in any case is accepted even though CodesetMapper does not know
                        // it, and is normalized, e.g. "-e UTF8" becomes "UTF-8"; any other unknown
                        // name stops the run with -1.
                        if (!temp.equalsIgnoreCase("utf8")) {
                            System.err.println("-" + OPT_ENCODING + " "
                                    + temp
                                    + " is not a valid IANA encoding.\n");
                            getopt.printUsage();
                            return -1;
                        }
                        temp = "UTF-8";
                    }
                    encoding = temp;
                    break;
                case OPT_DEBUG:
                    // -d enables the filter's debug property in the current configuration.
                    config.setProperty("filters.srt.debug",
                            "true");
                    break;
                case OPT_MAXLINELEN:
                    temp = getopt.getStringParameter();
                    try {
                        int linelen = Integer.parseInt(temp);
                        // The line length must be at least 1, so "-m 0" is rejected; a valid value
                        // is stored as the original string.
                        if (linelen <= 0)
                            throw new NumberFormatException();
                        config.setProperty("filters.srt.maxlinelength",
                                temp);
                    } catch (NumberFormatException e) {
                        System.err.println("Invalid number -"
                                + OPT_MAXLINELEN + " " + temp
                                + ", specify a number > 0.\n");
                        getopt.printUsage();
                        return -1;
                    }
                    break;
                default:
                    if (c != OPT_HELP)
                        System.err.println("Unrecognized option -"
                                + (char) c + ".\n");
                    getopt.printUsage();
                    return -1;
                }
            }

            List<String> fileNames = getopt.getAllFiles();

            // Only .txlf inputs are kept; an empty result exits with -1.
            fileNames = DirectoryUtils.enumerateFiles(fileNames,
                    new String[] {"txlf"});

            if (fileNames.size() == 0) {
                System.err.println("No input files found.\n");
                getopt.printUsage();
                return -1;
            }

            // This count goes straight to stderr, not through the listener.
            System.err.println("Merging " + fileNames.size()
                    + " file" + (fileNames.size() == 1 ? "" : "s")
                    + ".");

            MergeSrt merger = new MergeSrt();
            merger.setConfiguration(config);
            merger.setListener(new CommandLineListener());
            merger.setOverwriteOriginalFile(overwriteOriginalFile);
            merger.setTargetEncoding(encoding);
            merger.merge(fileNames);

            return 0;
        } catch (UserAbortException err) {
            System.err.println("Aborted by user.");
            return 2;
        } catch (Throwable e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Converts the list of files.
     * 
     * @param filenames
     *            The file names.
     */
    public void merge(List<String> filenames) {
        // One merger shares this object's configuration, encoding and listener for every file.
        SrtMerger merger = new SrtMerger();
        merger.setConfiguration(getConfiguration());
        merger.setTargetEncoding(getTargetEncoding());
        merger.setListener(listener);

        int max = filenames.size();
        for (int i = 0; i < max; i++) {
            String filename = filenames.get(i);

            XliffDocument doc = null;
            try {
                // Once the document is created, the finally block disposes it on every path,
                // including the skip and failure paths.
                doc = new XliffDocument(new File(filename));

                if (!ArrayUtils.contains(s_validTypes, doc.getDatatype())) {
                    speak(i, max, filename
                            + " was not extracted with SRT filter (datatype="
                            + doc.getDatatype() + "), ignoring.");
                    continue;
                }

                // The output name is derived from the TXLF name and the document's target locale.
                String newFilename = createNewFilename(filename,
                        doc.getTargetLocale());

                merger.align(doc, new File(newFilename));
                if (isOverwriteOriginalFile()) {
                    // For example, "movie.srt.txlf" gives "movie.srt". The existing file is
                    // deleted first because FileUtils.moveFile refuses an existing destination.
                    String finalFilename = FilenameUtils.removeExtension(filename);
                    new File(finalFilename).delete();
                    FileUtils.moveFile(new File(newFilename),
                            new File(finalFilename));
                }
                // A null message reports progress only.
                speak(i, max, null);
            } catch (UserAbortException ex) {
                // A user abort is rethrown so it ends the whole run, unlike other failures.
                throw ex;
            } catch (Throwable ex) {
                // Any other failure is reported and the loop moves on to the next file.
                speak(i, max, "Merging of " + filename + " failed: " + ex.getMessage());
            } finally {
                if (doc != null)
                    doc.dispose();
            }
        }

        speak(0, 100, "Done");
    }

    /**
     * Strips .txlf, then splits the rest into base and extension and puts the locale between them.
     * For example, "movie.srt.txlf" with a locale whose string form is fr_FR gives
     * "movie-fr_FR.srt", and "movie-xx.srt" when there is no locale. "movie.txlf" has no inner
     * extension, so the result ends in a dot, as in "movie-xx.".
     */
    private String createNewFilename(String filename, Locale locale) {
        String result = FilenameUtils.removeExtension(filename);
        String basename = FilenameUtils.removeExtension(result);
        String extension = FilenameUtils.getExtension(result);

        if (locale == null) {
            result = basename + "-xx." + extension;
        } else {
            result = basename + "-" + locale +  "." + extension;
        }
        return result;
    }

    /**
     * Reports a progress message to the listener.
     * 
     * @param count
     *            The number of files translated so far
     * @param max
     *            The total number of files
     * @param message
     *            The progress message
     */
    private void speak(int count, int max, String message) {
        if (listener == null) {
            return;
        }

        // The percentage is truncated, e.g. 1 of 3 gives 33; max 0 gives 0.
        int percentage = (max == 0 ? 0 : (int) (count * 100. / max));
        try {
            listener.listen(count, percentage, message);
        } catch (IOException e) {
            // A listener failure becomes UserAbortException, which merge rethrows and main2 maps
            // to exit code 2.
            throw new UserAbortException();
        }
    }

    /**
     * @return Returns the listener.
     */
    public ProcessStatusListener getListener() {
        return this.listener;
    }

    /**
     * @param listener
     *            The listener to set.
     */
    public void setListener(ProcessStatusListener listener) {
        this.listener = listener;
    }

    /**
     * @return Returns the configuration.
     */
    public Configuration getConfiguration() {
        return this.configuration;
    }

    /**
     * @param configuration
     *            The configuration to set.
     */
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * @return Returns the overwriteOriginalFile.
     */
    public boolean isOverwriteOriginalFile() {
        return this.overwriteOriginalFile;
    }

    /**
     * @param overwriteOriginalFile
     *            The overwriteOriginalFile to set.
     */
    public void setOverwriteOriginalFile(boolean overwriteOriginalFile) {
        this.overwriteOriginalFile = overwriteOriginalFile;
    }

    /**
     * @param targetEncoding
     *            The targetEncoding to set.
     */
    public void setTargetEncoding(String targetEncoding) {
        this.targetEncoding = targetEncoding;
    }

    /**
     * @return the targetEncoding.
     */
    public String getTargetEncoding() {
        return targetEncoding;
    }
}
