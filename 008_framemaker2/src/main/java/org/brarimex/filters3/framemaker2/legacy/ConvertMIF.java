/*
 * Command-line batch converter from MIF files to TXLF. main2 parses options, expands the arguments
 * into a list of mif files, and then either prints MIF versions and user-defined marker types or
 * runs convert. convert processes files in order and writes "name.mif.txlf" next to each input. A
 * failure is appended to "name.mif.errors" and the batch moves on to the next file. The
 * configuration, listener, skip flag and paragraphs-per-page value are read from fields, so the
 * setters must be called before convert; the configuration stays null unless set.
 */
package org.brarimex.filters3.framemaker2.legacy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.filters3.framemaker.FramemakerFilter;
import org.brarimex.filters3.framemaker.parser.components.MIFFileScanner;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

public class ConvertMIF {

    /**
     * Optional progress sink; when it is null, speak and speakDone do nothing.
     */
    private ProcessStatusListener listener;
    private Configuration configuration;
	/**
	 * When true, convert skips files whose earlier conversion left a TXLF and no errors file.
	 */
	private boolean ignoreSuccessfulConversion = false;
    /**
     * When true, failures are also printed to standard error in addition to the errors file.
     */
    private boolean debug = false;
	/**
	 * Passed unchanged to FramemakerFilter.write; the command line accepts 0 and up.
	 */
	private int paraPerPage = 0;

    /**
     * The process exit status is whatever main2 returns: 0, -1, 1 or 2.
     */
    public static void main(String argv[]) {
        System.exit(main2(argv));
    }

    /**
     * Returns a status instead of exiting: -1 for bad usage or help, 1 for an unexpected error, 2
     * for a user abort, and 0 otherwise.
     */
    public static int main2(String argv[]) {

        Locale locale = Locale.US;
        Locale targetLocale = null;
        // Stays an empty configuration unless -c names an existing properties file.
        Configuration config = new BaseConfiguration();
		int paraPerPage = 0;
		boolean ignoreSuccessfulConversion = false;
        boolean showMIFVersion = false;
        boolean showUserdefinedMarkers = false;

        try {            
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                "Usage: ConvertMIF [-l locale] file.mif [files...]",
                "",
                "Converts Framemaker MIF files to TXLF. Only MIF versions 8-12 are supported.",
                "",
                "Options:",                
                "\t-c config: configuration file.",
                "\t-l locale: specifies source file locale, eg 'fr_CA'.",
                "\t-t target locale: specifies target locale, eg 'fr_CA'.",
                "\t-p num: paragraphs per page.",
                "\t-i: ignore input file if TXLF already exists.",
                "", 
                "\t-m: show MIF version and exit.",
                "\t-M: show user-defined markers and exit.",
                "",
                "\t-h: show this help.",
                ""
            });
            // The listed letters are the options whose cases below read a parameter with
            // getStringParameter.
            getopt.parseArgumentTokens(argv, new char[]{'c', 'l', 'p', 't'});
            for (;;) {
                // A return of -1 marks the end of the options, after which only file arguments
                // remain.
                int option = getopt.getArguments();
                if (option == -1) {
                    break;
                }
                switch (option) {
                    case 'c': 
                    	{
                            String temp = getopt.getStringParameter();
                            if (! new File(temp).exists()) {
                                System.err.println("Config file `" + temp + "' does not exist.\n");
                                getopt.printUsage();
                                return -1;
                            }
                            config = new PropertiesConfiguration(temp);
                    		break;
                    	}
                    case 'l': 
                    	{
                            String temp = getopt.getStringParameter();
                            if (Locale.checkLocale(temp)) {
                                locale = Locale.makeLocale(temp);
                            } else {
                            	System.err.println("Invalid locale -l " + temp + ", specify as XX-YY.\n");
                                getopt.printUsage();
                                return -1;
                            }
                    		break;
                    	}
                    case 'p': 
                    	{
                            String temp = getopt.getStringParameter();
                            try {
                            	paraPerPage = Integer.parseInt(temp);
                            	// Negative values take the same error path as non-numbers, while 0
                            	// is accepted.
                            	if(paraPerPage < 0) throw new NumberFormatException(); 
                            } catch(NumberFormatException ex) {
                            	System.err.println("Invalid number -p " + temp + ", specify a positive int.\n");
                                getopt.printUsage();
                                return -1;
                           }
                    		break;
                    	}
                    case 'i': {
                            ignoreSuccessfulConversion = true; 
                            break;
                    }
                    case 'm': {
                        showMIFVersion = true;
                        break;
                    }
                    case 'M': {
                        showUserdefinedMarkers = true;
                        break;
                    }
                    case 't': 
                    	{
                            String temp = getopt.getStringParameter();
                            if (Locale.checkLocale(temp)) {
                                targetLocale = Locale.makeLocale(temp);
                            } else {
                            	System.err.println("Invalid locale -t " + temp + ", specify as XX-YY.\n");
                                getopt.printUsage();
                                return -1;
                            }
                    		break;
                    	}
                    // Both -h and unknown options print usage and return -1; only an unknown
                    // option also prints an error line.
                    case 'h':
                    default:
                    	{
                    		if(option != 'h') {
                    			System.err.println("Unrecognized option -" + (char)option + ".\n");
                    		}
                    		getopt.printUsage();
                    		return -1;
                    	}
                }
            }
            
