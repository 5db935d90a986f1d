/*
 * Merges translated TXLF files back into the IDML or ICML documents they were extracted from.
 * main2 turns the options into a Configuration and flags, configures one MergeIDML and calls
 * mergeFiles, which finds each source document by dropping the TXLF's last extension. merge checks
 * the TXLF and writes a locale-suffixed copy: the v2 IDMLMerger handles a null or "2" filters
 * version, and the v3 IDMLMergeHandler handles any other. It can then move the copy over the
 * source. A listener failure in speak becomes UserAbortException, which main2 reports with exit
 * status 2.
 */
package org.brarimex.filters3.idml;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.brarimex.filters3.idml.v2.IDMLMerger;
import org.brarimex.filters3.idml.v3.IDMLFilter;
import org.brarimex.filters3.idml.v3.IDMLMergeHandler;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;

public class MergeIDML
{
    /**
     * TXLF datatypes accepted by merge; a file with any other datatype is skipped.
     */
    public static final String[] s_validTypes = new String[] {
            "idml", "x-idml", "icml", "x-icml"
    };

    /**
     * Receives every progress message through speak; when null, messages are dropped.
     */
    private ProcessStatusListener listener;
    private Configuration         configuration;
    private boolean               overwriteOriginalFile;
    private boolean               forPreview = false;
    /**
     * Honoured only by the v3 handler, as is forPreview; the v2 merger is always given preview
     * off.
     */
    private boolean               forPreviewBookmarks;
    private boolean               verbose;

    public static void main(String[] argv)
    {
        System.exit(main2(argv));
    }

    /**
     * Returns 0 when merging finished and -1 when a -c or -f file does not exist. It returns 1 for
     * an unknown option, -h, no input files or an unexpected error, and 2 when a
     * UserAbortException ends the run. Options apply in the order given: a -c after -d or -D
     * replaces the configuration object, so the debug properties set earlier are lost.
     */
    public static int main2(String[] argv)
    {
        Configuration config = new BaseConfiguration();
        String fontMappingFile = null;
        boolean overwriteOriginalFile = false;
        boolean forPreview = false;
        boolean forPreviewBookmarks = false;
        boolean verbose = false;

        try
        {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                    "Usage: MergeIDML [-c config] [-f fontmapping] [-b] file.idml.txlf [files]",
                    "",
                    "Merges a TXLF file back into an IDML file. The original IDML file is",
                    "expected to reside next to the TXLF file.",
                    "The results are written to file-<trglocale>.idml unless -a is specified.",
                    "",
                    "Options:",
                    "\t-c config: configuration file",
                    "\t-a: overwrites the original file with the translation.",
                    "\t-b: generates a preview file with hyperlinks around each segment.",
                    "\t-B: generates a DTP file with bookmarks in front of each segment.",
                    "\t-f fontmapping.xml: path to target-language-specific font mappings.",
                    "\t-D: debug font mapping",
                    "\t-d: debug flag",
                    "\t-v: verbose mode.",
                    "\t-h: show this help.",
                    "\n"
            });

            // 'c' and 'f' are the options that take a value, read below with getStringParameter.
            getopt.parseArgumentTokens(argv, new char[] {
                    'c', 'f'
            });

            int optionChar;
            while ((optionChar = getopt.getArguments()) != -1)
            {
                switch (optionChar)
                {
                case 'c':
                {
                    String temp = getopt.getStringParameter();
                    if (!(new File(temp)).exists())
                    {
                        System.err.println("Config file `" + temp + "' does not exist.\n");
                        getopt.printUsage();
                        return -1;
                    }
                    config = new PropertiesConfiguration(temp);
                    break;
                }

                // -a => place translations over the original file
                case 'a':
                {
                    overwriteOriginalFile = true;
                    break;
                }

                // -b => generates a preview file
                case 'b':
                {
                    forPreview = true;
                    break;
                }

                // -B => generates a DTP file with bookmarks
                case 'B':
                {
                    // -B also switches preview mode on, so it never needs -b alongside it.
                    forPreview = true;
                    forPreviewBookmarks = true;
                    break;
                }

                // -d => debug
                case 'd':
                {
                    config.setProperty("filter.extractor.debug", Boolean.TRUE.toString());
                    break;
                }

                // -D => debug font mapping
                case 'D':
                {
                    config.setProperty("filter.extractor.debugFontMapping", Boolean.TRUE.toString());
                    break;
                }

                // -f => font mapping file
                case 'f':
                {
                    String temp = getopt.getStringParameter();
                    if (!(new File(temp)).exists())
                    {
                        System.err.println("Fontmapping file `" + temp + "' does not exist.\n");
                        getopt.printUsage();
                        return -1;
                    }
                    fontMappingFile = temp;
                    break;
                }

                // -v => verbose
                case 'v':
                {
                    verbose = true;
                    break;
                }

                default:
                {
                    // -h also falls into this branch; it only skips the error message before usage
                    // is printed.
                    if (optionChar != 'h')
                    {
                        System.err.println("Unrecognized option -" + (char) optionChar + ".\n");
                    }
                    getopt.printUsage();
                    return 1;
                }
                }
            }

