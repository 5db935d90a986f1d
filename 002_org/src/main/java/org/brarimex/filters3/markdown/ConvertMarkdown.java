package org.brarimex.filters3.markdown;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.filters3.markdown.filter.MarkdownFilter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

/**
 * Main program to convert a MarkDown file to XLIFF.
 * The XLIFF file is written into the same directory with the same name + extension .txlf
 */
public class ConvertMarkdown {


    /**
     * The first entry is the default -x value and appears in the usage text; both entries are
     * enumerated when -x names either of them.
     */
    public static final String[] SUPPORTED_EXTENSIONS = new String[]{"md", "x-md"};

    public static void main(String[] argv) {
        System.exit(main2(argv));
    }

    /**
     * Kept apart from main so callers get the status without the JVM exiting: 0 on success, -1 for
     * a bad option value, 1 for help, unknown options, no input files or any unexpected Throwable,
     * and 2 when the listener aborts.
     */
    public static int main2(String[] argv) {
        Locale sourceLocale = Locale.US;
        Configuration config = new BaseConfiguration();
        boolean verbose = false;
        boolean debug = false;
        boolean ignoreSuccessfulConversion = false;
        int paraPerPage = 0;
        // Stays null when -t is absent and is passed to the filter unchanged.
        String targetEncoding = null;

        String extension = SUPPORTED_EXTENSIONS[0];

        int c;
        try {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                "Usage: ConvertMarkdown [-c config] file" + '.' + SUPPORTED_EXTENSIONS[0]
                                        + " [files...]", 
                "",
                "Converts Markdown files to TXLF. Results are written to < file>.txlf.", 
                "",
                "Options:", "\t-c  config: configuration file",
                "\t-l  locale: specifies source file locale, eg 'fr_CA'.",
                "\t-t  encoding: IANA encoding for writing the translated file.",
                "\t-i: ignore input file if TXLF already exists.",
                "\t-p  num: paragraphs per page.", "\t-d: debug flag.",
                "\t-v: verbose mode.",
                "\t-x  extension: process files with extension ext . Default="
                                            + extension + ", " + SUPPORTED_EXTENSIONS[1] + ".",
                "\t-h: show this help."});
            // Listed letters take a parameter; 'd', 'i', 'v' and 'h' are plain flags.
            getopt.parseArgumentTokens(argv, new char[] {'c', 'l', 'p', 't', 'x'});

