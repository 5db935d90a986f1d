package org.brarimex.filters3.tools;

import java.io.File;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.LogfileWriterListener;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

public class CheckLength {

    /**
     * Shared by every verifyMaxlen call through static state. Each single-file check resets and
     * reconfigures it, so settings do not carry over from one file to the next.
     */
    static Converter converter = new Converter();
    /**
     * Set by -d. It makes a non-empty errors file count as a failed check even when the converter
     * returns true.
     */
    static boolean debug = false;

    /**
     * The command-line entry point. Call System.exit with returned int.
     */
    public static void main(String[] argv) {
        System.exit(main2(argv));
    }

    /**
     * Checks the maximum paragraph length of the given XML files.
     * @return 0 if the check ran, 1 or -1 on errors.
     */
    public static int main2(String[] argv) {
        String rulesFileName = null;
        // e.g. en-US
        String targetLocale = null;
        String targetEncoding = "UTF-8"; // outEncoding; default = UTF-8

        String extension = "xml"; // extension used in recursivity
        Configuration configuration = new BaseConfiguration();

        try {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                "Usage: CheckLength -r rules -t targetlocale file.xml [files...]",
                "",
                "Checks maximum paragraph length in XML files using special rules.",
                "",
                "\t-c config: configuration file.",
                "\t-r rules: specifies the validation rules file.",
                "\t-t targetlocale: target locale of the translated file",
                "\t-u targetencoding: specifies the translated file's target encoding.",
                "\t-h: show this help.", ""
            });

            // The listed letters are the options read with getStringParameter. Any other letter,
            // such as -d or -h, is a flag without a value.
            getopt.parseArgumentTokens(argv, new char[] {
                'c', 'r', 't', 'u'
            });

            int c;

            while ((c = getopt.getArguments()) != -1) {
                switch (c) {
                case 'r': {
                    rulesFileName = getopt.getStringParameter();
                    break;
                }

                case 't': {
                    targetLocale = getopt.getStringParameter();
                    break;
                }

                case 'u': {
                    targetEncoding = getopt.getStringParameter();
                    break;
                }

                case 'd': {
                    debug = true;
                    break;
                }

                case 'c': {
                    String temp = getopt.getStringParameter();

                    // A missing config file returns -1, while the other argument errors in this
                    // method return 1.
                    if (!new File(temp).exists()) {
                        System.err.println("Config file `" + temp +
                                           "' does not exist.\n");
                        getopt.printUsage();

                        return -1;
                    }

                    // Replaces the empty BaseConfiguration; if -c is given twice, the last file
                    // wins.
                    configuration = new PropertiesConfiguration(temp);

                    break;
                }

                // Any unlisted letter, including -h, prints usage and exits with 1.
                default: {
                    getopt.printUsage();

                    return 1;
                }
                }
            } // end of op loop

            // Paths on the command line, directories included, are expanded by DirectoryUtils to
            // files with the "xml" extension.
            List<String> fileNames = getopt.getAllFiles();
            fileNames = DirectoryUtils.enumerateFiles(fileNames,
                                                      new String[] {
                        extension
                    });

            if (fileNames.size() == 0) {
                getopt.printUsage();

                return 1;
            }

            if (StringUtils.isEmpty(targetLocale)) {
                System.err.println("Missing targetLocale, use '-t targetLocale'.");

                return 1;
            }

            if (StringUtils.isEmpty(rulesFileName)) {
                System.err.println("Missing rules file, use '-r file'.");

                return 1;
            }

            // The rules path is checked before any file is touched, so a bad -r value changes
            // nothing on disk.
            if (!StringUtils.isEmpty(rulesFileName) &&
                    !(new File(rulesFileName).exists())) {
                System.err.println("Rules file `" + rulesFileName +
                                   "' does not exist.");

                return 1;
            }

            // The configuration is handed to the shared converter once; the per-file setup does
            // not set it again.
            converter.setConfiguration(configuration);

            System.err.println("Checking maxlen for " + fileNames.size() +
                               " file" + (fileNames.size() == 1 ? "" : "s") +
                               ".");
            verifyMaxlen(fileNames, rulesFileName, targetLocale,
                         targetEncoding);
        } catch (Exception ex) {
            // Any exception, including a failure to load the properties file given with -c, prints
            // a stack trace and returns 1.
            ex.printStackTrace();

            return 1;
        }

        return 0;
    }

    /**
     * Walks the files in order and skips missing paths with a message. Failures inside one file
     * are handled by the single-file overload, so the loop reaches every file.
     */
    public static void verifyMaxlen(List<String> fileNames,
                                    String rulesFileName, String targetLocale,
                                    String targetEncoding)
                             throws Exception {

        int max = fileNames.size();

        for (int i = 0; i < max; i++) {
            String fileName = fileNames.get(i);

            if (!(new File(fileName)).exists()) {
                System.err.println("File " + fileName +
                                   " does not exist, skipping.");

                continue; // skip
            }

            verifyMaxlen(fileName, rulesFileName, targetLocale, targetEncoding);
        }
    }

    public static void verifyMaxlen(String fileName, String rulesFileName,
                                    String targetLocale, String targetEncoding) {

        // For example, data.xml logs to data.xml.errors. The old file is deleted first, so its
        // size reflects only this check.
        String errorsFile = fileName + ".errors";

        new File(errorsFile).delete();

        converter.reset();
        converter.setRules(rulesFileName);
        // Input is always read as UTF-8 with the regexp datatype; -u only sets the target
        // encoding.
        converter.setDatatype("regexp");
        converter.setIanaEncoding("UTF-8");
        converter.setTargetEncoding(targetEncoding);
        // The source locale is the converter's default; the locale from -t is passed to
        // verifyMaxlen instead.
        converter.setLocale(Converter.s_defaultLocale);
        converter.setInputFile(fileName);

        converter.setListener(new LogfileWriterListener(errorsFile, fileName,
                                                        true));

        try {
            boolean ok = converter.verifyMaxlen(targetLocale, true);

            // A false result fails the check. In debug mode, any logged error fails it as well.
            if (!ok ||
                    ((debug) && (new File(errorsFile)).length() > 0)) {
                System.err.println("Maxlen check failed for " + fileName + ".");
                System.err.println("Check " + errorsFile + ".");
            }
        } catch (Throwable ex) {
            // Throwable is caught so that one broken file is reported and the next file is still
            // checked. main2 still returns 0 afterwards.
            ex.printStackTrace();
            System.err.println("Maxlen check failed for " + fileName + ".");
            System.err.println("Check " + errorsFile + ".");
        }
    }

}