            // Get input file names.
            List<String> fileNames = getopt.getAllFiles();
            // Only TXLF inputs are enumerated, and each is expected to sit next to its source
            // document.
            fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] { "txlf" });
            int count = fileNames.size();
            if (count == 0)
            {
                System.err.println("No input files found.\n");
                getopt.printUsage();
                return 1;
            }

            // The count message goes to standard error, independent of the listener.
            System.err.println("Merging " + fileNames.size() + " file" + (fileNames.size() == 1 ? "" : "s") + ".");

            MergeIDML merger = new MergeIDML();
            merger.setConfiguration(config);
            merger.setListener(new CommandLineListener());
            merger.setVerbose(verbose);
            merger.setOverwriteOriginalFile(overwriteOriginalFile);
            merger.setForPreview(forPreview);
            merger.setForPreviewBookmarks(forPreviewBookmarks);
            merger.mergeFiles(fileNames, fontMappingFile);

            return 0;
        }
        catch (UserAbortException ex)
        {
            System.err.println("Aborted");
            return 2;
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            return 1;
        }
    }

    public ProcessStatusListener getListener()
    {
        return listener;
    }

    public void setListener(ProcessStatusListener listener)
    {
        this.listener = listener;
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    public void setConfiguration(Configuration configuration)
    {
        this.configuration = configuration;
    }

    /**
     * Each name loses its last extension to find the source document, so "book.idml.txlf" is
     * merged into "book.idml". Files are merged one after another in list order.
     */
    public void mergeFiles(List<String> filenames, String fontMappingFile) throws IOException
    {
        // Set up.
        int max = filenames.size();

        for (int i = 0; i < max; i++)
        {
            String filename = filenames.get(i);
            String idmlFile = FilenameUtils.removeExtension(filename);
            merge(idmlFile, filename, fontMappingFile);
        }
    }

    /**
     * Problems with the inputs (an unreadable TXLF, a foreign datatype, a missing source document)
     * are reported through speak, and the file is skipped without an exception. IOExceptions
     * raised while writing propagate to the caller.
     */
    public void merge(String idmlFile, String txlfFile, String fontMappingFile) throws IOException
    {
        // 1. Load the TXLF file
        XliffDocument xliffDocument = null;
        try
        {
            xliffDocument = new XliffDocument(new File(txlfFile));
        }
        catch (Throwable ex)
        {
            speak("Invalid TXLF file " + txlfFile + " ignoring (" + ex.getMessage() + ")");
            return;
        }

        // 2. Check the TXLF file type
        if (!ArrayUtils.contains(s_validTypes, xliffDocument.getDatatype()))
        {
            // don't merge it as it was not created by the idml extractor
            speak("File " + txlfFile + " not extracted from idml, ignoring");
            return;
        }

        // 3. Check the IDML file is really there
        if (!(new File(idmlFile)).exists())
        {
            speak("Idml file for " + idmlFile + " not found, ignoring");
            return;
        }

        String filtersVersion = xliffDocument.getFiltersVersion();
        // Timing starts before the output file is prepared, so the reported milliseconds include
        // deleting the old output and any move over the source.
        long start = System.currentTimeMillis();
        try
        {
            // The output name is built from the source name and the TXLF target locale;
            // dir/book.idml with a null locale becomes dir/book-xx.idml.
            String newIdmlFilename = createNewFilename(idmlFile, xliffDocument.getTargetLocale());
            File newIdmlFile = new File(newIdmlFilename);

            // try deleting the output file as we will recreate it
            newIdmlFile.delete();

            if (filtersVersion == null || "2".equals(filtersVersion))
            {
                IDMLMerger idmlMerger = new IDMLMerger();

                idmlMerger.setConfiguration(getConfiguration());
                idmlMerger.setListener(getListener());
                idmlMerger.setIDMLFile(idmlFile);

                idmlMerger.setFontMapFile(fontMappingFile);
                idmlMerger.setForPreview(false);

                idmlMerger.writeDocument(xliffDocument, newIdmlFile);
            }
            else
            {
                // The v3 handler receives the output name and performs the whole merge in
                // processFile, using the preview and bookmark flags.
                IDMLFilter idmlMerger = new IDMLMergeHandler();
                idmlMerger.setConfiguration(getConfiguration());
                idmlMerger.setListener(getListener());
                idmlMerger.setIDMLFile(idmlFile);
                idmlMerger.setXliffDocument(xliffDocument);
                idmlMerger.setTargetFile(newIdmlFilename);
                idmlMerger.setFontMapFile(fontMappingFile);
                idmlMerger.setPreviewMode(forPreview);
                idmlMerger.setPreviewGenerateBookmarks(forPreviewBookmarks);
                idmlMerger.processFile();
            }

            if (isOverwriteOriginalFile())
            {
                File srcFile = new File(idmlFile);
                // The source is deleted before the move because FileUtils.moveFile refuses to
                // overwrite an existing destination.
                if (srcFile.exists())
                {
                    srcFile.delete();
                    srcFile = null;
                }
                FileUtils.moveFile(new File(newIdmlFilename), new File(idmlFile));
                // Later messages then name the file that now holds the translation.
                newIdmlFilename = idmlFile;
            }

            if (verbose)
            {
                long now = System.currentTimeMillis();
                this.speak("Generated " + newIdmlFilename);
                this.speak(now - start + "ms.");
            }
        }
        finally
        {
            // Runs after a successful or failed merge, releasing the loaded TXLF model.
            speak("Done");
            xliffDocument.dispose();
        }
    }

    // ----------------------------------------------------------------------
    // PRIVATE
    // ----------------------------------------------------------------------

    private String createNewFilename(String filename, Locale locale)
    {
        // Inserts a hyphen and the locale's string form before the extension; a null locale uses
        // xx, and a name without an extension ends with a trailing dot.
        String result = filename;
        String basename = FilenameUtils.removeExtension(result);
        String extension = FilenameUtils.getExtension(result);

        if (locale == null)
        {
            result = basename + "-xx." + extension;
        }
        else
        {
            result = basename + "-" + locale + "." + extension;
        }

        return result;
    }

    /**
     * Sends the message with zero progress values. Any Throwable from the listener becomes
     * UserAbortException, which stops the current merge and, when run from main2, exits with
     * status 2.
     */
    private void speak(String message)
    {
        if (this.listener == null)
        {
            return;
        }
        try
        {
            this.listener.listen(0, 0, message);
        }
        catch (Throwable ignore)
        {
            throw new UserAbortException();
        }
    }

    /**
     * @return the verbose
     */
    public boolean isVerbose()
    {
        return verbose;
    }

    /**
     * @param verbose
     *            the verbose to set
     */
    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }

    /**
     * @return flag for overwriting the original file
     */
    public boolean isOverwriteOriginalFile()
    {
        return overwriteOriginalFile;
    }

    /**
     * set flag for overwriting the original file with the translated one
     */
    public void setOverwriteOriginalFile(boolean overwriteOriginalFile)
    {
        this.overwriteOriginalFile = overwriteOriginalFile;
    }

    /**
     * @return the flag that signifies if the document is generated for preview
     */
    public boolean isForPreview()
    {
        return forPreview;
    }

    /**
     * sets the flag that signifies if the document is generated for preview
     */
    public void setForPreview(boolean forPreview)
    {
        this.forPreview = forPreview;
    }

    public void setForPreviewBookmarks(boolean forPreviewBookmarks)
    {
        this.forPreviewBookmarks = forPreviewBookmarks;
    }
}
