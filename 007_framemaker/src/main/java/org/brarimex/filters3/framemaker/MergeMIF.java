/*
 * Merges translated TXLF files back into FrameMaker MIF from the command line. main2 parses the
 * options and expands the file arguments to .txlf files. It then hands them, with the optional
 * configuration and font mapping, to a MergeMIF instance. For each file, merge loads the XLIFF
 * document, checks its datatype and the matching source MIF, and drives a FramemakerAligner to
 * write the translated MIF. Progress and per-file problems go to the listener through speak, which
 * turns a listener IOException into UserAbortException. main2 maps that to exit code 2, any other
 * throwable to 1, usage errors to -1 and success to 0.
 */
package org.brarimex.filters3.framemaker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * Command line tool that merges TXLF files back into MIF files.
 */
public class MergeMIF
{
    /**
     * Datatypes accepted by merge: a document whose getDatatype is not exactly one of these
     * strings is skipped.
     */
    public static final String s_validTypes[] = { "mif", "x-mif" };


    /**
     * Exits the JVM with whatever code main2 returns.
     */
    public static void main(String[] argv)
    {
        System.exit(main2(argv));
    }


    /**
     * Returns the exit code instead of exiting: -1 for usage problems, 0 on success, 1 for any
     * unexpected throwable and 2 when the user aborts.
     */
    public static int main2(String[] argv)
    {
        PropertiesConfiguration configuration = null;
        String fontMappingFile = null;
        boolean overwriteOriginalFile = false;
        Arguments getopt;

        try
        {
            int c;
            getopt = new Arguments();
            getopt.setUsage(new String[] {
                    "Usage: MergeMIF [-c config] [-f fontmapping.xml] file.txlf [files...]", "",
                    "Converts TXLF files back to Framemaker MIF.",
                    "The results are written to file-<trglocale>.mif unless -a is specified.", "", "Options:",
                    "\t-c config: configuration file.", "\t-a: overwrites the original file with the translation.",
                    "\t-f fontmapping.xml: path to target-language-specific font mappings", "\t-h: show this help.", "" });
            // 'c' and 'f' are passed here, and they are the two options whose cases read
            // getStringParameter.
            getopt.parseArgumentTokens(argv, new char[] { 'c', 'f' });
            while ((c = getopt.getArguments()) != -1)
            {
                switch (c)
                {
                case 'a':
                    overwriteOriginalFile = true;
                    break;

                case 'c':
                    String temp = getopt.getStringParameter();
                    // A missing config file stops the run with usage output before any merging
                    // starts.
                    if (!new File(temp).exists())
                    {
                        System.err.println("Config file `" + temp + "' does not exist.\n");
                        getopt.printUsage();
                        return (-1);
                    }

                    configuration = new PropertiesConfiguration(temp);
                    break;

                case 'f':
                    fontMappingFile = getopt.getStringParameter();
                    break;

                // -h also lands here; it only skips the error line and still returns -1.
                default:
                    if (c != 'h')
                        System.err.println("Unrecognized option -" + (char) c + ".\n");
                    getopt.printUsage();
                    return (-1);
                }
            }

            List<String> fileNames = getopt.getAllFiles();
            // File arguments are expanded to the .txlf files they name or contain; with none
            // found, the run ends with usage output.
            List<String> xliffFiles = DirectoryUtils.enumerateFiles(fileNames, new String[] { "txlf" });
            if (xliffFiles.size() == 0)
            {
                System.err.println("No input files found.\n");
                getopt.printUsage();
                return (-1);
            }

            // A blank or nonexistent font mapping path is dropped silently, so merging continues
            // without font mapping and reports no error.
            if (StringUtils.isBlank(fontMappingFile) || !new File(fontMappingFile).exists())
            {
                fontMappingFile = null;
            }

            System.err.println("Merging " + xliffFiles.size() + " file" + (xliffFiles.size() == 1 ? "" : "s") + ".");

            MergeMIF merger = new MergeMIF();
            merger.setConfiguration(configuration);
            merger.setListener(new CommandLineListener());
            merger.setOverwriteOriginalFile(overwriteOriginalFile);
            merger.merge(xliffFiles, fontMappingFile);

            return 0;
        }
        catch (UserAbortException ex)
        {
            System.err.println("Aborted");
            return (2);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            return (1);
        }

    }


