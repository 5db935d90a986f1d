/*
 * Command-line front end that merges translated TXLF files back into Markdown. main2 parses the
 * options into local values and collects the .txlf inputs. It then passes the configuration, a
 * console progress listener, the verbose flag and the overwrite flag to a MarkdownMerger, and
 * calls mergeFiles with the chosen encoding. The return value of main2 is the process status: 0 on
 * success, -1 for a usage error, 2 when the user aborts, and 1 for any other failure. The instance
 * fields and their accessors are separate from main2, which keeps its settings in locals.
 */
package org.brarimex.filters3.markdown;

import java.io.File;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.brarimex.filters3.markdown.merge.MarkdownMerger;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

public class MergeMarkdown
{
    private Configuration             configuration;
    private ProcessStatusListener     listener;
    private boolean                   verbose;

    /**
     * Starts false; only setOverwriteOriginalFile changes it.
     */
    private boolean                   overwriteOriginalFile = false;

    public static void main(String[] args)
    {
        // Exits the JVM with the status from main2; calling main2 directly returns the same status
        // without ending the process.
        System.exit(main2(args));
    }

    public static int main2(String[] argv)
    {
        // An empty configuration is used when no -c option is given, and encoding stays null when
        // no -e option is given; the merger receives both as they are.
        Configuration configuration = new BaseConfiguration();
        String encoding = null;
        boolean verbose = false;
        boolean overwriteOriginalFile = false;
        try
        {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] { "Usage: MergeMarkdown file.txlf [files...]",
                            "",
                            "Merges TXLF files generated from Markdown files back to the original Markdown.",
                            "The results are written to file-<trglocale>.md unless -a is specified.",
                            "",
                            "Options:",
                            "\t-a: overwrites the original file with the translation.",
                            "\t-e encoding: IANA name of the desired target encoding",
                            "\t   (utf-8, utf-16le, utf16-be, windows-1252)",
                            "\t   See http://www.iana.org/assignments/character-sets for the full list.",
                            "\t-v: verbose mode.",
                            "\t-h: show this help.", "",

            });

            // Only c and e are listed here, and they are the only cases below that read a value
            // with getStringParameter; a, v and h are plain flags.
            getopt.parseArgumentTokens(argv, new char[] { 'c', 'e' });
            int c;
            while ((c = getopt.getArguments()) != -1)
            {
                switch (c)
                {
                    case 'a':
                        overwriteOriginalFile = true;
                        break;

                    case 'c':
                    {
                        String temp = getopt.getStringParameter();
                        // A config file that does not exist is a usage error: the code prints a
                        // message and the usage text and returns -1 without trying to load the
                        // file.
                        if (!new File(temp).exists())
                        {
                            System.err.println("Config file `" + temp + "' does not exist." + "\n");
                            getopt.printUsage();
                            return -1;
                        }
                        configuration = new PropertiesConfiguration(temp);
                        break;
                    }

                    case 'e':
                    {
                        String temp = getopt.getStringParameter();
                        // A name the codeset mapper does not know is rejected, except the spelling
                        // utf8, which is rewritten to UTF-8. For example, -e utf8 yields UTF-8,
                        // while -e foo returns -1. A recognised name is kept exactly as typed.
                        if (CodesetMapper.getJavaEncoding(temp) == null)
                        {
                            if (temp.equalsIgnoreCase("utf8"))
                            {
                                temp = "UTF-8";
                            }
                            else
                            {
                                System.err.println("-e " + temp + " is not a valid IANA encoding." + "\n");
                                getopt.printUsage();
                                return -1;
                            }
                        }
                        encoding = temp;
                        break;
                    }

                    case 'v':
                        verbose = true;
                        break;

                    // -h and any unknown option share this path, and both end with the usage text
                    // and -1; only an unknown option also gets the extra message.
                    case 'h':
                    default:
                        if (c != 'h')
                        {
                            System.err.println("Unrecognized option -" + (char) c + "." + "\n");
                        }
                        getopt.printUsage();
                        return -1;
                }
            }

            List<String> fileNames = getopt.getAllFiles();
            // The non-option arguments go through DirectoryUtils.enumerateFiles, restricted to the
            // txlf extension, and its result replaces the list; an empty result is a usage error.
            fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] { "txlf" });

            if (fileNames.size() == 0)
            {
                System.err.println("No input files found." + "\n");
                getopt.printUsage();
                return -1;
            }

            // Pluralizes the count: 1 gives "Merging 1 file." and 3 gives "Merging 3 files."
            System.err.println("Merging " + fileNames.size() + " file" + (fileNames.size() == 1 ? "" : "s") + ".");

            MarkdownMerger merger = new MarkdownMerger();
            merger.setConfiguration(configuration);
            merger.setListener(new CommandLineListener());
            merger.setVerbose(verbose);
            merger.setOverwriteOriginalFile(overwriteOriginalFile);
            merger.mergeFiles(fileNames, encoding);
            return 0;
        }
        catch (UserAbortException ex)
        {
            // A user abort is reported as status 2 instead of a stack trace. This catch must stay
            // before the Throwable catch, because Java rejects a subclass catch placed after its
            // superclass.
            System.err.println("Aborted by user.");
            return 2;
        }
        catch (Throwable ex)
        {
            // Everything else, errors included, prints the stack trace and maps to status 1.
            ex.printStackTrace();
            return 1;
        }
    }

    public void setListener(ProcessStatusListener listener)
    {
        this.listener = listener;
    }

    public void setConfiguration(Configuration configuration)
    {
        this.configuration = configuration;
    }

    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }

    public void setOverwriteOriginalFile(boolean overwriteOriginalFile)
    {
        this.overwriteOriginalFile = overwriteOriginalFile;
    }

    public ProcessStatusListener getListener()
    {
        return listener;
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    public boolean isVerbose()
    {
        return verbose;
    }

    public boolean isOverwriteOriginalFile()
    {
        return overwriteOriginalFile;
    }
}
