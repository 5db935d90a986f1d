/*
 * Merges translated segments from TXLF files back into their source MIF files. It runs from the
 * command line or as a configured instance whose merge method is called directly. main2 turns
 * options into setter calls and maps outcomes to exit codes. merge handles each file on its own:
 * it loads the XLIFF document, checks its datatype and finds the source MIF by stripping the last
 * extension. It then runs either the legacy or the new aligner, chosen by the filters version, and
 * writes the result. Per-file failures go to the listener and to a .errors file, and the remaining
 * files are still processed.
 */
package org.brarimex.filters3.framemaker2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.filters3.framemaker.FramemakerAligner;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;

public class MergeMIF
{
    /**
     * Datatypes accepted from the XLIFF document; a file with any other datatype is reported and
     * skipped.
     */
    static public final String[] s_validTypes = { "mif", "x-mif" };

    /**
     * Appended to the full source path, so "doc.mif" logs to "doc.mif.errors".
     */
    private static final String ERRORS_FILE_EXTENSION = ".errors";

    public static void main(String[] args)
    {
        // main2 returns 0 on success, -1 for usage errors or no input files, 1 for any unexpected
        // throwable and 2 for a user abort.
        System.exit(main2(args));
    }

    /**
     * Used by main() to return an appropriate exit code.
     * 
     * @param args command line arguments
     * @return the exit code
     */
    public static int main2(String[] args)
    {
        // Defaults when an option is absent: write a new locale-suffixed file, use no font mapping
        // and print no stack traces.
        boolean overwriteOriginalFile = false;
        String fontMappingFilePath = null;
        boolean debug = false;

        try
        {
            Arguments arguments = new Arguments();
            arguments.setUsage(
                    new String[] {
                            "Usage: MergeMIF file.txlf [files...]", //$NON-NLS-1$
                            "", //$NON-NLS-1$
                            "Merges segments from TXLF files with the original Framemaker MIF files.", //$NON-NLS-1$
                            "The results are written to file-<trglocale>.mif unless -a is specified.", //$NON-NLS-1$
                            "", //$NON-NLS-1$
                            "Options:", //$NON-NLS-1$
                            "\t-a: overwrites the original file with the translation.", //$NON-NLS-1$
                            "\t-f fontmapping.xml: path to target-language-specific font mappings (for legacy MIF filter).", //$NON-NLS-1$
                            "\t-d: debug mode (print exceptions)", //$NON-NLS-1$
                            "\t-h: show this help.", //$NON-NLS-1$
                            "" }); //$NON-NLS-1$
            // 'f' is the only letter passed here, and its case is the only one that reads a
            // parameter.
            arguments.parseArgumentTokens(args, new char[] { 'f' });
            for (;;)
            {
                // -1 ends option parsing; all other values are option letters handled by the
                // switch below.
                int arg = arguments.getArguments();
                if (arg == -1)
                {
                    break;
                }

                switch (arg)
                {
                case 'f':
                    fontMappingFilePath = arguments.getStringParameter();
                    break;
                case 'a':
                    overwriteOriginalFile = true;
                    break;
                case 'd':
                    debug = true;
                    break;
                // -h and any unknown letter both print usage and return -1; an unknown letter is
                // reported first.
                case 'h':
                default:
                    if (arg != 'h')
                    {
                        System.err.println(String.format(
                                Messages.getString("MergeMIF.0"), Character.valueOf((char) arg))); //$NON-NLS-1$
                    }
                    arguments.printUsage();
                    return -1;
                }
            }

            // Remaining arguments are enumerated with the txlf extension filter; an empty result
            // is a usage error.
            List<String> fileNames = DirectoryUtils.enumerateFiles(arguments.getAllFiles(),
                    new String[] { "txlf" }); //$NON-NLS-1$

            int fileCount = fileNames.size();
            if (fileCount == 0)
            {
                System.err.println(Messages.getString("MergeMIF.1")); //$NON-NLS-1$
                arguments.printUsage();
                return -1;
            }

            System.err.println(String.format(Messages.getString("MergeMIF.2"), //$NON-NLS-1$
                    Integer.valueOf(fileCount)));

            // Every setter runs before merge because merge reads these fields while it processes
            // files.
            MergeMIF merger = new MergeMIF();
            merger.setListener(new CommandLineListener());
            merger.setDebug(debug);
            merger.setOverwriteOriginalFile(overwriteOriginalFile);
            merger.setFontMappingFilePath(fontMappingFilePath);
            merger.merge(fileNames);
            return 0;
        } catch (UserAbortException e)
        {
            System.err.println(Messages.getString("MergeMIF.3")); //$NON-NLS-1$
            return 2;
        } catch (Throwable t)
        {
            t.printStackTrace();
            return 1;
        }
    }