            List<String> fileNames = getopt.getAllFiles();
            // The arguments pass through DirectoryUtils.enumerateFiles with a "mif" filter, and an
            // empty result counts as a usage error.
            fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[]{"mif"});            
            if (fileNames.size() == 0) {
                System.err.println("No input files found.\n");
                getopt.printUsage();
                return -1;
            }
            
            ConvertMIF converter = new ConvertMIF();

            // -m and -M can be combined, in which case both reports are printed and no conversion
            // runs.
            if (showMIFVersion) {
                List<String> versions = converter.getMIFVersions(fileNames);
                int max = versions.size();
                for (int i = 0; i < max; i++) {
                    System.out.println(versions.get(i));
                }
            }

            if (showUserdefinedMarkers) {
                List<String> markers = converter.getUserDefinedMarkers(fileNames);
                int max = markers.size();
                for (int i = 0; i < max; i++) {
                    System.out.println(markers.get(i));
                }
            }
            
            if (!showMIFVersion && !showUserdefinedMarkers) {
                converter.setConfiguration(config);
            	converter.setListener(new CommandLineListener());
            	converter.setIgnoreSuccessfullConversion(ignoreSuccessfulConversion);
            	converter.setParaPerPage(paraPerPage);
            	converter.convert(fileNames, locale, targetLocale);
            }

            return 0;
        } catch (UserAbortException ex) {
            System.err.println("Aborted."); 
            return 2;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 1;
        }
    }

    /**
     * Returns one entry per input, in order, with a missing file or a scanner error reported as
     * text. Opening the stream sits outside the try, so a failure there propagates to the caller.
     */
    public List<String> getMIFVersions(List<String> fileNames) throws Exception {
        ArrayList<String> result = new ArrayList<String>();
        int max = fileNames.size();
        for (int i = 0; i < max; i++) {
            String fileName = fileNames.get(i);
            if (! new File(fileName).exists()) {
                result.add("Error for " + fileName + ": file not found.");
            } else {

                FileInputStream sourceInputStream = new FileInputStream(fileName);
                MIFFileScanner scanner = null;
                try {
                    scanner = new MIFFileScanner(fileName, sourceInputStream);
                    String line = scanner.getLine(1);
                    // Angle brackets are removed, so a header such as "<MIFFile 9.00>" prints as
                    // "MIFFile 9.00".
                    result.add(fileName + ": " + line.replaceAll("<", "").replaceAll(">", ""));
                } catch (Throwable ex) {
                    result.add(fileName + ": error: " + ex.getMessage());
                } finally {
                    if (scanner != null) {
                        scanner.close();
                    }
                    IOUtils.closeQuietly(sourceInputStream);
                }
            }
        }
        return result;
    }

    /**
     * Follows the same per-file pattern as getMIFVersions but reports the scanner's user-defined
     * marker type names.
     */
    public List<String> getUserDefinedMarkers(List<String> fileNames) throws Exception {
        ArrayList<String> result = new ArrayList<String>();
        int max = fileNames.size();
        for (int i = 0; i < max; i++) {
            String fileName = fileNames.get(i);
            if (! new File(fileName).exists()) {
                result.add("Error for " + fileName + ": file not found.");
            } else {

                FileInputStream sourceInputStream = new FileInputStream(fileName);
                MIFFileScanner scanner = null;
                try {
                    scanner = new MIFFileScanner(fileName, sourceInputStream);
                    List<String> markerTypes = scanner.getUserDefinedMarkerTypeNames();
                    // Names are joined with ", ", so two types A and B print as "...: A, B", and
                    // none leaves the text after the colon empty.
                    result.add("User defined markers in " + fileName + ": " + StringUtils.join(markerTypes, ", "));
                } catch (Throwable ex) {
                    result.add("Error for " + fileName +
                        ": " + ex.getMessage());
                } finally {
                    if (scanner != null) {
                        scanner.close();
                    }
                    IOUtils.closeQuietly(sourceInputStream);
                }
            }
        }
        return result;
    }

	public void convert(List<String> fileNames, Locale locale, Locale targetLocale) throws Exception {
        int max = fileNames.size();
        for (int i = 0; i < max; i++) {
            String fileName = fileNames.get(i);
			// Progress is reported before each file, so the percentage counts files already
			// finished; for example, i=2 of 4 gives 50.
			speak(i, max, null);
        	if (! new File(fileName).exists()) {
        		speak(i, max, "File " + fileName + " does not exist, skipping.");
        		continue;
        	}
        	// The suffix is added to the full name, so "a.mif" produces "a.mif.txlf" and
        	// "a.mif.errors".
        	String txlfFileName = fileName + ".txlf";
            String errorsFile = fileName + ".errors";
        	// A previous success is recognized by a TXLF being present and an errors file being
        	// absent.
        	if (ignoreSuccessfulConversion) {
        		if (new File(txlfFileName).exists() &&  
        				!new File(errorsFile).exists()) {
        			continue;
                }
        	}
            // logerror appends, so the old errors file is deleted first; otherwise a retry would
            // mix in failures from earlier runs, and a later success would still look failed to
            // the -i check.
            FileUtils.deleteQuietly(new File(errorsFile));
            FileInputStream sourceInputStream = new FileInputStream(fileName);
            FramemakerFilter filter = null;
			try {
				filter = new FramemakerFilter(getConfiguration(), fileName, sourceInputStream, locale, targetLocale);
				// write must run before save, which writes the result to the TXLF file.
				filter.write(getParaPerPage());
				filter.save(new File(txlfFileName));
			} catch (Throwable ex) {
				logerror(ex, errorsFile);
                if(debug) ex.printStackTrace();
                speak(i, max, "Conversion of " + fileName + " failed: " + ex.getMessage() + "\nCheck " + errorsFile + ".");
			} finally {
				// filter is still null when the constructor threw, so there is nothing to dispose.
				if(filter != null) {  
					filter.dispose();	
				}
                IOUtils.closeQuietly(sourceInputStream);
			}
        }
        speakDone("Completed conversion.");
    }

    /**
     * Appends the full stack trace in UTF-8; a failure to write the log is swallowed so the batch
     * can continue.
     */
    private void logerror(Throwable exception, String errorsFile) {
        String message = ExceptionUtils.getFullStackTrace(exception);
        try {
            PrintWriter w = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(errorsFile, true), "UTF8"));
            w.println(message);
            w.close();
        } catch (IOException ex) { }
    }

    private void speak(int count, int max, String message) {
        if (listener == null) return;
        // The guard avoids division by zero. The cast applies to count*100.0 before the integer
        // division, so count=1, max=3 gives 100/3 = 33.
        int percentage = max == 0 ? 0 : (int)(count * 100.0) / max;
        try {
            listener.listen(count, percentage, message);
        } catch (IOException ex) {
            // A listener IOException ends the whole batch as an abort, which main2 maps to exit
            // status 2.
            throw new UserAbortException();
        }
    }
    
    /**
     * Sends a final report at 100%; a listener failure here is ignored because the work is already
     * done.
     */
    private void speakDone(String message) {
        if (listener == null) return;
        try {
            listener.listen(0, 100, message);
        } catch (IOException ex) { }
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

	/**
	 * Sets the flag that convert checks to skip inputs already converted.
	 */
	public void setIgnoreSuccessfullConversion(boolean flag) {
		ignoreSuccessfulConversion = flag;
	}

}
