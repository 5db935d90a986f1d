/*
 * Merges translated TXLF files back into their source XLIFF documents from the command line.
 * Options set flags or configuration properties in the order given. The remaining arguments are
 * narrowed to .txlf files, which an XliffMerger then processes. The result is reported as an exit
 * code.
 */
package org.brarimex.filters3.xliff;

import java.io.File;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.brarimex.filters3.xliff.merge.XliffMerger;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

public class MergeXliff {

   public static void main(String argv[]) {
      System.exit(main2(argv));
   }

   /**
    * Exit codes are 0 on success, -1 for a missing config file, help, an unknown option or no
    * input, 2 on user abort, and 1 for any other failure.
    */
   public static int main2(String argv[]) {
      // Use default keys
      Configuration configuration = new BaseConfiguration();

      boolean overwriteOriginalFile = false;
      boolean verbose = false;

      try {
         Arguments getopt = new Arguments();

         String usage[] =
             new String[] {
                     "Usage: MergeXliff file.txlf [files...]",
                     "",
                     "Merges segments from TXLF files generated from XLIFF files with the original XLIFFs.",
                     "The results are written to file-<trglocale>.xliff unless -a is specified.",
                     "",
                     "Options:",
                     "\t-a: overwrites the original file with the translation.",
                     "\t-t: update translation status in SDLXLIFF files",
                     "\t-v: verbose mode.",
                     "\t-h: show this help.",
                     "" };
         getopt.setUsage(usage);

         // Only -c takes a parameter, which getStringParameter reads below.
         char optstring[] = new char[] { 'c' };
         getopt.parseArgumentTokens(argv, optstring);
         int option = -1;

         while ((option = getopt.getArguments()) != -1) {
            switch (option) {
               case 'c':
                  String configFileName = getopt.getStringParameter();
                  File f = new File(configFileName);
                  if (f.exists()) {
                     configuration = new PropertiesConfiguration(configFileName);
                  }
                  else {
                     System.err.println("Config file `" + configFileName + "' does not exist.\n");
                     getopt.printUsage();
                     return -1;
                  }
                  break;
               case 'a':
                  overwriteOriginalFile = true;
                  break;
               case 't':
                  // Written into the current configuration, so a later -c replaces the object and
                  // drops this property.
                  configuration.setProperty("filter.xliff.handle.sdl-translated", "true");
                  break;
               case 'v':
                  verbose = true;
                  break;
               case 'h':
                  // Unlike ConvertXliff, help and unknown options both return -1 here.
                  default:
                  if (option != 'h') {
                     System.err.println("Unrecognized option -" + (char) option + ".\n");
                  }

                  getopt.printUsage();
                  return -1;
            }
         }

         List<String> fileNames = getopt.getAllFiles();
         // Only .txlf inputs are kept, whatever paths were passed.
         fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] { "txlf" });

         if (fileNames.size() == 0) {
            System.err.println("No input files found.\n");
            getopt.printUsage();
            return -1;
         }

         // Pluralises the count, e.g. "Merging 1 file." versus "Merging 3 files."; it is printed
         // to stderr before merging starts.
         System.err.println("Merging " + fileNames.size() + " file" + (fileNames.size() == 1 ? "" : "s") + ".");

         XliffMerger merger = new XliffMerger();
         merger.setConfiguration(configuration);
         merger.setListener(new CommandLineListener());
         merger.setVerbose(verbose);
         // When true, the merger writes over the source file instead of a per-locale copy.
         merger.setOverwriteOriginalFile(overwriteOriginalFile);
         merger.mergeFiles(fileNames);
         return 0;
      }
      catch (UserAbortException ex) {
         System.err.println("Aborted by user.");
         return 2;
      }
      catch (Throwable ex) {
         ex.printStackTrace();
         return 1;
      }
   }
}