    /**
     * May be null, in which case speak reports nothing.
     */
    private ProcessStatusListener _listener;

    private boolean _overwriteOriginalFile;

    private boolean _debug;

    private String _fontMappingFilePath;

    public ProcessStatusListener getListener()
    {
        return _listener;
    }

    public boolean isDebug()
    {
        return _debug;
    }

    public boolean isOverwriteOriginalFile()
    {
        return _overwriteOriginalFile;
    }

    public void merge(List<String> xliffFileNames)
    {
        // max counts every listed file, including skipped ones, so percentages track the position
        // in the list.
        int max = xliffFileNames.size();

        for (int i = 0; i < max; ++i)
        {
            String fileName = xliffFileNames.get(i);

            XliffDocument xliffDocument = null;

            try
            {
                try
                {
                    // Any load failure is reported and the file is skipped. xliffDocument stays
                    // null, so the finally block has nothing to dispose.
                    xliffDocument = new XliffDocument(new File(fileName));
                } catch (Throwable t)
                {
                    speak(i, max,
                            String.format(
                                    Messages.getString("MergeMIF.4"), //$NON-NLS-1$
                                    fileName, t.getMessage()));
                    continue;
                }

                if (!ArrayUtils.contains(s_validTypes, xliffDocument.getDatatype()))
                {
                    speak(i, max,
                            String.format(
                                    Messages.getString("MergeMIF.5"), //$NON-NLS-1$
                                    fileName));
                    continue;
                }

                // The source path is the TXLF path minus its last extension: "doc.mif.txlf" gives
                // "doc.mif".
                File sourceFile = new File(FilenameUtils.removeExtension(fileName));
                if (!sourceFile.exists())
                {
                    speak(i, max,
                            String.format(
                                    Messages.getString("MergeMIF.6"), //$NON-NLS-1$
                                    fileName));
                    continue;
                }

                File errorsFile = new File(sourceFile + ERRORS_FILE_EXTENSION);
                String newFileName = createNewFilename(fileName, xliffDocument.getTargetLocale());
                // logError appends, so the old errors file is deleted first to keep only failures
                // from this run.
                FileUtils.deleteQuietly(errorsFile);

                try
                {
                    if (FiltersVersionUtils.isLegacyFiltersVersion(xliffDocument.getFiltersVersion()))
                    {
                        mergeWithLegacyFilter(sourceFile, fileName, newFileName, xliffDocument);
                    } else
                    {
                        mergeWithNewFilter(sourceFile, fileName, newFileName, xliffDocument);
                    }

                    // A null message reports that file i merged without error.
                    speak(i, max, null);
                } catch (Throwable t)
                {
                    // The full stack trace is appended to the errors file, and the loop continues
                    // with the next file.
                    logError(t, errorsFile);

                    speak(i, max,
                            String.format(
                                    Messages.getString("MergeMIF.7"), //$NON-NLS-1$
                                    fileName, t.getMessage()));
                    if (isDebug())
                    {
                        t.printStackTrace();
                    }
                }
            } finally
            {
                // Runs for every loaded document, including after continue or a failed merge.
                if (xliffDocument != null)
                {
                    xliffDocument.dispose();
                }
            }
        }

        // Final report uses count 0 of max 100, so the percentage sent is 0.
        speak(0, 100, Messages.getString("MergeMIF.8")); //$NON-NLS-1$
    }

    public void setDebug(boolean flag)
    {
        _debug = flag;
    }

    public void setListener(ProcessStatusListener listener)
    {
        _listener = listener;
    }

    public void setOverwriteOriginalFile(boolean overwriteOriginalFile)
    {
        _overwriteOriginalFile = overwriteOriginalFile;
    }

