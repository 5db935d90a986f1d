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
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.LogfileWriterListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.core.utils.BrowserLauncher;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;

public class Convert
    extends AbstractExtractor
{
    /**
     * The command-line entry point. Call System.exit with returned int.
     */
    public static void main(String[] argv)
    {
        // The exit code is whatever main2 returns; 2 marks a user abort.
        System.exit(main2(argv));
    }

    /**
     * Converts the given files to TXLF or verifies the rules against them.
     *
     * @return 0 on success, 1 on errors, 2 if aborted, -1 on invalid arguments.
     */
    public static int main2(String[] argv)
    {
        // Stays null unless -r is given; the rules checks after the option loop run only when it
        // is set.
        String rulesFileName = null;

        String encoding = null; // encoding of input file
        
        String locale = Converter.s_defaultLocale.toString(); // source locale

        // -f clears this to null before it is handed to the converter.
        String datatype = "regexp";
        String extension = "xml"; // extension used in recursivity
        String targetEncoding = null; // outEncoding

        boolean createDebugFiles = false; // write debug copies of .txml & .txlf
        boolean viewDebugFiles = false; // view .txlf as HTML in browser
        // Set only when -V appears a second time.
        boolean viewAllDebugFiles = false; // works only when viewDebugFiles

        // Set by -R, -X or -C. It replaces conversion with a rules coverage check.
        boolean verifyRules = false; // -C or -R or -X

        boolean verifyXmlRules = false; // -X set by option -X
        boolean createRulesReport = false; // set by option -C
        boolean ignoreSuccessfulConversion = false; // the inverse of force
        boolean convertTopLevelSubs = true; // -s: do not create top-level pes
        boolean debug = false;
        int paraPerPage = 0;

        // -d and -T write properties into this object, but a later -c replaces it with a loaded
        // file. In "-d -c conf", the validate property is lost, although the debug flag stays set.
        Configuration configuration = new BaseConfiguration();

        try
        {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] { "Usage: Convert -r rules [-e encoding] [-l locale] [-x ext] file [files...]",
                            "", "Converts files to TXLF using various extractors. Results are written to < file>.txlf.",
                            "", "Options:", "\t-c config: configuration file.",
                            "\t-r rules: specifies the regexp rules file.",
                            "\t-e encoding: IANA encoding of the input file, e.g. 'ISO-8859-1' or 'UTF-8'.",
                            "\t   See http://www.iana.org/assignments/character-sets for the full list.",
                            "\t-t encoding: IANA encoding for writing the translated file", "",
                            "\t-l locale: specifies source file locale, eg 'fr_CA'.",
                            "\t-x extension: process files with extension ext, e.g. 'jsp'. Default=" + extension +
                            ".", "", "\t-i: ignore input file if TXLF already exists",
                            "\t-p num: number of paragraphs per page.",
                            "\t-s: do not convert subs to top-level paragraphs (use TopLevelSubs manually)", "",
                            "\t-T: write a TXML file in addition to TXLF",
                            "\t-v: create debug files with XSL stylesheet.",
                            "\t-V: create debug files with XSL stylesheet and open first 5 files.",
                            "\t    Specifying -V twice opens all files.", "",
                            "\t-C: output inferred validation rules that can be pasted back into the rules file",
                            "\t-H: show rule file format.",
                            "\t-R: verify that the regexp rules file is up to date (invalidates -X)",
                            "\t-X: verify that the XML rules file is up to date (invalidates -R)",
                            "", "\t-h: show this help.", "" });

            // These letters take a value read with getStringParameter; every other option letter
            // is a flag.
            getopt.parseArgumentTokens(argv,
                                       new char[] { 'c', 'e', 'l', 'p', 'r', 't', 'x' });

            int c;

            while ((c = getopt.getArguments()) != -1)
            {
                switch (c)
                {
                    case 'r':
                    {
                        String temp = getopt.getStringParameter();

                        // -r is checked at once and returns -1 for a missing file; it is checked
                        // again after the loop, together with the directory test.
                        if (!new File(temp).exists())
                        {
                            System.err.println("Rules file `" + temp +
                                               "' does not exist.\n");
                            getopt.printUsage();

                            return -1;
                        }

                        rulesFileName = temp;

                        break;
                    }

                    case 'f':
                    {
                        datatype = null;

                        break;
                    }

                    case 'e':
                    {
                        encoding = getopt.getStringParameter();

                        // The IANA name must map to a Java encoding through CodesetMapper,
                        // otherwise the run stops with -1.
                        if (CodesetMapper.getJavaEncoding(encoding) == null)
                        {
                            System.err.println("Invalid encoding -e " +
                                               encoding + ", specify in IANA format.\n");
                            getopt.printUsage();

                            return -1;
                        }

                        break;
                    }

                    case 'i':
                    {
                        ignoreSuccessfulConversion = true;

                        break;
                    }

                    case 's':
                    {
                        convertTopLevelSubs = false;

                        break;
                    }

                    case 'c':
                    {
                        String temp = getopt.getStringParameter();

                        if (!new File(temp).exists())
                        {
                            System.err.println("Config file `" + temp +
                                               "' does not exist.\n");
                            getopt.printUsage();

                            return -1;
                        }

                        configuration = new PropertiesConfiguration(temp);

                        break;
                    }

                    case 'd':
                    {
                        debug = true;
                        // Besides turning on debug progress messages, -d asks the extractor to
                        // validate its output.
                        configuration.setProperty("filter.extractor.validate",
                                                  "true");

                        break;
                    }

                    case 'l':
                    {
                        locale = getopt.getStringParameter();

                        if (!Locale.checkLocale(locale))
                        {
                            System.err.println("Invalid locale -l " + locale +
                                               ", specify as XX-YY.\n");
                            getopt.printUsage();

                            return -1;
                        }

                        break;
                    }

                    case 't':
                    {
                        targetEncoding = getopt.getStringParameter();

                        if (CodesetMapper.getJavaEncoding(targetEncoding) == null)
                        {
                            System.err.println("Invalid encoding -t " +
                                               targetEncoding + ", specify in IANA format.\n");
                            getopt.printUsage();

                            return -1;
                        }

                        break;
                    }

                    case 'x':
                    {
                        extension = getopt.getStringParameter();

                        break;
                    }

                    case 'p':
                    {
                        String temp = getopt.getStringParameter();

                        // 0 is accepted and keeps the converter default. "-p -3" is turned into a
                        // NumberFormatException so it shares the error path of "-p abc"; both
                        // return -1.
                        try
                        {
                            paraPerPage = Integer.parseInt(temp);

                            if (paraPerPage < 0)
                            { // allow 0 to retrieve the default

                                throw new NumberFormatException();
                            }
                        }
                        catch (NumberFormatException ex)
                        {
                            System.err.println("Invalid number -p " + temp +
                                               ", specify a positive int.\n");
                            getopt.printUsage();

                            return -1;
                        }

                        break;
                    }

                    case 'T':
                    {
                        // Makes the extractor also write a .txml file, which createDebugFiles and
                        // writeStylesheet look for.
                        configuration.setProperty("filter.extractor.writetxml",
                                                  "true");

                        break;
                    }

                    case 'X':
                    {
                        verifyRules = true;
                        verifyXmlRules = true;

                        break;
                    }

                    case 'C':
                    { // true = create rule stubs and check coverage

                        // -C also turns on the coverage check, and the report is printed at the
                        // end.
                        verifyRules = true;
                        createRulesReport = true;

                        break;
                    }

                    case 'H':
                    {
                        // Returns 1 right after printing the format, so no file is processed.
                        showRuleFileFormat();

                        return 1;
                    }

                    case 'R':
                    {
                        verifyRules = true;

                        break;
                    }

                    // The first -V turns on viewing; a second -V finds viewDebugFiles already true
                    // and lifts the five-file limit.
                    case 'V':
                    {
                        createDebugFiles = true;

                        if (viewDebugFiles)
                        {
                            viewAllDebugFiles = true;
                        }

                        viewDebugFiles = true;

                        break;
                    }

                    case 'v':
                    {
                        createDebugFiles = true;

                        break;
                    }

                    default:
                    {
                        // -h lands here as well: it prints usage without the error line and also
                        // returns -1.
                        if (c != 'h')
                        {
                            System.err.println("Unrecognized option -" +
                                               (char) c + ".\n");
                        }

                        getopt.printUsage();

                        return -1;
                    }
                }
            } // end of op loop

            List<String> fileNames = getopt.getAllFiles();
            // Directories are expanded to files with the chosen extension (xml unless -x is
            // given).
            fileNames = DirectoryUtils.enumerateFiles(fileNames,
                                  new String[] { extension });

            // check for missing arguments
            if (fileNames.size() == 0)
            {
                System.err.println("No input files found.\n");
                getopt.printUsage();

                return -1;
            }

            // Rules are optional for conversion; when given, the path must exist and must not be a
            // directory.
            if (StringUtils.isNotEmpty(rulesFileName))
            {
                // check file existence
                if (!new File(rulesFileName).exists())
                {
                    System.err.println("Rules file `" + rulesFileName +
                                       "' does not exist.");

                    return -1; // makes no sense to continue
                }

                // check for directory
                if (new File(rulesFileName).isDirectory())
                {
                    System.err.println("Rules file `" + rulesFileName +
                                       "' cannot be a directory.");

                    return -1;
                }
            }

            if (verifyRules)
            {
                System.err.println("Checking rules coverage for " +
                                   fileNames.size() + " file" +
                                   (fileNames.size() == 1 ? "" : "s") + ".");
            }
            else
            {
                System.err.println("Converting " + fileNames.size() +
                                   " file" + (fileNames.size() == 1 ? "" : "s") +
                                   ".");
            }
            
            // The instance only carries settings; each loop method creates its own Converter from
            // them.
            Convert converter = new Convert();
            converter.setConfiguration(configuration);
            // An IOException from this listener inside speak becomes a UserAbortException, which
            // main2 maps to exit 2.
            converter.setListener(new CommandLineListener());
            converter.setIgnoreSuccessfulConversion(ignoreSuccessfulConversion);
            converter.setConvertTopLevelSubs(convertTopLevelSubs);
            converter.setParaPerPage(paraPerPage);
            converter.setDebug(debug);
            
            // The coverage check returns 0 even when files had problems; those are reported
            // through the listener and the errors files.
            if (verifyRules)
            {
                String report = converter.verifyRules(fileNames,
                        rulesFileName, datatype, encoding, locale, verifyXmlRules,
                        createRulesReport);

                if (createRulesReport)
                {
                    // The report goes to stdout, while progress and errors go to stderr, so the
                    // report can be redirected by itself.
                    System.out.println((report != null) ? report
                            : "No report generated.");
                }

                return 0; // skip the rest
            }

            converter.extractFiles(fileNames, rulesFileName, datatype, encoding, locale, targetEncoding);

            // The stylesheets are copied before the debug copies are written, and the browser is
            // opened last, so each opened copy finds its stylesheet in the same directory.
            if (createDebugFiles)
            {
                writeStylesheet(fileNames);
                createDebugFiles(fileNames);

                if (viewDebugFiles)
                {
                    viewDebugFiles(fileNames, viewAllDebugFiles);
                }
            }
        }
        catch (UserAbortException ex)
        {
            System.err.println("Aborted.");

            return 2;
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();

            return 1;
        }

        return 0;
    }

    /**
     * Called for -H; the text goes to stderr.
     */
    public static void showRuleFileFormat()
    {
        // The keys read by extractor.regexp.ExtractionRules; N is any suffix that ties the keys of
        // one rule together, e.g. paragraphPrefix1 and paragraphSuffix1.
        System.err.println(StringUtils.join(new String[] {
            "Rules file format (Java properties, values are Java regular expressions):",
            "",
            "paragraphPrefixN / paragraphSuffixN: text between a match of both is translatable",
            "paragraphFormatN: extract that text as html-embedded, html-included, jsp, asp, php, json or aem",
            "paragraphTypeN, paragraphMaxlenN, paragraphMaxlenPrefixN / paragraphMaxlenSuffixN: type and maximum length",
            "paragraphCustomAttrNameNM / paragraphCustomAttrPrefixNM / paragraphCustomAttrSuffixNM: attribute M of paragraph N",
            "internalTagN: matches become inline tags of the paragraph",
            "externalTagN: matches break the paragraph and stay in the skeleton",
            "subPrefixN / subSuffixN: translatable text inside an inline tag",
            "nontranslatableBlockPrefixN / nontranslatableBlockSuffixN: block left untranslated",
            "translatableBlockPrefixN / translatableBlockSuffixN (translatableBlockCustomAttr...): block holding paragraphs",
            "paragraphFixEmbedded.searchN / .replaceN (also Included, Plaintext): rewrite paragraph text",
            "propidPrefixN / propidSuffixN, customFileAttributeNameN / PrefixN / SuffixN: file attributes",
            "headerPattern, headerLength, extension, usetm, extractJavascript, converter.regexp.collapsetags",
            "extractor.xml.xmlrules: XML rules file for XML documents (convert with -f)",
            "" }, "\n"));
    }

    /**
     * Locale is for filter.
     */
    public void extractFiles(List<String> fileNames, String rulesFileName,
                             String format, String encoding, String locale,
                             String targetEncoding)
    {
        // One Converter serves every file; it is reset and fully reconfigured at the top of each
        // pass.
        Converter converter = new Converter();
        converter.setConfiguration(getConfiguration());

        int max = fileNames.size();

        for (int i = 0;i < max;i++)
        {
            String fileName = fileNames.get(i);

            // A null message still moves the progress: index 2 of 8 reports 25 percent.
            speak(i, max, null);

            if (!(new File(fileName)).exists())
            {
                speak(i, max, "File " + fileName +
                      " does not exist, skipping.");

                continue; // skip
            }

            if (isDebug())
            {
                speak(i, max, "Converting " + fileName);
            }

            // Outputs sit beside the input: a.xml gives a.xml.txlf, a.xml.skl, a.xml.errors and
            // a.xml.warnings.
            String xliffFileName = fileName + ".txlf";
            String skelFileName = fileName + ".skl";
            String errorsFile = fileName + ".errors";
            String warningsFile = fileName + ".warnings";

            // Skip files that were already converted without errors.
            if (isIgnoreSuccessfulConversion() &&
                new File(xliffFileName).exists() &&
                !(new File(errorsFile)).exists())
            {
                // A skipped file gets no progress milestone, because
                // generateExtractionProgressMessage is not reached for it.
                continue;
            }

            // remove output of any previous run
            FileUtils.deleteQuietly(new File(xliffFileName));
            // Old outputs are removed first, so the later size checks and the -i test on the next
            // run see only this run's results. deleteQuietly ignores files that are absent.
            FileUtils.deleteQuietly(new File(skelFileName));
            FileUtils.deleteQuietly(new File(warningsFile));
            FileUtils.deleteQuietly(new File(errorsFile));

            // reset comes before the setters, so nothing configured for the previous file is
            // carried into this one.
            converter.reset();
            converter.setRules(rulesFileName);
            converter.setDatatype(format);
            converter.setIanaEncoding(encoding);
            converter.setTargetEncoding(targetEncoding);
            converter.setLocale(locale);
            converter.setInputFile(fileName);
            converter.setParagraphsPerPage(getParaPerPage());

            // Errors and warnings go to separate log files. The checks below read their sizes
            // instead of inspecting the extract result.
            converter.setListener(new LogfileWriterListener(errorsFile,
                                                            fileName, true));
            converter.setWarningListener(new LogfileWriterListener(warningsFile,
                                                                   fileName,
                                                                   true));

            try
            {
                XliffDocument result = converter.extract();

                if (new File(errorsFile).length() > 0)
                { // you might get zero bytes
                    speak(i, max, "Errors encountered during conversion of " +
                          fileName + ".");
                    speak(i, max, "Check " + errorsFile + ".");
                }

                if (new File(warningsFile).length() > 0)
                { // you might get zero bytes
                    speak(i, max, "Warnings found for " + fileName + ".");
                }

                // Milestone messages are sent only for files whose extraction did not throw.
                generateExtractionProgressMessage(i, max);
                result.dispose(); // after all is said and done
            }
            catch (Throwable ex)
            {
                // Any failure is reported and the loop continues with the next file. The partial
                // outputs were already cleared above.
                ex.printStackTrace();
                speak(i, max, "Conversion of " + fileName + " failed.");
                speak(i, max, "Check " + errorsFile + ".");
            }
        }

        // Sent once, after every file has been handled.
        speakDone("Done");
    }

    /**
     * Check regexp rules coverage. Run through every paragraph to check regexp rules
     * coverage.
     *
     * @param fileNames list of input files
     * @param createRulesReport whether to return the final rules verification report
     * @return the report, or null if none was requested
     */
    public String verifyRules(List<String> fileNames,
                                     String rulesFileName, String datatype,
                                     String encoding, String locale,
                                     boolean verifyXmlRules,
                                     boolean createRulesReport)
    {
        // Stays null unless createRulesReport is set.
        String report=null;
        
        // One converter serves all files; the report is read from it only once, after the loop.
        Converter converter = new Converter();
        converter.setConfiguration(getConfiguration());
        
        int max = fileNames.size();

        for (int i = 0;i < max;i++)
        {
            String fileName = fileNames.get(i);

            speak(i, max, null);

            if (!(new File(fileName)).exists())
            {
                speak(i, max, "File " + fileName +
                      " does not exist, skipping.");

                continue; // skip
            }

            if (isDebug())
            {
                speak(i, max, "Verifying rules coverage for " + fileName);
            }

            String errorsFile = fileName + ".errors";

            try
            {
                // Failures while deleting the old errors file are ignored, so a stale log never
                // stops the check.
                new File(errorsFile).delete();
            }
            catch (Throwable ex)
            {
            }

            converter.reset();
            converter.setRules(rulesFileName);
            // Unlike extraction, no target encoding or page size is set for a coverage check.
            converter.setDatatype(datatype);
            converter.setIanaEncoding(encoding);
            converter.setLocale(locale);
            converter.setInputFile(fileName);

            converter.setListener(new LogfileWriterListener(errorsFile,
                                                            fileName, true));

            try
            {
                boolean ok = converter.verifyRules(verifyXmlRules,
                                                   createRulesReport,
                                                   true);

                // Problems count when the converter returns false or when anything was logged to
                // the errors file.
                if (!ok || ((new File(errorsFile)).length() > 0))
                {
                    speak(i, max, "Problems encountered when verifying rules for " +
                          fileName + ".");
                    speak(i, max, "Check " + errorsFile + ".");
                }
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
                speak(i, max, "Problems encountered when verifying rules for " +
                      fileName + ".");
                speak(i, max, "Check " + errorsFile + ".");
            }
        }

        if (createRulesReport)
        {
            // The report is read before endRulesVerification is called on the converter.
            report=converter.getFinalRulesVerificationReport();
        }

        converter.endRulesVerification();

        speakDone("Done");
        
        return report;
    }

    /**
     * For each file, writes copies of its .txml and .txlf output that reference an XSL stylesheet.
     */
    private static void createDebugFiles(List<String> fileNames)
    {
        int max = fileNames.size();

        for (int i = 0;i < max;i++)
        {
            String fileName = fileNames.get(i);
            String txmlFile = fileName + ".txml";
            String txmlXmlFile = fileName + "-txml.xml";
            String xliffFile = fileName + ".txlf";
            String xliffXmlFile = fileName + "-txlf.xml";

            try
            {
                if (new File(txmlFile).exists())
                {
                    String xml = readFile(txmlFile);
                    // The stylesheet instruction is inserted after the first processing
                    // instruction: <?xml version="1.0"?> becomes <?xml version="1.0"?>
                    // <?xml-stylesheet type='text/xsl' href='txml.xsl'?>. ".*?" does not cross
                    // line breaks, and text without a match is copied unchanged.
                    xml = xml.replaceFirst("(<\\?.*?\\?>)",
                                           "$1 <?xml-stylesheet type='text/xsl' href='txml.xsl'?>");

                    // The copy is always written as UTF-8, matching readFile, which reads as
                    // UTF-8.
                    Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                                                                                      txmlXmlFile), "UTF-8"));
                    writer.write(xml);
                    writer.close();
                }

                if (new File(xliffFile).exists())
                {
                    String xml = readFile(xliffFile);

                    xml = xml.replaceFirst("(<\\?.*?\\?>)",
                                           "$1 <?xml-stylesheet type='text/xsl' href='xliff2html.xsl'?>");

                    Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                                                                                      xliffXmlFile), "UTF-8"));
                    writer.write(xml);
                    writer.close();
                }
            }
            catch (IOException ex)
            {
                // An IOException affects only this file's copies; the loop goes on with the next
                // file.
                System.err.println("Unable to write TXML/XLIFF debug file: " +
                                   ex.getMessage());

                continue;
            }
        }
    }

    private static void viewDebugFiles(List<String> fileNames,
                                       boolean viewAllFiles)
    {
        int max = fileNames.size();

        for (int i = 0;i < max;i++)
        {
            String fileName = fileNames.get(i);
            String txmlXmlFile = fileName + "-txml.xml";
            String xliffXmlFile = fileName + "-txlf.xml";

            try
            {
                if (new File(txmlXmlFile).exists())
                {
                    // The file path is handed to BrowserLauncher, which opens it in a browser.
                    BrowserLauncher.openURL(txmlXmlFile, true);
                }

                if (new File(xliffXmlFile).exists())
                {
                    BrowserLauncher.openURL(xliffXmlFile, true);
                }
            }
            catch (IOException ex)
            {
                System.err.println("Unable to open TXML/XLIFF debug file in Browser: " +
                                   ex.getMessage());
            }

            // Without viewAllFiles, the loop stops after the fifth input file, whether or not that
            // file had debug copies: with 8 inputs and one -V, only the first five are looked at.
            if ((i + 1)==5 && !viewAllFiles)
            {
                break;
            }
        }
    }

    /**
     * Copies each stylesheet from the classpath into the directory of every converted file, unless
     * one is already there. Its name matches the href inserted by createDebugFiles.
     */
    private static void writeStylesheet(List<String> fileNames)
                                 throws Exception
    {
        int max = fileNames.size();

        for (int i = 0;i < max;i++)
        {
            String fileName = fileNames.get(i);
            String dir = new File(fileName).getParent(); // file's parent dir

            if ((new File(fileName + ".txml")).exists())
            {
                // getParent returns null for a bare file name, so "." (the working directory) is
                // used instead.
                String xslName = ((dir == null) ? "." : dir) + "/txml.xsl";

                if (!new File(xslName).exists())
                {
                    InputStream stream = Convert.class.getResourceAsStream("/properties/txml/txml.xsl");

                    // A missing classpath resource writes nothing; the debug copies then point to
                    // a stylesheet that is not there.
                    if (stream != null)
                    {
                        FileWriter bla = new FileWriter(new File(xslName));
                        IOUtils.copy(stream, bla);
                        bla.flush();
                        bla.close();
                    }
                }
            }

            if ((new File(fileName + ".txlf")).exists())
            {
                String xslName = ((dir == null) ? "." : dir) + "/xliff2html.xsl";

                if (new File(xslName).exists())
                {
                    // An existing xliff2html.xsl is kept. This is the last step of the loop body,
                    // so only this file's copy is skipped.
                    continue; // already there
                }

                InputStream stream = Convert.class.getResourceAsStream("/properties/xliff/xliff2html.xsl");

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

    static String readFile(String file)
                    throws IOException
    {
        // "UTF8" is the Java alias for UTF-8.
        return FileUtils.readFileToString(new File(file), "UTF8");
    }
}
