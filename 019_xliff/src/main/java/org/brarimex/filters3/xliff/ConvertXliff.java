/*
 * Runs the XLIFF-to-TXLF conversion from the command line. It reads options in the order given,
 * builds a configuration plus a few flags, and expands the remaining arguments into input files
 * that match the accepted extensions. It then hands those files to an XliffConverter. The
 * configuration object can be replaced partway through parsing by -c, so options that set
 * properties depend on where they appear relative to -c. Outcomes are reported as exit codes
 * rather than exceptions.
 */
package org.brarimex.filters3.xliff;

import java.io.File;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.xliff.filter.XliffConverter;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

public class ConvertXliff {

   /**
    * Default extensions, used unless -x is given; -x replaces this whole list rather than adding
    * to it.
    */
   public static final String[] SUPPORTED_EXTENSIONS = { "xliff", "xlf", "sdlxliff" };

   public static void main(String argv[]) {
      System.exit(main2(argv));
   }

   /**
    * Returns the exit status instead of exiting: 0 on success, -1 for a missing config file or bad
    * -x or -p value, 1 for help, unknown options, no input files or an unexpected error, and 2
    * when the user aborts.
    */
   public static int main2(String argv[]) {
      Configuration configuration = new BaseConfiguration();

      String[] extensions = SUPPORTED_EXTENSIONS;
      // Stays 0 unless -p supplies a non-negative integer.
      int paraPerPage = 0;
      boolean verbose = false;
      boolean ignoreSuccessfulConversion = false;

      try {
         Arguments getopt = new Arguments();

         getopt.setUsage(new String[] {
                 "Usage: ConvertXliff [-c config] [-x ext] file.xlf [files...]",
                 "",
                 "Converts XLIFF documents to TXLF. Results are written to < file>.txlf.",
                 "Extensions like .xliff and .sdlxliff are supported automatically,", "for other extensions use -x.", "", "Options:",
                 "\t-c config: configuration file",
                 "\t-x extension: process files with extension ext. Default=" + ArrayUtils.toString(extensions) + ".",
                 "\t-i: ignore input file if TXLF already exists.", "\t-p num: paragraphs per page.",
                 "\t-s: add SID to custom attributes", "\t-v: verbose mode.", "\t-h: show this help.", "" });

         // The listed letters are the options that take a parameter (read with getStringParameter
         // below); all others are flags.
         getopt.parseArgumentTokens(argv, new char[] { 'c', 'p', 'x' });
         int option;

         while ((option = getopt.getArguments()) != -1) {
            switch (option) {
               case 'c':
                  String temp = getopt.getStringParameter();

                  // A missing config file stops the run before any file is touched.
                  if (new File(temp).exists()) {
                     configuration = new PropertiesConfiguration(temp);
                  }
                  else {
                     System.err.println("Config file `" + temp + "' does not exist.\n");
                     getopt.printUsage();
                     return -1;
                  }
                  break;
               case 's':
                  // Sets the property on whatever configuration is current, so a -c given after -s
                  // replaces the object and this setting is lost.
                  configuration.setProperty("filter.xliff.handle.emc-sid", "true");
                  break;
               case 'x':
                  temp = getopt.getStringParameter();

                  if (StringUtils.isBlank(temp)) {
                     System.err.println("Invalid extension -x `" + temp + "'.\n");
                     getopt.printUsage();
                     return -1;
                  }
                  // For example "-x xml" makes only .xml files match, so .xlf files are no longer
                  // picked up.
                  extensions = new String[] { temp };

                  break;
               case 'i':
                  ignoreSuccessfulConversion = true;

                  break;
               case 'p':
                  temp = getopt.getStringParameter();

                  try {
                     paraPerPage = Integer.parseInt(temp);

                     // Negative values are routed into the same handler as unparsable text: "-p
                     // -3" prints the error and returns -1, while "-p 0" is accepted.
                     if (paraPerPage < 0) {
                        throw new NumberFormatException();
                     }
                  }
                  catch (NumberFormatException ex) {
                     System.err.println("Invalid number -p " + temp + ", specify a positive int.\n");
                     getopt.printUsage();
                     return -1;
                  }
                  break;
               case 'v':
                  verbose = true;
                  break;
               case 'h':
               default:
                  // Help and unknown options share this path; only unknown ones get the extra
                  // message, and both return 1.
                  if (option != 'h') {
                     System.err.println("Unrecognized option -" + (char) option + ".\n");
                  }
                  getopt.printUsage();
                  return 1;
            }
         }

         List<String> fileNames = getopt.getAllFiles();
         // The given paths are filtered through DirectoryUtils.enumerateFiles with the chosen
         // extensions; an empty result ends with status 1.
         fileNames = DirectoryUtils.enumerateFiles(fileNames, extensions);

         if (fileNames.size() == 0) {
            System.err.println("No input files found.\n");
            getopt.printUsage();
            return 1;
         }

         // Every setting is applied before convert runs, so the converter sees the final parsed
         // values.
         XliffConverter converter = new XliffConverter();
         converter.setConfiguration(configuration);
         converter.setListener(new CommandLineListener());
         converter.setIgnoreSuccessfulConversion(ignoreSuccessfulConversion);
         converter.setParaPerPage(paraPerPage);
         converter.setVerbose(verbose);
         converter.convert(fileNames);
         return 0;
      }
      catch (UserAbortException ex) {
         System.err.println("Aborted.");
         return 2;
      }
      catch (Throwable ex) {
         // Catching Throwable means any failure, including errors, prints a stack trace and
         // returns 1 rather than escaping main.
         ex.printStackTrace();
         return 1;
      }
   }
}