            // Options are handled in the order given, so a repeated option such as -l keeps the
            // last valid value, while any invalid one ends the run at once.
            while ((c = getopt.getArguments()) != -1) {
                switch (c) {
                case 'c':
                    String temp = getopt.getStringParameter();
                    // Existence is checked first so a missing file prints usage and returns -1.
                    if (!new File(temp).exists()) {
                        System.err.println("Config file `" + temp + "' does not exist.\n");
                        getopt.printUsage();
                        return -1;
                    }
                    // A file that exists but cannot be loaded throws here and is reported by the
                    // Throwable handler with status 1.
                    config = new PropertiesConfiguration(temp);
                    break;
                case 'd':
                    debug = true;
                    break;
                case 'i':
                    ignoreSuccessfulConversion = true;
                break;
                case 'l':
                    temp = getopt.getStringParameter();
                    // sourceLocale stays Locale.US unless a valid -l is given.
                    if (Locale.checkLocale(temp)) {
                        sourceLocale = Locale.makeLocale(temp);
                    } else {
                        System.err.println("Invalid locale -l " + temp + ", specify as XX-YY.\n");
                        getopt.printUsage();
                        return -1;
                    }
                    break;
                case 'p':
                    temp = getopt.getStringParameter();
                    // Zero and above are accepted; a negative value is routed into the same
                    // handler as non-numeric text, so '-p -3' and '-p abc' both print usage and
                    // return -1.
                    try {
                        paraPerPage = Integer.parseInt(temp);
                        if (paraPerPage < 0) {
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException ex) {
                        System.err.println("Invalid number -p " + temp + ", specify a positive int.\n");
                        getopt.printUsage();
                        return -1;
                    }
                    break;
                case 't':
                    targetEncoding = getopt.getStringParameter();
                    // A null Java encoding from CodesetMapper marks the IANA name as unknown.
                    if (CodesetMapper.getJavaEncoding(targetEncoding) == null) {
                        System.err.println("Invalid encoding -t " + targetEncoding + ", specify in IANA format.\n");
                        getopt.printUsage();
                        return -1;
                    }
                    break;
                case 'v':
                    verbose = true;
                    break;
                case 'x':
                    extension = getopt.getStringParameter();
                    break;
                // -h also lands here because it has no case of its own; it skips the error line
                // but, like an unknown letter, prints usage and returns 1.
                default:
                    if (c != 'h') {
                        System.err.println("Unrecognized option -" + (char) c + ".\n");
                    }
                    getopt.printUsage();
                    return 1;
                }
            } // End while

            List<String> fileNames = getopt.getAllFiles();
            // Any -x value other than md or x-md, compared case-insensitively, replaces the search
            // list: '-x txt' enumerates only txt files, while '-x MD' keeps both md and x-md.
            if (!StringUtils.equalsIgnoreCase(SUPPORTED_EXTENSIONS[0], extension) && 
                    !StringUtils.equalsIgnoreCase(SUPPORTED_EXTENSIONS[1], extension)) {
                String[] extensions = extendSupportedExtension(extension);
                fileNames = DirectoryUtils.enumerateFiles(fileNames, extensions);
            } else {
                fileNames = DirectoryUtils.enumerateFiles(fileNames, SUPPORTED_EXTENSIONS);
            }

            // An empty enumeration result stops the run before any converter is built.
            if (fileNames.size() == 0) {
                System.err.println("No input files found.\n");
                getopt.printUsage();

                return 1;
            }

            // Prints 'Converting 1 file.' for one input and 'Converting 3 files.' for three.
            System.err.println("Converting " + fileNames.size() + " file" +
                                (fileNames.size() == 1 ? "" : "s") + ".");

            ConvertMarkdown converter = new ConvertMarkdown();
            converter.setConfiguration(config);
            converter.setDebug(debug);
            converter.setIgnoreSuccessfulConversion(ignoreSuccessfulConversion);
            converter.setVerbose(verbose);
            converter.setParaPerPage(paraPerPage);
            converter.setSourceLocale(sourceLocale);
            converter.setTargetEncoding(targetEncoding);
            converter.setListener(new CommandLineListener());
            converter.convertFiles(fileNames, sourceLocale);
            return 0;
        } catch (UserAbortException ex) {
            System.err.println("Aborted");
            return 2;
        } catch (Throwable ex) {
            ex.printStackTrace();

            return 1;
        }
    }



    /**
     * Files are processed in list order; filter errors are caught per file, so only a listener
     * failure escapes this loop.
     */
    public void convertFiles(List<String> fileNames, Locale sourceLocale) {
        for (String fileName : fileNames) {
            if (!new File(fileName).exists()) {
                speak("File " + fileName + " does not exist, skipping.");
                continue;
            }

            String txlfFileName = fileName + ".txlf";
            String errorsFile = fileName + ".errors";

            // With -i a file is skipped only when a .txlf exists and no .errors file does, so a
            // file whose earlier run logged errors is converted again.
            if (ignoreSuccessfulConversion && new File(txlfFileName).exists() 
                                           && !new File(errorsFile).exists()) {
                continue;
            }

            // Both outputs are removed first: logerror appends, so an old .errors file would
            // otherwise keep earlier traces and trigger the error report below even after a clean
            // conversion.
            new File(txlfFileName).delete();
            new File(errorsFile).delete();

            long start = System.currentTimeMillis();

            if (verbose) {
                speak("Converting " + fileName);
            }

            try {
                // A fresh filter is built for each file and configured from this instance's
                // getters.
                MarkdownFilter filter = new MarkdownFilter();
                filter.setConfiguration(getConfiguration());
                filter.setSourceLocale(getSourceLocale());
                filter.setDebug(isDebug());
                filter.setParagraphsPerPage(getParaPerPage());
                filter.setTargetEncoding(getTargetEncoding());

                filter.convert(fileName);
            } catch (Throwable ex) {
                // Any Throwable, including Errors, is written to the .errors file and the loop
                // moves on to the next file.
                logerror(ex, errorsFile);
            }

            if (verbose) {
                long now = System.currentTimeMillis();
                speak((now - start) + "ms.");
            }

            // File.length returns 0 for a missing file, so the report appears only when logerror
            // actually wrote something.
            if (new File(errorsFile).length() > 0) {
                speak("Errors encountered during conversion of " + fileName + ".");
                speak("Check " + errorsFile + '.');
            }
        }

        // Sent with progress 100, where speak sends 0; an IOException here is ignored rather than
        // turned into an abort.
        speakDone("Done");
    }

    /**
     * Wraps one custom extension in the array form enumerateFiles takes, so 'txt' becomes a
     * one-element array holding 'txt'.
     */
    private static String[] extendSupportedExtension(String extension) {
        String[] newSupportExtensions = new String[1];
        newSupportExtensions[0] = extension;
        return newSupportExtensions;
    }
    


    /**
     * Appends the full stack trace as UTF-8 text; an IOException while opening or writing the file
     * is ignored, so the conversion loop continues either way.
     */
    private static void logerror(Throwable exception, String errorsFile) {
        String message = ExceptionUtils.getStackTrace(exception);
        try {
            PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(errorsFile, true), "UTF8"));
            w.println(message);
            w.close();
        } catch (IOException ex) {
        }
    }

    private void speakDone(String message) {
        if (listener == null) {
            return;
        }

        try {
            listener.listen(0, 100, message);
        } catch (IOException ignore) {
        }
    }
    /**
     * A null listener makes this a no-op; any Throwable from the listener becomes
     * UserAbortException, which propagates out of convertFiles and makes main2 return 2.
     */
    private void speak(String message) {
        if (listener == null) {
            return;
        }

        try {
            listener.listen(0, 0, message);
        } catch (Throwable ignore) {
            throw new UserAbortException();
        }
    }

	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public ProcessStatusListener getListener() {
		return listener;
	}

	public void setListener(ProcessStatusListener listener) {
		this.listener = listener;
	}

	public boolean isIgnoreSuccessfulConversion() {
		return ignoreSuccessfulConversion;
	}

	public void setIgnoreSuccessfulConversion(boolean ignoreSuccessfulConversion) {
		this.ignoreSuccessfulConversion = ignoreSuccessfulConversion;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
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

	public Locale getSourceLocale() {
		return sourceLocale;
	}

	public void setSourceLocale(Locale sourceLocale) {
		this.sourceLocale = sourceLocale;
	}


	public String getTargetEncoding() {
		return targetEncoding;
	}

	public void setTargetEncoding(String targetEncoding) {
		this.targetEncoding = targetEncoding;
	}



	/**
	 * configuration, sourceLocale and targetEncoding stay null until their setters run and are
	 * handed to MarkdownFilter as they are.
	 */
	private Configuration configuration;
	/**
	 * Optional; when null, speak and speakDone print nothing.
	 */
	private ProcessStatusListener listener;
	private boolean ignoreSuccessfulConversion = false;
	private boolean verbose = false;
	private boolean debug = false;
	private int paraPerPage = 0;
	private Locale sourceLocale;
	private String targetEncoding;

    

}
