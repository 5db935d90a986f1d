/*
 * Command-line tool that prints the paths found in JSON files. main2 checks options, expands the
 * given paths into .json files and hands the list to extractPaths. extractPaths prints a 'File
 * <name>' header for each file, then every path JSONPathExtractor.extractPaths returns, one per
 * line. A per-file failure is printed to standard output and the loop continues.
 */
package org.brarimex.filters3.json;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.filters3.json.filter.JSONPathExtractor;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

public class ExtractJSONPaths {
    /**
     * Main method for command-line use.
     * 
     * @param argv
     *            Command line arguments.
     */
    public static void main(String[] argv) {
        System.exit(main2(argv));
    }

    /**
     * Extension list passed to DirectoryUtils.enumerateFiles when the command-line paths are
     * expanded.
     */
    public static final String[] SUPPORTED_EXTENSIONS = { "json" };

    /**
     * Main method for command-line use.
     * 
     * @param argv
     *            Command line arguments.
     * 
     * @return Exit code, 0 = success.
     */
    public static int main2(String[] argv) {
        try {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] { "Usage: ExtractJSONPaths file.json [files...]", "",
                    "Extracts context paths from JSON documents.", "", "Options:",
                    "\t-h: show this help.", "" });
            // The empty array means no option takes a parameter.
            getopt.parseArgumentTokens(argv, new char[] {});

            int opt;
            // This uses if, not while: the first option always ends the run with 1, because -h is
            // the only known option and it also returns 1.
            if ((opt = getopt.getArguments()) != -1) {
                switch (opt) {
                case 'h':
                    // help flag
                    getopt.printUsage();
                    return 1;
                default:
                    System.err.println("Unrecognized option -" + (char) opt + ".\n");
                    getopt.printUsage();
                    return 1;
                }
            }

            List<String> allFiles = getopt.getAllFiles();
            allFiles = DirectoryUtils.enumerateFiles(allFiles, SUPPORTED_EXTENSIONS);

            if (allFiles.size() == 0) {
                System.err.println("No input files found.\n");
                getopt.printUsage();
                return 1;
            }

            System.err.println("Extracting paths from "
                    + allFiles.size()
                    + " file"
                    + (allFiles.size() == 1 ? "" : "s") + ".");

            // The instance holds no state; it only provides extractPaths.
            ExtractJSONPaths puller = new ExtractJSONPaths();
            puller.extractPaths(allFiles);
        } catch (UserAbortException ex) {
            System.err.println("Aborted");
            return 2;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 1;
        }

        return 0;
    }

    /**
     * Pull paths from files.
     */
    public void extractPaths(List<String> pathnames) {

        for (String pathname : pathnames) {
            // A missing file is reported on standard output and skipped.
            if (!new File(pathname).exists()) {
                System.out.println("File `" + pathname + "' does not exist, skipping.");
                continue;
            }

            try {
                JSONPathExtractor extractor = new JSONPathExtractor();
                // The header and paths are printed only after extraction succeeds, so a failed
                // file shows only its error line and no partial list.
                List<String> allPaths = extractor.extractPaths(pathname);
                System.out.println("File " + pathname);
                for (String path : allPaths) {
                    System.out.println(path);
                }

            } catch (Throwable ex) {
                // The stack trace goes to standard output alongside the results, not to standard
                // error.
                System.out.println("File `" + pathname + "': " + ExceptionUtils.getStackTrace(ex));
            }
        }
    }
}
