package org.brarimex.filters3.tools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation.locale.LocaleException;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.LogfileWriterListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.core.utils.BrowserLauncher;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * Converts files to XLIFF using various extractors.
 */
public class Convert2 extends AbstractExtractor
{
    /**
     * Datatype handed to Converter.setDatatype for every file; main2 overwrites it via setFormat,
     * so "html" here only matters when extractFiles is called without that.
     */
    private String m_format = "html";

    /**
     * Converts files to XLIFF using various extractors.
     */
    public static void main(String[] args)
    {
        // The status from main2 becomes the process exit code; main2 itself never exits, so it can
        // be called from other code or tests.
        System.exit(main2(args));
    }

    /**
     * Parses argv, validates each option as it is read and stops at the first invalid one with -1,
     * then runs the conversion; options that store settings in the configuration (-d, -T, -v) must
     * come after -c, because -c replaces the whole configuration object.
     */
    public static int main2(String[] argv)
    {
        // init options from separate parameters
        String rulesFileName = null;
        String encoding = null;
        // The source locale defaults to the Converter's default locale as a string; -l replaces it
        // only after Locale.makeLocale accepts the value.
        String locale = Converter.s_defaultLocale.toString();
        // The extension filters which files are enumerated, so by default only ".html" files are
        // picked up unless -x is given.
        String extension = "html";
        String targetEncoding = null;
        boolean viewResult = false;
        boolean ignoreSuccessfulConversion = false;
        boolean convertTopLevelSubs = true;
        boolean debug = false;
        // Zero is the default and is also accepted by -p; only negative or non-numeric values are
        // rejected.
        int paraPerPage = 0;
        String format = "html";

        // init options from config file
        Configuration config = new BaseConfiguration();

        // Both UserAbortException and any other Throwable from parsing or conversion are caught
        // below and mapped to status codes 2 and 1.
        try
        {
            // Command line argument parsing
            Arguments getopt = new Arguments();

            getopt.setUsage(new String[] {
                    "Usage: Convert [-r rules] [-e encoding] [-l locale] file [files...]",
                    "",
                    "Converts files to XLIFF using various extractors. Results are written to < file>.txlf.",
                    "",
                    "\t-c config: configuration file.",
                    "\t-r rules: specifies the regexp rules file.",
                    "\t-e encoding: IANA encoding of the input file, e.g. 'ISO-8859-1' or 'UTF-8'.",
                    "\t   See http://www.iana.org/assignments/character-sets for the full list.",
                    "\t-f format: enforce specific document format",
                    "\t-t encoding: IANA encoding for writing the translated file",
                    "",
                    "\t-l locale: specifies source file locale, eg 'fr_CA'.",
                    "\t-x extension: process files with extension ext, e.g. 'htm'. Default=" + extension + ".",
                    "",
                    "\t-i: ignore input file if TXLF already exists",
                    "\t-p num: number of paragraphs per page.",
                    "\t-s: do not convert subs to top-level paragraphs (use TopLevelSubs manually)",
                    "",
                    "\t-T: write a TXML file in addition to TXLF",
                    "\t-v: view result file with XSL stylesheet.",
                    "",
                    "\t-h: show this help.",
                    ""
            });

            // The letters listed are exactly the options whose cases call getStringParameter; -d,
            // -i, -s, -T, -v and -h take no value.
            getopt.parseArgumentTokens(argv, new char[] {
                    'c', 'e', 'f', 'l', 'p', 'r', 't', 'x'
            });

            int option;
            // getArguments returns one option character per call and -1 when no more options
            // remain, after which the remaining tokens are read as file names.
            while ((option = getopt.getArguments()) != -1)
            {
                switch (option)
                {
                    // -c config-file
                    case 'c':
                    {
                        String temp = getopt.getStringParameter();
                        // A missing config file is rejected here rather than letting
                        // PropertiesConfiguration fail later inside the outer catch.
                        if (!(new File(temp)).exists())
                        {
                            System.err.println("Config file `" + temp
                                    + "' does not exist.\n");
                            getopt.printUsage();
                            return -1;
                        }

                        // This replaces the BaseConfiguration and any properties already set by
                        // earlier -d, -T or -v options.
                        config = new PropertiesConfiguration(temp);
                        break;
                    }

                    // -d : debug verbose
                    case 'd':
                    {
                        debug = true;
                        // Debug mode also turns on extractor validation through the shared
                        // configuration, which the Converter later receives in extractFiles.
                        config.setProperty(
                                "filter.extractor.validate", "true");
                        break;
                    }

                    // -e encoding
                    case 'e':
                        encoding = getopt.getStringParameter();
                        // The IANA name is only checked for a Java mapping here; the original
                        // string is what gets passed to the Converter.
                        if (CodesetMapper.getJavaEncoding(encoding) == null)
                        {
                            System.err
                                    .println("Invalid encoding -e "
                                            + encoding
                                            + ", specify in IANA format.\n");
                            getopt.printUsage();
                            return -1;
                        }
                        break;

                    // -f format
                    case 'f':
                        // With "-f -e UTF-8" the parser would take "-e" as the format, which the
                        // check below catches because it starts with a dash.
                        format = getopt.getStringParameter();

                        // if broken parameter (-f abc -e UTF-8) lets stop here
                        if (StringUtils.isBlank(format)
                                || format.startsWith("-"))
                        {
                            System.err
                                    .println("-f needs a format identifier (datatype) in this release.\n");
                            getopt.printUsage();
                            return -1;
                        }

                        break;

                    // -i : do not reconvert if XLIFF file exists
                    case 'i':
                        ignoreSuccessfulConversion = true;
                        break;

                    // -l locale
                    case 'l':
                        String tmp = getopt.getStringParameter();
                        try
                        {
                            // makeLocale is called only to validate; its result is discarded and
                            // the plain string is kept, and unlike other errors no usage text is
                            // printed.
                            Locale.makeLocale(tmp);
                            locale = tmp;
                        }
                        catch (LocaleException le)
                        {
                            System.err.println("Unsupported locale \"" + tmp
                                    + "\"");
                            return -1;
                        }
                        break;

                    // -x extension
                    case 'x':
                        extension = getopt.getStringParameter();
                        break;

                    // -p paraperpage
                    case 'p':
                    {
                        String temp = getopt.getStringParameter();

                        try
                        {
                            paraPerPage = Integer.parseInt(temp);

                            // Negative values are routed through a thrown NumberFormatException so
                            // that "-p -3" and "-p abc" share the same error path.
                            if (paraPerPage < 0)
                            {
                                throw new java.lang.NumberFormatException();
                            }
                        }
                        catch (java.lang.NumberFormatException ex)
                        {
                            System.err.println("Invalid number -p " + temp
                                    + ", specify a positive int.\n");
                            getopt.printUsage();
                            return -1;
                        }
                        break;
                    }

                    // -r rules-file
                    case 'r':
                    {
                        String temp = getopt.getStringParameter();
                        // Existence is checked at parse time so a wrong path fails before any
                        // output files are deleted by extractFiles.
                        if (!(new File(temp)).exists())
                        {
                            System.err.println("Rules file `" + temp
                                    + "' does not exist.\n");
                            getopt.printUsage();
                            return -1;
                        }

                        rulesFileName = temp;
                        break;
                    }

                    // -s : do not convert subs to top-level paragraphs
                    case 's':
                        convertTopLevelSubs = false;
                        break;

                    // -t target-encoding
                    case 't':
                        targetEncoding = getopt.getStringParameter();
                        // Same validation as -e, applied to the encoding used when writing the
                        // translated file.
                        if (CodesetMapper.getJavaEncoding(targetEncoding) == null)
                        {
                            System.err.println("Invalid encoding -t "
                                    + targetEncoding
                                    + ", specify in IANA format.\n");
                            getopt.printUsage();
                            return -1;
                        }
                        break;

                    // -T : Write TXML
                    case 'T':
                        config.setProperty(
                                "filter.extractor.writetxml", "true");
                        break;

                    // -v View result with default browser
                    case 'v':
                        viewResult = true;

                        // TXML is always written when viewing the result.
                        config.setProperty(
                                "filter.extractor.writetxml", "true");
                        break;

                    case 'h':
                    default:
                        // -h falls through to the same exit as an unknown option, so asking for
                        // help also returns -1, just without the error line.
                        if (option != 'h')
                        {
                            System.err.println("Unrecognized option -"
                                    + (char) option + ".\n");
                        }

                        getopt.printUsage();
                        return -1;
                }
            }

            // load files to extract

            List<String> fileNames = getopt.getAllFiles();

            // Enumerate the files with the given extension.
            fileNames = DirectoryUtils.enumerateFiles(fileNames,
                    new String[] {
                        extension
                    });

            // An empty list after enumeration (for example all arguments have a different
            // extension) is treated as a usage error.
            if (fileNames.size() == 0)
            {
                System.err.println("No input files found.\n");
                getopt.printUsage();
                return -1;
            }

            // check some things before calling the Converter
            if (!StringUtils.isEmpty(rulesFileName)
                    && !new File(rulesFileName).exists())
            {
                // Re-checks the rules path right before conversion; rulesFileName is only ever set
                // by -r, so this is reached only when -r was given.
                System.err
                        .println("Rules file `" + rulesFileName + "' does not exist.");
                return -1;
            }

            // Pluralises the count, e.g. 1 gives "Converting 1 file." and 3 gives "Converting 3
            // files.".
            System.err.println("Converting " + fileNames.size() + " file"
                    + (fileNames.size() == 1 ? "" : "s") + ".");

            // The instance carries the per-run settings (listener, flags, format) that
            // extractFiles later reads through its getters.
            Convert2 converter = new Convert2();
            converter.setConfiguration(config);
            converter.setListener(new CommandLineListener());
            converter.setIgnoreSuccessfulConversion(ignoreSuccessfulConversion);

            // do not convert subs to top level ?
            converter.setConvertTopLevelSubs(convertTopLevelSubs);
            converter.setParaPerPage(paraPerPage);
            converter.setDebug(debug);
            converter.setFormat(format);

            // Per-file failures are handled inside extractFiles, so this returns normally even
            // when some files fail to convert.
            converter.extractFiles(fileNames, rulesFileName, encoding, locale,
                    targetEncoding);

            // check if user wants to view the result file in browser
            if (viewResult)
            {
                // Stylesheets are written first because the generated XML files reference them by
                // relative name.
                writeStylesheet(fileNames);
                viewResultFiles(fileNames);
            }

            // all is done. Return to O/S.
            return 0;
        }
        catch (UserAbortException ex)
        {
            System.err.println("Aborted.");
            return 2;
        }
        catch (Throwable ex)
        {
            // unexpected condition
            ex.printStackTrace();
            // Any unexpected error, including a failure while viewing results, ends the run with
            // status 1 after printing the stack trace.
            return 1;
        }
    }