    /**
     * Set through the setters before merge runs; a null listener makes speak a no-op, and a null
     * configuration is passed on to FramemakerAligner as is.
     */
    private ProcessStatusListener listener;
    private Configuration configuration;
    private boolean overwriteOriginalFile;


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
     * Files are processed in list order and each one is independent: any rejected or failing file
     * is reported through speak and the loop moves on. The index i doubles as the progress count.
     */
    public void merge(List<String> xliffFileNames, String fontMappingFile)
    {
        int max = xliffFileNames.size();
        for (int i = 0; i < max; i++)
        {
            String filename = xliffFileNames.get(i);

            XliffDocument xliffDocument = null;
            try
            {
                try
                {
                    // If the TXLF cannot be parsed, xliffDocument stays null, so the finally block
                    // skips dispose.
                    xliffDocument = new XliffDocument(new File(filename));
                }
                catch (Throwable ex)
                {
                    speak(i, max, "Invalid TXLF file " + filename + " ignoring (" + ex.getMessage() + ")");
                    // continue still runs the finally block, so every document that did load is
                    // disposed on every path.
                    continue;
                }

                if (!ArrayUtils.contains(s_validTypes, xliffDocument.getDatatype()))
                {
                    speak(i, max, "File " + filename + " not extracted from MIF, ignoring");
                    continue;
                }

                // The source MIF is the TXLF path minus its last extension, e.g. doc.mif.txlf
                // needs doc.mif next to it.
                File sourceFile = new File(FilenameUtils.removeExtension(filename));
                if (!sourceFile.exists())
                {
                    speak(i, max, "Source file for " + filename + " not found, ignoring");
                    continue;
                }

                try
                {
                    String newFilename = createNewFilename(filename, xliffDocument.getTargetLocale());

                    FramemakerAligner aligner = new FramemakerAligner(new FileInputStream(sourceFile), xliffDocument,
                            configuration, fontMappingFile);
                    // align must run before writeAlignedDocument, and dispose comes last, after
                    // the result is on disk.
                    aligner.align();
                    aligner.writeAlignedDocument(new File(newFilename));
                    aligner.dispose();

                    if (this.isOverwriteOriginalFile())
                    {
                        String finalFilename = FilenameUtils.removeExtension(filename);
                        // With -a the locale-suffixed result replaces the source MIF;
                        // FileUtils.moveFile refuses an existing destination, so the source goes first.
                        FileUtils.deleteQuietly(new File(finalFilename));
                        FileUtils.moveFile(new File(newFilename), new File(finalFilename));
                        newFilename = finalFilename;
                    }

                    // A null message reports progress only, without text.
                    speak(i, max, null);
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                    speak(i, max, "Merging of " + filename + " failed: " + ex.getMessage());
                }

            }
            finally
            {
                if (xliffDocument != null)
                {
                    xliffDocument.dispose();
                }
            }
        }

        // The closing call passes count 0 out of 100, so the listener receives percentage 0 with
        // the text Done.
        speak(0, 100, "Done");
    }


    /**
     * Creates a new filename based on the input and the target locale found in
     * the objects.
     * 
     * @param filename
     *            the original filename.
     * @param locale
     *            the expected file locale
     * @return the name of the new file
     */
    private String createNewFilename(String filename, Locale locale)
    {
        // The .txlf extension is stripped first and the inner extension is kept. For example,
        // doc.mif.txlf gives basename doc and extension mif, which becomes doc-<locale>.mif, or
        // doc-xx.mif when the locale is null. doc.txlf has no inner extension and becomes
        // doc-<locale>. with a trailing dot.
        String result = FilenameUtils.removeExtension(filename);
        String basename = FilenameUtils.removeExtension(result);
        String extension = FilenameUtils.getExtension(result);

        if (locale == null)
        {
            result = basename + "-" + "xx" + "." + extension;
        }
        else
        {
            result = basename + "-" + locale + "." + extension;
        }

        return result;
    }


    /**
     * Sends a status message to the listener.
     * 
     * @param count
     *            The number of jobs processed so far.
     * @param max
     *            The total number of jobs.
     * @param message
     *            The message.
     */
    private void speak(int count, int max, String message)
    {
        if (listener == null)
        {
            return;
        }

        // The multiply happens in double and the result is cast to int before dividing, so the
        // division is integer division. For example, count 1 and max 3 give 100 / 3 = 33. max 0
        // yields 0 and avoids division by zero.
        int percentage = max == 0 ? 0 : (int) (count * 100.0) / max;

        try
        {
            listener.listen(count, percentage, message);
        }
        catch (IOException ex)
        {
            // A listener that signals an IOException ends the whole run; outside merge's inner
            // catch, this reaches main2 and becomes exit code 2.
            throw new UserAbortException();
        }
    }


    public boolean isOverwriteOriginalFile()
    {
        return overwriteOriginalFile;
    }


    public void setOverwriteOriginalFile(boolean overwriteOriginalFile)
    {
        this.overwriteOriginalFile = overwriteOriginalFile;
    }

}