    /**
     * Build the target filename
     * 
     * @param filename the xliff file name
     * @param targetLocale the target locale
     * @return the target filename
     */
    private String createNewFilename(String filename, Locale targetLocale)
    {
        // remove extension twice (the xliff files have a double extension)
        String result = FilenameUtils.removeExtension(filename);
        // "dir/doc.mif.txlf" gives result "dir/doc.mif", basename "dir/doc" and extension "mif",
        // so the output is "dir/doc-" plus the locale's string form plus ".mif", or
        // "dir/doc-xx.mif" when the locale is null.
        String basename = FilenameUtils.removeExtension(result);
        String extension = FilenameUtils.getExtension(result);

        if (targetLocale == null)
        {
            result = basename + "-xx." + extension; //$NON-NLS-1$
        } else
        {
            result = basename + "-" + targetLocale + "." + extension; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return result;
    }

    private String getFontMappingFilePath()
    {
        return _fontMappingFilePath;
    }

    private void logError(Throwable t, File errorsFile)
    {
        // Written in UTF-8 and appended. An IOException while writing is ignored, so merge still
        // reports the original failure to the listener.
        String message = ExceptionUtils.getFullStackTrace(t);

        try (FileOutputStream fos = new FileOutputStream(errorsFile, true);
                OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                PrintWriter writer = new PrintWriter(osw))
        {

            writer.println(message);
        } catch (IOException e1)
        {
            // ignore
        }
    }

    private void mergeWithLegacyFilter(File sourceFile, String filename, String newFileName,
            XliffDocument xliffDocument) throws FileNotFoundException, Exception
    {
        // Reads the source MIF from a stream and passes the font mapping path, which is null
        // unless -f was given.
        FramemakerAligner aligner = new FramemakerAligner(new FileInputStream(sourceFile),
                xliffDocument, null, getFontMappingFilePath());
        aligner.align();
        aligner.writeAlignedDocument(new File(newFileName));
        aligner.dispose();

        // With -a the merged file is moved onto the source; FileUtils.moveFile refuses an existing
        // destination, so the source is deleted first.
        if (isOverwriteOriginalFile())
        {
            // This equals the source MIF path, so the merged output replaces the source.
            String finalFilename = FilenameUtils.removeExtension(filename); // remove
                                                                            // xliff
                                                                            // extension
            FileUtils.deleteQuietly(new File(finalFilename));
            FileUtils.moveFile(new File(newFileName), new File(finalFilename));
        }
    }

    private void mergeWithNewFilter(File sourceFile, String filename, String newFileName,
            XliffDocument xliffDocument) throws IOException, MifParseException, UnsupportedLanguageException
    {
        // Parsing or alignment can throw MifParseException or UnsupportedLanguageException; merge
        // catches these, logs them and moves on to the next file.
        Document document = new Document(sourceFile);

        DocumentAligner aligner = new DocumentAligner(document, xliffDocument);
        aligner.align();

        aligner.writeAlignedDocument(new File(newFileName));
        // Same overwrite step as the legacy path, deleting the source before the move.
        if (isOverwriteOriginalFile())
        {
            String finalFilename = FilenameUtils.removeExtension(filename); // remove
                                                                            // xliff
                                                                            // extension
            FileUtils.deleteQuietly(new File(finalFilename));
            FileUtils.moveFile(new File(newFileName), new File(finalFilename));
        }
    }

    private void setFontMappingFilePath(String fontMappingFilePath)
    {
        _fontMappingFilePath = fontMappingFilePath;
    }

    private void speak(int count, int max, String message)
    {
        ProcessStatusListener listener = getListener();
        if (listener == null)
        {
            return;
        }

        // For example, count 3 of max 4 gives 75; a max of 0 gives 0 and avoids dividing by zero.
        int percentage = (max == 0) ? 0 : (int) ((count * 100.0) / max);
        try
        {
            listener.listen(count, percentage, message);
        } catch (IOException e)
        {
            // A listener IOException becomes a user abort that main2 maps to exit code 2. Thrown
            // from speak outside the inner try, it leaves merge at once; thrown from the success
            // report, it is first caught and logged like a merge failure.
            throw new UserAbortException();
        }
    }
}
