/*
 * Command-line entry that converts TXML files to TXLF. It parses the options, expands the
 * remaining arguments into matching input files, and hands them all to one TxmlConverter set up
 * with the chosen settings. main only turns main2's result into the process exit status, so main2
 * can be called without ending the JVM. The result is 0 on success and 2 when the user aborts.
 * Help, unknown options, an empty input list and any other failure return 1, while a missing
 * config file or a bad page count returns -1.
 */
package org.brarimex.filters3.txml;

import java.io.File;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.brarimex.filters3.txml.filter.TxmlConverter;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

/**
 * Command line wrapper around the TXML Filter.
 */
public class ConvertTxml {
  /**
   * Passed to DirectoryUtils.enumerateFiles as the extension filter for the input files.
   */
  public static final String[] SUPPORTED_EXTENSIONS = { "txml" };

  public static void main(final String[] argv) {
    System.exit(main2(argv));
  }

  public static int main2(final String[] argv) {
    // Starts empty, so the converter always gets a configuration even without -c; a valid -c
    // replaces it with the properties file.
    Configuration configuration = new BaseConfiguration();

    // 0 is both the default and an accepted -p value; only negative or non-numeric values are
    // rejected below.
    int paraPerPage = 0;
    boolean verbose = false;

    try {
      Arguments getopt = new Arguments();

      getopt.setUsage(new String[] { "Usage: ConvertTxml [-c config] file.txml [files...]", "",
          "Converts TXML documents to TXLF. Results are written to < file>.txlf.", "", "Options:",
          "\t-c config: configuration file", "\t-p num: paragraphs per page.", "\t-v: verbose mode.",
          "\t-h: show this help.", "" });

      // 'c' and 'p' are declared as the options that carry a parameter, which getStringParameter
      // reads in their cases.
      getopt.parseArgumentTokens(argv, new char[] { 'c', 'p' });

      for (int o; (o = getopt.getArguments()) != -1;) {
        switch (o) {
        case 'h':
          getopt.printUsage();
          return 1;

        case 'c':
          final String temp = getopt.getStringParameter();

          // The path is checked first, so a mistyped name prints usage and returns -1 before
          // PropertiesConfiguration is built.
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

        case 'p':
          final String temp2 = getopt.getStringParameter();

          try {
            paraPerPage = Integer.parseInt(temp2);

            // Negative numbers go through the same handler as unparsable text, e.g. -p -3 and -p
            // abc both print the error and return -1.
            if (paraPerPage < 0) {
              throw new NumberFormatException();
            }
          } catch (final NumberFormatException ex) {
            System.err.println("Invalid number -" + (char) o + " " + temp2 + ", specify a positive int.\n");
            getopt.printUsage();
            return -1;
          }
          break;

        default:
          if (o != 'h') {
            System.err.println("Unrecognized option -" + (char) o + ".\n");
          }

          getopt.printUsage();
          return 1;
        }
      }

      // Non-option arguments are filtered by extension; if nothing remains, the run stops with 1
      // before any converter is created.
      List<String> fileNames = getopt.getAllFiles();
      fileNames = DirectoryUtils.enumerateFiles(fileNames, SUPPORTED_EXTENSIONS);

      if (fileNames.size() == 0) {
        System.err.println("No input files found.\n");
        getopt.printUsage();
        return 1;
      }

      // Every input goes through this one converter in a single convert call, with a
      // CommandLineListener attached for progress.
      final TxmlConverter converter = new TxmlConverter();
      converter.setListener(new CommandLineListener());
      converter.setConfiguration(configuration);
      converter.setParaPerPage(paraPerPage);
      converter.setVerbose(verbose);
      converter.convert(fileNames);

      return 0;
    } catch (final UserAbortException ex) {
      System.err.println("Aborted.");
      return 2;
    } catch (final Throwable ex) {
      ex.printStackTrace();
      return 1;
    }
  }
}
