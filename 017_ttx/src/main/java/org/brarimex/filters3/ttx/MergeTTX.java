/*
 * Merges translated TXLF files back into TTX, either from the command line or through merge. main2
 * parses -c and -a, gathers the .txlf files and hands them to merge. merge loads each file as an
 * XliffDocument and skips any whose datatype is not ttx or x-ttx. For the rest, a single shared
 * TtxMerger writes the result to a name built from the target locale. When overwriteOriginalFile
 * is set, that result then replaces the file named by the input without its .txlf extension.
 * Progress and per-file errors go to the listener through speak; a failure on one file lets the
 * loop continue, while a UserAbortException ends it.
 */
package org.brarimex.filters3.ttx;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.filters3.ttx.merger.TtxMerger;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * Merges back TXLF files to multiple TTX files.
 */
public class MergeTTX
{
   /**
    * Datatype values merge accepts; a document with any other datatype is reported and skipped.
    */
   public static final String[] s_validTypes = { "ttx", "x-ttx" };

   private ProcessStatusListener listener;
   private Configuration         configuration;
   /**
    * Package-visible flag read through isOverwriteOriginalFile; main2 sets it from -a.
    */
   boolean               overwriteOriginalFile = false;

   /**
    * Merges back TXLF files to multiple TTX files.
    */
   public static void main(String[] argv)
   {
      System.exit(main2(argv));
   }

   /**
    * Returns 0 on success, 2 on UserAbortException, 1 for any other Throwable, and -1 for a
    * missing config file, help, an unknown option or no input files.
    */
   public static int main2(String[] argv)
   {
      Configuration config = new BaseConfiguration();
      boolean overwriteOriginalFile = false;

      try
      {
         Arguments getopt = new Arguments();
         getopt.setUsage(new String[] {
             "Usage: MergeTTX file.ttx.txlf [files...]", "",
                 "Merges TXLF files created from Trados TTX documents back to TTX.", "", "The results are written " +
                 "to file-<trglocale>.ext unless -a is specified.", "", "Options:", "\t-c config: configuration file.", "\t-a: " +
                 "overwrites the original file with the translation.", "\t-h: show this help.", "" });

         getopt.parseArgumentTokens(argv, new char[] { 'c' });
         int option;
         while((option = getopt.getArguments()) != -1)
         {
            switch(option)
            {
            case 'c':
               String temp = getopt.getStringParameter();
               if(!new File(temp).exists())
               {
                  System.err.println("Config file `" + temp + "' does not exist.\n");
                  getopt.printUsage();
                  return -1;
               }
               config = new PropertiesConfiguration(temp);
               break;

            // -a only sets a local flag, which is copied into the MergeTTX instance after parsing.
            case 'a':
               overwriteOriginalFile = true;
               break;

            case 'h':
            default:
               if(option != 'h')
                  System.err.println("Unrecognized option -" +(char)option + ".\n");

               getopt.printUsage();
               return -1;
            }
         }

         List<String> fileNames = getopt.getAllFiles();
         // Input paths are expanded by enumerateFiles with the .txlf extension; an empty result
         // ends with -1.
         fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] {".txlf" });

         if(fileNames.size() == 0)
         {
            System.err.println("No input files found.\n");
            getopt.printUsage();
            return -1;
         }

         System.err.println("Merging " + fileNames.size() + " file" + (fileNames.size() == 1 ? "" : "s") + ".");

         MergeTTX merger = new MergeTTX();
         merger.setConfiguration(config);
         merger.setListener(new CommandLineListener());
         merger.setOverwriteOriginalFile(overwriteOriginalFile);
         merger.merge(fileNames);

