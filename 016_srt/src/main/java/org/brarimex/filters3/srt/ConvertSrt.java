package org.brarimex.filters3.srt;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.brarimex.filters3.srt.filter.SrtConverter;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.LogfileWriterListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

/**
 * The main class for converting SRT files to XLIFF.
 */
public class ConvertSrt {
    /** The file extensions this converter knows about */
    public static final String[] SUPPORTED_EXTENSIONS = {"srt"};

    /** The configuration object specified via command line */
    private Configuration configuration;

    /**
     * Passed to the converter as its source language; main2 defaults it to "en_US" when -l is
     * absent.
     */
    private String sourceLocale;

    /** The target file encoding */
    private String targetEncoding;

    /**
     * Paragraphs per page handed to the converter; main2 only lets through values of zero or more,
     * and zero is its default.
     */
    private int paraPerPage;

    /**
     * When true, convertFiles reports each file name with a percentage before converting it.
     */
    private boolean verbose;

    /** The listener for reporting progress */
    private ProcessStatusListener listener;

    /**
     * When true, convertFiles skips files whose .txlf exists while no .errors file exists.
     */
    private boolean ignoreSuccessfulConversion = false;

    /**
     * The main method, called when this class is run from the command line.
     * 
     * @param argv
     *            The command line
     */
    public static void main(String[] argv) {
        // main2 returns the code instead of exiting, so it can be called without ending the JVM.
        System.exit(main2(argv));
    }

