/*
 * Command-line entry that merges translated TXLF files back into TXML through a single TxmlMerger.
 * Options are parsed first and the remaining arguments are expanded to .txlf files. The merger
 * then receives the configuration, a CommandLineListener, the verbose flag and the overwrite flag
 * before mergeFiles runs. Help, unknown options, a missing config file and an empty input list
 * return -1, an abort returns 2, and any other failure prints the trace and returns 1.
 */
package org.brarimex.filters3.txml;

import java.io.File;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.brarimex.filters3.txml.merge.TxmlMerger;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

/**
 * Command-line for the TXML Filter.
 */
public class MergeTxml {
  public static void main(final String[] argv) {
    System.exit(main2(argv));
  }

  public static int main2(final String[] argv) {
    Configuration configuration = new BaseConfiguration();

    // Set by -a; passed to setOverwriteOriginalFile so the merger replaces the original file
    // instead of writing file-<trglocale>.txml.
    boolean overwriteOriginalFile = false;
    boolean verbose = false;

    try {
      Arguments getopt = new Arguments();

      getopt.setUsage(new String[] { "Usage: MergeTxml file.txlf [files...]", "",
          "Converts TXLF files back to TXML.",
          "The results are written to file-<trglocale>.txml unless -a is specified.", "", "Options:",
          "\t-a: overwrites the original file with the translation.", "\t-v: verbose mode.",
          "\t-h: show this help.", "" });

      // Only 'c' is declared as taking a parameter; -a, -v and -h are plain flags.
      getopt.parseArgumentTokens(argv, new char[] { 'c' });

      for (int o; (o = getopt.getArguments()) != -1;) {
        switch (o) {
        case 'a':
          overwriteOriginalFile = true;
          break;

        case 'h':
          getopt.printUsage();
          return -1;

        case 'c':
          final String temp = getopt.getStringParameter();

          // A missing config path stops the run with -1 before PropertiesConfiguration is built.
          if (!(new File(temp).exists())) {
            System.err.println("Config file `" + temp + "' does not exist.\n");
            getopt.printUsage();

            return -1;
          } else {
            configuration = new PropertiesConfiguration(temp);
          }
          break;

        case 'v':
          verbose = true;
          break;

        default:
          if (o != 'h') {
            System.err.println("Unrecognized option -" + (char) o + ".\n");
          }

          getopt.printUsage();
          return -1;
        }
      }

      List<String> fileNames = getopt.getAllFiles();
      // Only files with the txlf extension are kept from the expanded arguments; anything else
      // never reaches the merger.
      fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] { "txlf" });

      if (fileNames.size() == 0) {
        System.err.println("No input files found.\n");
        getopt.printUsage();
        return -1;
      }

      // The count is pluralised, e.g. 1 gives "Merging 1 file." and 3 gives "Merging 3 files.".
      System.err.println("Merging " + fileNames.size() + " file" + (fileNames.size() == 1 ? "" : "s") + ".");

      final TxmlMerger merger = new TxmlMerger();
      merger.setConfiguration(configuration);
      merger.setListener(new CommandLineListener());
      merger.setVerbose(verbose);
      merger.setOverwriteOriginalFile(overwriteOriginalFile);
      merger.mergeFiles(fileNames);

      return 0;
    } catch (final UserAbortException ex) {
      System.err.println("Aborted by user.");
      return 2;
    } catch (final Throwable ex) {
      ex.printStackTrace();
      return 1;
    }
  }
}