         return 0;
      }
      catch(UserAbortException ex)
      {
         System.err.println("Aborted.");
         return 2;
      }
      catch(Throwable ex)
      {
         ex.printStackTrace();
         return 1;
      }
   }

   /**
    * Each file gets its own try block. A failure is reported through speak and the loop moves on,
    * while a UserAbortException is rethrown and ends the whole merge. The TtxMerger and its
    * configuration are shared by all files.
    */
   public void merge(List<String> filenames) throws IOException
   {
      TtxMerger merger = new TtxMerger();
      merger.setConfiguration(getConfiguration());

      int max = filenames.size();

      // For each file, attempt merging
      for(int i = 0; i < max; ++ i)
      {
         String filename = filenames.get(i);

         XliffDocument doc = null;

         try
         {
            // Loading happens inside the try, so an unreadable file is reported like any other
            // per-file failure.
            doc = new XliffDocument(new File(filename));

            // Only process files extracted by the TTX filter
            if(! ArrayUtils.contains(s_validTypes, doc.getDatatype()))
            {
               speak(i, max, filename + " was not extracted with TTX filter (datatype=" + doc.getDatatype() + "), " +
                   "ignoring.");

               // continue still runs the finally block, so skipped documents are disposed as well.
               continue;
            }

            // The output name comes from the document's target locale; for example, doc.ttx.txlf
            // becomes doc-<locale>.ttx.
            String newFilename = createNewFilename(filename, doc.getTargetLocale());

            merger.merge(doc, new File(newFilename));

            if (isOverwriteOriginalFile())
            {
                // remove xliff
                String finalFilename = FilenameUtils.removeExtension(filename);
                // moveFile refuses an existing destination, so drop the original first
                FileUtils.deleteQuietly(new File(finalFilename));
                // For example, for doc.ttx.txlf the merged doc-<locale>.ttx is moved to doc.ttx;
                // nothing here deletes the .txlf input.
                FileUtils.moveFile(new File(newFilename), new File(finalFilename));
            }

            // A null message reports progress only, with the current index i as the count.
            speak(i, max, null);
         }
         catch(UserAbortException ex)
         {
            // rethrow
            throw ex;
         }
         catch(Throwable ex)
         {
            // Exceptions without a message are reported with their full stack trace instead.
            String message = ex.getMessage() != null ? ex.getMessage() : ExceptionUtils.getStackTrace(ex);

            speak(i, max, "Merging of " + filename + " failed: " + message);
         }
         finally
         {
            if(doc != null)
               doc.dispose();
         }
      }

      // The final report passes count 0 of max 100, which gives 0 percent, with the message Done.
      speak(0, 100, "Done");
   }

   /**
    * Strips two extensions and inserts the locale. doc.ttx.txlf gives result doc.ttx, basename doc
    * and extension ttx, and returns doc-<locale>.ttx, or doc-xx.ttx when locale is null. A name
    * with only .txlf, such as doc.txlf, yields doc-<locale>. with an empty extension. Directory
    * parts stay, because only extensions are removed.
    */
   private String createNewFilename(String filename, Locale locale)
   {
      String result;

      // remove .txlf
      // split off the original extension
      // add -LG or -xx
      // add the original extension back
      result = FilenameUtils.removeExtension(filename);
      String basename = FilenameUtils.removeExtension(result);
      String extension = FilenameUtils.getExtension(result);

      if(locale == null)
         result = basename + "-xx." + extension;
      else
         result = basename + "-" + locale + "." + extension;

      return result;
   }

   /**
    * Does nothing without a listener. The cast binds to count * 100.0 before the integer division
    * by max, so count 1 of max 3 gives 100 / 3 = 33; max 0 gives 0.
    */
   private void speak(int count, int max, String message)
   {
      if(listener == null)
         return;

      int percentage = (max == 0) ? 0 : (int)(count * 100.0) / max;

      try
      {
         listener.listen(count, percentage, message);
      }
      catch(IOException ex)
      {
         // An IOException from the listener becomes a UserAbortException, which merge rethrows and
         // main2 maps to exit code 2.
         throw new UserAbortException();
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

    public boolean isOverwriteOriginalFile()
    {
        return overwriteOriginalFile;
    }

    public void setOverwriteOriginalFile(boolean overwriteOriginalFile)
    {
        this.overwriteOriginalFile = overwriteOriginalFile;
    }
}