    /**
     * The main method, called when this class is run from the command line.
     * 
     * @param argv
     *            The command line
     * @return The exit code
     */
    public static int main2(String[] argv) {
        // Starts as an empty configuration. -c replaces it wholesale and -m writes into whichever
        // object is current, so "-m 30 -c x.properties" loses the 30 while "-c x.properties -m 30"
        // keeps it.
        BaseConfiguration config = new BaseConfiguration();
        String[] extensions = SUPPORTED_EXTENSIONS;
        // Defaults that hold when the matching option is absent; targetEncoding stays null without
        // -t and is passed to the converter as is.
        String sourcelocale = "en_US";
        String targetEncoding = null;
        int paraPerPage = 0;
        boolean verbose = false;
        boolean ignoreSuccessfulConversion = false;

        try {
            final char OPT_CONFIGFILE = 'c';
            final char OPT_TARGET_ENCODING = 't';
            final char OPT_PARA_PER_PAGE = 'p';
            final char OPT_LOCALE = 'l';
            final char OPT_VERBOSE = 'v';
            final char OPT_HELP = 'h';
            final char OPT_IGNORE_SUCCESSFUL_CONVERSION = 'i';

            Arguments getopt = new Arguments();
            getopt.setUsage(
                    new String[] {
                    "Usage: ConvertSrt [-c config] file.srt [files...]",
                    "",
                    "Converts SRT documents to TXLF. Results are written "
                    + "to < file>.txlf.",
                    "",
                    "Options:",
                    "\t-c config: configuration file",
                    "\t-t encoding: IANA encoding for writing the translated file",
                    "",
                    "\t-i: ignore input file if TXLF already exists.",
                    "\t-l locale: specifies source file locale, eg 'fr_CA'.",
                    "\t-m maxlen: set maximum line length to 'maxlen' (default=40).",
                    "\t-p num: number of paragraphs per page.",
                    "\t-v: verbose mode.",
                    "\t-h: show this help.", ""});

            // The listed chars include each option that reads a value through getStringParameter
            // below.
            getopt.parseArgumentTokens(argv, new char[] {OPT_CONFIGFILE,
                    OPT_LOCALE, 'm', OPT_PARA_PER_PAGE, OPT_TARGET_ENCODING, 'x'});

            int c;
            // Options are handled in command-line order until getArguments returns -1, so a later
            // -l, -t or -p overrides an earlier one.
            while ((c = getopt.getArguments()) != -1) {
                switch (c) {
                case OPT_CONFIGFILE:
                    String temp = getopt.getStringParameter();
                    // A missing config file stops the run with -1 before anything is converted.
                    if (!new File(temp).exists()) {
                        System.err.println("Config file `" + temp
                                + "' does not exist.\n");
                        getopt.printUsage();
                        return -1;
                    }
                    config = new PropertiesConfiguration(temp);
                    break;
                case OPT_TARGET_ENCODING:
                    targetEncoding = getopt.getStringParameter();
                    // The name must be known to CodesetMapper; if it maps to no Java encoding, the
                    // run stops with -1.
                    if (CodesetMapper.getJavaEncoding(targetEncoding) == null) {
                        System.err.println("Invalid encoding -" + OPT_TARGET_ENCODING + " "
                                + targetEncoding
                                + ", specify in IANA format.\n");
                        getopt.printUsage();
                        return -1;
                    }
                    break;
                case OPT_LOCALE:
                    sourcelocale = getopt.getStringParameter();
                    break;
                case OPT_HELP:
                    getopt.printUsage();
                    // Help exits with 1, while invalid option values exit with -1.
                    return 1;
                case OPT_IGNORE_SUCCESSFUL_CONVERSION:
                    ignoreSuccessfulConversion = true;
                    break;
                case OPT_PARA_PER_PAGE:
                    String pages = getopt.getStringParameter();
                    try {
                        paraPerPage = Integer.parseInt(pages);
                        // A negative count is routed into the same catch as unparsable text, so
                        // "-p -3" and "-p abc" print one message and return -1; "-p 0" is
                        // accepted.
                        if (paraPerPage < 0)
                            throw new NumberFormatException();
                    } catch (NumberFormatException e) {
                        System.err.println("Invalid number -p " + pages
                                + ", specify a positive int.\n");
                        getopt.printUsage();
                        return -1;
                    }
                    break;
                case OPT_VERBOSE:
                    verbose = true;
                    break;
                case 'm':
                    // The -m value is stored unchecked, as a string, under the converter's
                    // max-length key.
                    config.setProperty(SrtConverter.CONFIG_MAXLEN,
                            getopt.getStringParameter());
                    break;
                default:
                    if (c != OPT_HELP)
                        System.err.println("Unrecognized option -"
                                + (char) c + ".\n");
                    // Any other option prints usage and exits with 1.
                    getopt.printUsage();
                    return 1;
                }
            }

            List<String> fileNames = getopt.getAllFiles();

            // The command-line names are passed through DirectoryUtils.enumerateFiles with the srt
            // extension list; if nothing is left, the run exits with 1.
            fileNames = DirectoryUtils.enumerateFiles(fileNames, extensions);

            if (fileNames.size() == 0) {
                System.err.println("No input files found.\n");
                getopt.printUsage();
                return 1;
            }

            // All setters run before convertFiles, which reads the fields once when it builds the
            // converter.
            ConvertSrt convertSrt = new ConvertSrt();
            convertSrt.setConfiguration(config);
            convertSrt.setSourceLocale(sourcelocale);
            convertSrt.setTargetEncoding(targetEncoding);
            convertSrt.setIgnoreSuccessfulConversion(ignoreSuccessfulConversion);
            convertSrt.setParaPerPage(paraPerPage);
            convertSrt.setVerbose(verbose);
            convertSrt.setListener(new CommandLineListener());
            convertSrt.convertFiles(fileNames);

            return 0;
        } catch (UserAbortException err) {
            System.err.println("Aborted.");
            return 2;
        } catch (Throwable e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Converts the specified files.
     * 
     * @param fileNames
     *            The list of files.
     */
    private void convertFiles(List<String> fileNames) {
        speak("Converting " + fileNames.size()
                + " file" + (fileNames.size() == 1 ? "" : "s") + ".");

        // One converter is configured once and reused for every file; only its listener changes
        // per file.
        SrtConverter converter = new SrtConverter();
        converter.setConfiguration(getConfiguration());
        converter.setSourceLanguage(getSourceLocale());
        converter.setParaPerPage(getParaPerPage());
        converter.setTargetEncoding(getTargetEncoding());

        int max = fileNames.size();
        for (int i = 0; i < max; i++) {
            String fileName = fileNames.get(i);

            // A listed file that no longer exists is reported and skipped, and the loop goes on
            // with the next one.
            if (!new File(fileName).exists()) {
                speak("File " + fileName + " does not exist, skipping.");
                continue;
            }

            String txlfFileName = fileName + ".txlf";
            String errorsFile = fileName + ".errors";

            // For example, a.srt with a.srt.txlf present and no a.srt.errors is skipped; if
            // a.srt.errors also exists, the file is converted again.
            if (ignoreSuccessfulConversion && new File(txlfFileName).exists()
                    && !new File(errorsFile).exists()) {
                // skip successful conversions, if requested
                continue;
            }

            // Both outputs are removed before converting, so stale results from an earlier run
            // cannot survive, and the length check below sees only this run's errors.
            FileUtils.deleteQuietly(new File(errorsFile));
            FileUtils.deleteQuietly(new File(txlfFileName));

            // A fresh log listener per file sends errors to that file's own .errors path.
            converter.setListener(new LogfileWriterListener(errorsFile,
                    fileName, true));

            // i is zero-based, so with 4 files the reported percentages are 0, 25, 50 and 75.
            if (isVerbose())
                speak(i, max, "Converting " + fileName);
            converter.convertDocument(fileName);

            // File.length() is 0 both for an empty file and for one that was never created, so a
            // message appears only when something was written.
            if (new File(errorsFile).length() > 0) {
                speak("Errors encountered during conversion of " + fileName + ".");
                speak("Check " + errorsFile + ".");
            }
        }

        // Reports completion at 100 percent; speakDone never turns a listener failure into an
        // abort.
        speakDone("Done");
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
     * @return Returns the sourceLocale.
     */
    public String getSourceLocale() {
        return this.sourceLocale;
    }

    /**
     * @param sourceLocale
     *            The sourceLocale to set.
     */
    public void setSourceLocale(String sourceLocale) {
        this.sourceLocale = sourceLocale;
    }

    /**
     * @return Returns the targetEncoding.
     */
    public String getTargetEncoding() {
        return this.targetEncoding;
    }

    /**
     * @param targetEncoding
     *            The targetEncoding to set.
     */
    public void setTargetEncoding(String targetEncoding) {
        this.targetEncoding = targetEncoding;
    }

    /**
     * @return Returns the paraPerPage.
     */
    public int getParaPerPage() {
        return this.paraPerPage;
    }

    /**
     * @param paraPerPage
     *            The paraPerPage to set.
     */
    public void setParaPerPage(int paraPerPage) {
        this.paraPerPage = paraPerPage;
    }

    /**
     * @return Returns the verbose.
     */
    public boolean isVerbose() {
        return this.verbose;
    }

    /**
     * @param verbose
     *            The verbose to set.
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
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
        // Without a listener, progress is silently dropped.
        if (listener == null) {
            return;
        }

        // The percentage is truncated, e.g. count 2 of max 3 gives 66; max 0 gives 0 instead of
        // dividing by zero.
        int percentage = (max == 0 ? 0 : (int) (count * 100. / max));
        try {
            listener.listen(count, percentage, message);
        } catch (IOException e) {
            // A listener I/O failure aborts the run: the exception leaves convertFiles and main2
            // maps it to exit code 2.
            throw new UserAbortException();
        }
    }

    /**
     * Sends an informational message to the progress listener.
     * 
     * @param message
     *            The message
     */
    private void speak(String message) {
        if (listener != null) {
            try {
                // Informational messages carry count 0 and percentage 0.
                listener.listen(0, 0, message);
            } catch (IOException e) {
                throw new UserAbortException();
            }
        }
    }

    /**
     * Sends an informational message to the progress listener.
     * 
     * @param message
     *            The message
     */
    private void speakDone(String message) {
        if (listener == null) {
            return;
        }

        try {
            // IOException is ignored here, so the final message cannot abort a run that has
            // already finished.
            listener.listen(0, 100, message);
        } catch (IOException e) {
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
     * @return Returns the ignoreSuccessfulConversion.
     */
    public boolean isIgnoreSuccessfulConversion() {
        return this.ignoreSuccessfulConversion;
    }

    /**
     * @param ignoreSuccessfulConversion
     *            The ignoreSuccessfulConversion to set.
     */
    public void setIgnoreSuccessfulConversion(boolean ignoreSuccessfulConversion) {
        this.ignoreSuccessfulConversion = ignoreSuccessfulConversion;
    }
}