    /** Extract list of files */
    public void extractFiles(List<String> fileNames, String rulesFileName,
            String encoding, String locale, String targetEncoding)
    {
        // One Converter is created for the whole batch and reset before each file, so settings
        // from one file do not carry into the next.
        Converter converter = new Converter();
        converter.setConfiguration(getConfiguration());

        // Loop through the specified files
        final int max = fileNames.size();
        for (int i = 0; i < max; i++)
        {
            String fileName = fileNames.get(i);
            // A null message reports progress for item i of max without extra text.
            speak(i, max, null);

            // If file does not exist, skip to next
            if (!new File(fileName).exists())
            {
                // Missing files are reported and skipped rather than stopping the batch.
                speak(i, max, "File " + fileName + " does not exist, skipping.");
                continue;
            }

            // Convert the file

            if (isDebug())
            {
                speak(i, max, "Converting " + fileName);
            }

            // All outputs are named by appending to the full input name, e.g. "docs/a.html" gives
            // "docs/a.html.txml", ".txlf", ".skl", ".errors" and ".warnings".
            String txmlFileName = fileName
                    + ".txml";
            String xliffFileName = fileName
                    + ".txlf";
            String skelFileName = fileName
                    + ".skl";
            String errorsFile = fileName
                    + ".errors";

            String warningsFile = fileName
                    + ".warnings";

            // if the xliff file exists, do not reconvert
            // unless old error file was found (from a failed previous run).
            if (isIgnoreSuccessfulConversion()
                    && new File(xliffFileName).exists()
                    && !new File(errorsFile).exists())
            {
                // skip this conversion, we are done
            }
            else
            {
                // if we reach this line, we will reconvert

                // Delete or cleanup a previous conversion
                FileUtils.deleteQuietly(new File(txmlFileName));
                // Deleting old outputs first matters for the checks below: a leftover ".errors" or
                // ".warnings" file with content would otherwise be reported as if this run had
                // produced it.
                FileUtils.deleteQuietly(new File(xliffFileName));
                FileUtils.deleteQuietly(new File(skelFileName));
                FileUtils.deleteQuietly(new File(warningsFile));
                FileUtils.deleteQuietly(new File(errorsFile));

                // reset must run before the setters so the new settings are applied to a clean
                // converter.
                converter.reset();
                converter.setRules(rulesFileName);

                converter.setIanaEncoding(encoding);
                converter.setTargetEncoding(targetEncoding);
                converter.setDatatype(getFormat());
                converter.setLocale(locale);
                converter.setInputFile(fileName);
                converter.setParagraphsPerPage(getParaPerPage());
                // Errors and warnings go to per-file log files, whose sizes are examined after
                // extract returns.
                converter.setListener(new LogfileWriterListener(errorsFile,
                        fileName, true));
                converter.setWarningListener(new LogfileWriterListener(
                        warningsFile, fileName, true));

                try
                {
                    // The XLIFF document is returned so statistics can be reported before its
                    // resources are released by dispose.
                    XliffDocument result = converter.extract();

                    // If converter wrote errors, or fatal errors,
                    // inform the user
                    if ((new File(errorsFile)).length() > 0)
                    {
                        // File.length() is 0 for a file that does not exist, so this only fires
                        // when the converter actually logged errors.
                        speak(i, max, "Errors encountered during conversion of "
                                + fileName + ".");
                        speak(i, max, "Check " + errorsFile + ".");
                    }

                    // warnings
                    if ((new File(warningsFile)).length() > 0)
                    {
                        speak(i, max, "Warnings found for " + fileName + ".");
                    }

                    // Report extraction statistics
                    generateExtractionProgressMessage(i, max);

                    // dispose is skipped when extract or reporting throws, since control jumps
                    // straight to the catch block.
                    result.dispose();
                }
                catch (Throwable ex)
                {
                    // Catching here keeps one bad file from aborting the loop; the errors file is
                    // kept, so a later run with -i will convert this file again.
                    ex.printStackTrace();
                    speak(i, max, "Conversion of " + fileName + " failed.");
                    speak(i, max, "Check " + errorsFile + ".");
                }
            } // end else (reconvert)

        } // end for loop

        // Sent once after the loop, whether or not individual files failed or were skipped.
        speakDone("Done");

    }

