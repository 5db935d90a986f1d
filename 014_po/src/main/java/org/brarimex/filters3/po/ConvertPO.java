/*
 * Command-line converter that turns PO files into TXLF by running one POFilter per file. main2
 * parses the options into local settings and expands the file list by extension. It then copies
 * the settings onto a ConvertPO instance through its setters, so they apply only because they run
 * before convertFiles. convertFiles writes each failure's stack trace to a per-file .errors file
 * and keeps going. A listener IOException becomes UserAbortException, which main2 maps to exit
 * code 2.
 */
package org.brarimex.filters3.po;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.filters3.po.filter.POFilter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

public class ConvertPO {

    /**
     * Supported file extensions.
     */
    public static final String[] SUPPORTED_EXTENSIONS = new String[] { "po" };

    /**
     * Exits the JVM with main2's result: 0 on success, 1 for usage or unexpected errors, 2 when
     * the listener aborts, -1 for a bad -p value.
     */
    public static void main(String[] argv) throws Exception {
        System.exit(main2(argv));
    }

    /**
     * Same as {@link #main(String[])} except that it returns an int
     * (non-zero=error) instead of System.exit().
     */
    public static int main2(String[] argv) {
        // Defaults.
        String extension = "po";
        // This is the foundation Locale class, not java.util.Locale; US is used when -l is absent
        // even though the usage text shows -l as required.
        Locale sourceLocale = Locale.US;
        Configuration configuration = new BaseConfiguration();
        boolean verbose = false;
        boolean ignoreSuccessfulConversion = false;
        int paraPerPage = 0;
        try {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                    "Usage: ConvertPO [-c config] -l locale [-x ext] file.po [files...]",
                    "",
                    "Converts PO documents to TXLF. Results are written to < file>.txlf.",
                    "", "Options:", "\t-c config: configuration file.",
                    "\t-l locale: specifies source file locale, eg 'fr_CA'.",
                    "\t-x extension: process files with extension ext. Default="
                            + extension + ".",
                    "\t-i: ignore input file if TXLF already exists",
                    "\t-p num: number of paragraphs per page.",
                    "\t-v: verbose mode", "\t-h: show this help.", "" });
            // Registers c, l, p and x, the options whose cases read getStringParameter; -i and -v
            // read no parameter.
            getopt.parseArgumentTokens(argv, new char[] { 'c', 'l', 'p', 'x' });
            for (int c; (c = getopt.getArguments()) != -1;) {
                switch (c) {
                case 'c':
                    configuration = new PropertiesConfiguration(
                            getopt.getStringParameter());
                    break;
                case 'l':
                    String tmp = getopt.getStringParameter();
                    if (!Locale.checkLocale(tmp)) {
                        System.err
                                .println("Invalid locale `" + tmp
                                        + "', specify as XX-YY.");
                        return 1;
                    }
                    sourceLocale = Locale.makeLocale(tmp);
                    break;
                case 'x':
                    extension = getopt.getStringParameter();
                    break;
                case 'i':
                    ignoreSuccessfulConversion = true;
                    break;
                case 'p':
                    String temp = getopt.getStringParameter();
                    try {
                        paraPerPage = Integer.parseInt(temp);
                        // A negative count goes into the same catch as unparsable text, so both
                        // print the message and usage and return -1; zero is accepted.
                        if (paraPerPage < 0) {
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException ex) {
                        System.err.println("Invalid number -p " + temp
                                + ", specify a positive int.\n");
                        getopt.printUsage();
                        return -1;
                    }
                    break;
                case 'v':
                    verbose = true;
                    break;
                // Any other letter, including -h, prints usage and returns 1.
                default:
                    getopt.printUsage();
                    return 1;
                }
            }
            // check for [files...]
            List<String> fileNames = getopt.getAllFiles();
            // The names from the command line are passed through DirectoryUtils.enumerateFiles
            // with the chosen extension; if nothing is left, it is a usage error.
            fileNames = DirectoryUtils.enumerateFiles(fileNames,
                    new String[] { extension });
            if (fileNames.size() == 0) {
                // usage error
                getopt.printUsage();
                return 1;
            }
            System.err.println("Converting " + fileNames.size() + " file"
                    + (fileNames.size() == 1 ? "" : "s") + ".");
            // Finally, process each file specified.
            ConvertPO converter = new ConvertPO();
            converter.setListener(new CommandLineListener());
            converter.setConfiguration(configuration);
            converter.setVerbose(verbose);
            converter.setIgnoreSuccessfullConversion(ignoreSuccessfulConversion);
            converter.setParaPerPage(paraPerPage);
            converter.convertFiles(fileNames, sourceLocale);
            return 0;
        } catch (UserAbortException ex) {
            System.err.println("Aborted by user.");
            return 2;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 1;
        }
    }

    //
    // Members variables
    //
    private ProcessStatusListener listener;

    /**
     * Handed unchanged to every POFilter created in convertFiles; main2 sets it to an empty
     * BaseConfiguration unless -c names a properties file.
     */
    private Configuration configuration;

    private boolean verbose = false;

    private boolean ignoreSuccessfulConversion = false;

    private int paraPerPage = 0;

    /**
     * Convert the files in the collection fileNames from some PO extension to
     * an XLIFF extension by running a {@link POFilter} on each of them.
     * <p>
     * @param fileNames a List of String objects corresponding to file names
     * @param sourceLocale a Locale object
     */
    public void convertFiles(List<String> fileNames, Locale sourceLocale) {
        // Files are handled independently: a missing file is skipped and a failing conversion is
        // only logged. The loop therefore reaches every name unless speak throws
        // UserAbortException.
        for (String fileName : fileNames) {
            if (!new File(fileName).exists()) {
                speak("File " + fileName + " does not exist, skipping.");
                continue;
            }

            // Output names append to the full input name: docs/a.po gives docs/a.po.txlf and
            // docs/a.po.errors, the TXLF name matching the result name in the usage text.
            String xliffFileName = fileName + ".txlf";
            String errorsFile = fileName + ".errors";

            // With -i, an existing TXLF without an .errors file counts as an earlier clean
            // conversion and is skipped; if the .errors file exists, the file is converted again.
            if (ignoreSuccessfulConversion) {
                if (new File(xliffFileName).exists()
                        && !new File(errorsFile).exists()) {
                    // skip running conversion on already-converted valid
                    // file
                    continue;
                }
            }

            // clean up from previous error reports
            try {
                // The old report must go because logerror appends; otherwise errors from an
                // earlier run would be reported again below.
                new File(errorsFile).delete();
            } catch (Throwable ex) {
                ; // don't care
            }

            if (verbose == true) {
                speak("Converting " + fileName);
            }

            try {
                // A new filter is created and configured for each file before convert is called.
                POFilter filter = new POFilter();
                filter.setConfiguration(getConfiguration());
                filter.setSourceLocale(sourceLocale);
                filter.setParagraphsPerPage(paraPerPage);
                filter.convert(fileName);

            } catch (Throwable ex) {
                // Catching Throwable keeps one bad file from stopping the batch; the trace goes to
                // this file's .errors report.
                logerror(ex, errorsFile);
            }

            // File.length returns 0 for a missing file, so this fires only when logerror wrote
            // something during this pass.
            if (new File(errorsFile).length() > 0L) {
                speak("Errors encountered during conversion of " + fileName
                        + ".");
                speak("Check " + errorsFile + ".");
            }
        }

        speakDone("Done");
    }

    /**
     * Appends the full stack trace as UTF-8 to the errors file. If the file cannot be opened, the
     * error is dropped silently.
     */
    private static void logerror(Throwable exception, String errorsFile) {
        String message = ExceptionUtils.getStackTrace(exception);

        try {
            PrintWriter w = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(errorsFile, true), "UTF8"));
            w.println(message);
            w.close();
        } catch (IOException ex) {
            ; // ignore
        }
        return;
    }

    /**
     * Reports a message at progress 0 and does nothing when no listener is set. A listener
     * IOException is taken as a request to stop and rethrown as UserAbortException.
     */
    private void speak(String message) throws UserAbortException {
        if (listener == null) {
            return;
        }

        try {
            listener.listen(0, 0, message);
        } catch (IOException ex) {
            throw new UserAbortException();
        }
    }

    /**
     * Like speak but reports 100 and ignores a listener IOException, so the final notice never
     * aborts the run.
     */
    private void speakDone(String message) {
        if (listener == null) {
            return;
        }

        try {
            listener.listen(0, 100, message);
        } catch (IOException ioex) {
            ; // no op
        }
    }

    public void setListener(ProcessStatusListener listener) {
        this.listener = listener;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return this.configuration;
    }

    public void setVerbose(boolean flag) {
        this.verbose = flag;
    }

    public void setIgnoreSuccessfullConversion(boolean flag) {
        this.ignoreSuccessfulConversion = flag;
    }

    public int getParaPerPage() {
        return paraPerPage;
    }

    public void setParaPerPage(int paraPerPage) {
        this.paraPerPage = paraPerPage;
    }
}