    /**
     * For each input, copies its TXML and XLIFF results into new "-txml.xml" and "-txlf.xml" files
     * that carry a stylesheet reference, then opens each copy in the browser; the originals are
     * left untouched.
     */
    private static void viewResultFiles(List<String> fileNames)
            throws Exception
    {
        final int max = fileNames.size();

        for (int i = 0; i < max; i++)
        {
            String fileName = fileNames.get(i);
            String txmlFile = fileName + ".txml";
            String xliffFile = fileName + ".txlf";
            // The copies sit in the same directory as the results, e.g. "docs/a.html-txml.xml", so
            // the relative href to "txml.xsl" resolves to the file placed there by
            // writeStylesheet.
            String txmlXmlFile = fileName + "-txml.xml";
            String xliffXmlFile = fileName + "-txlf.xml";

            try
            {
                if ((new File(txmlFile)).exists())
                {
                    String xml = readFile(txmlFile);
                    // The lazy pattern matches only the first "<?...?>" on a single line, e.g.
                    // "<?xml version='1.0'?>" becomes "<?xml version='1.0'?> <?xml-stylesheet
                    // type='text/xsl' href='txml.xsl'?>"; without such a declaration the text is
                    // unchanged.
                    xml = xml
                            .replaceFirst(
                                    "(<\\?.*?\\?>)",
                                    "$1 <?xml-stylesheet type='text/xsl' href='txml.xsl'?>");
                    // Written as UTF-8 to match how readFile decoded the content.
                    Writer writer = new BufferedWriter(
                            new OutputStreamWriter(new FileOutputStream(
                                    txmlXmlFile), "UTF-8"));
                    writer.write(xml);
                    writer.close();
                    BrowserLauncher.openURL(txmlXmlFile, true);
                }
                // Checked independently of the TXML branch, so either result alone is still shown.
                if ((new File(xliffFile)).exists())
                {
                    String xml = readFile(xliffFile);
                    xml = xml
                            .replaceFirst(
                                    "(<\\?.*?\\?>)",
                                    "$1 <?xml-stylesheet type='text/xsl' href='xliff2html.xsl'?>");
                    Writer writer = new BufferedWriter(
                            new OutputStreamWriter(new FileOutputStream(
                                    xliffXmlFile), "UTF-8"));
                    writer.write(xml);
                    writer.close();
                    BrowserLauncher.openURL(xliffXmlFile, true);
                }
            }
            catch (IOException ex)
            {
                // An I/O error is reported per file and the loop moves on to the next file.
                System.err.println("Unable to write TXML/XLIFF file: "
                        + ex.getMessage());
            }
        }
    }

    /**
     * Places the bundled XSL files in each output directory that holds a TXML or XLIFF result, so
     * the stylesheet references added by viewResultFiles resolve locally.
     */
    private static void writeStylesheet(List<String> fileNames)
            throws Exception
    {
        final int max = fileNames.size();

        for (int i = 0; i < max; i++)
        {
            String fileName = fileNames.get(i);
            // getParent is null for a bare file name such as "a.html", which is why the current
            // directory "." is used below.
            String dir = new File(fileName).getParent();

            if ((new File(fileName + ".txml"))
                    .exists())
            {
                // Copy the stylesheet to the same dir as the TXML file
                String xslName = ((dir == null) ? "." : dir) + "/txml.xsl";

                // An existing stylesheet is never overwritten, so a customised copy in the output
                // directory is kept.
                if (!(new File(xslName).exists()))
                {
                    // The stylesheet is read from the classpath; if the resource is absent nothing
                    // is written and the browser view has no stylesheet.
                    InputStream stream = Convert.class
                            .getResourceAsStream("/properties/txml/txml.xsl");

                    if (stream != null)
                    {
                        // FileWriter encodes with the platform default charset when writing the
                        // copied stylesheet.
                        FileWriter bla = new FileWriter(new File(xslName));
                        IOUtils.copy(stream, bla);

                        bla.flush();
                        bla.close();
                    }
                }
            }

            // Same step for the XLIFF result, using the "xliff2html.xsl" resource and file name.
            if ((new File(fileName
                    + ".txlf")).exists())
            {
                // Copy the stylesheet to the same dir as the XLIFF file
                String xslName = ((dir == null) ? "." : dir) + "/xliff2html.xsl";

                if (!(new File(xslName).exists()))
                {
                    InputStream stream = Convert.class
                            .getResourceAsStream("/properties/xliff/xliff2html.xsl");

                    if (stream != null)
                    {
                        FileWriter bla = new FileWriter(new File(xslName));
                        IOUtils.copy(stream, bla);

                        bla.flush();
                        bla.close();
                    }
                }
            }
        }
    }

    /**
     * Reads the whole file into memory; "UTF8" is Java's alias for UTF-8.
     */
    static String readFile(String file) throws IOException
    {
        return FileUtils.readFileToString(new File(file), "UTF8");
    }

    /* ---------- Getters + Setters ---------- */

    public String getFormat()
    {
        // Returns the datatype passed to the Converter for every file in extractFiles.
        return m_format;
    }

    public void setFormat(String format)
    {
        // No validation here; main2 has already rejected blank values and values starting with a
        // dash.
        m_format = format;
    }
}
