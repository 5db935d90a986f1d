/*
 * Converts TTX files from the command line. main2 reads the -c, -l, -p and -x options and expands
 * the remaining arguments into files with the chosen extension. It then builds a ConvertTTX with a
 * configuration and a console listener and calls convert. convert sets up one TtxFilter with that
 * configuration, the source locale and the paragraphs-per-page count, and runs each file through
 * it in turn. Every step's outcome is turned into an exit status that main passes to System.exit.
 */
package org.brarimex.filters3.ttx;

import java.io.File;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.ttx.filter.TtxFilter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * Converts pre-segmented TTX files to txlf.
 */
public class ConvertTTX
{
   /**
    * Set by main2 to a CommandLineListener before convert runs; only the getter and setter touch
    * it.
    */
   private ProcessStatusListener listener;
   /**
    * Handed to the TtxFilter in convert; main2 supplies either an empty BaseConfiguration or the
    * properties file named with -c.
    */
   private Configuration         configuration;

   /**
    * Converts pre-segmented TTX files to txlf.
    */
   public static void main(String[] argv) throws Exception
   {
      System.exit(main2(argv));
   }

   /**
    * Returns the exit status instead of exiting: 0 on success, 2 when a UserAbortException reaches
    * it, 1 for help, no input files or any other failure, and -1 for a bad option value.
    */
   public static int main2(String[] argv) throws Exception
   {
      // Defaults used when no option overrides them: empty configuration, extension ttx, US locale
      // and 0 paragraphs per page.
      Configuration config = new BaseConfiguration();
      String extension = "ttx";
      Locale locale = org.brarimex.foundation.locale.Locale.US;
      int paraPerPage = 0;

      Arguments getopt = new Arguments();
      getopt.setUsage(new String[] { 
          "Usage: ConvertTTX [-l locale] file.ttx [files...]", "",
              "Converts pre-segmented Trados TTX documents to TXLF.",
              "Results are written to < file>.txlf.", "",
              "TTX files can be pre-segmented with Translator's Workbench's Tools|Translate dialog.", "", "Options:",
              "\t-c config: configuration file.", "\t-l locale: specifies source file locale, eg 'fr_CA'.",
              "\t-p num: paragraphs per page.", "\t-h: show this help.", "" });

      getopt.parseArgumentTokens(argv, new char[] { 'c', 'l', 'p', 'x' });
      int option;
      while((option = getopt.getArguments()) != -1)
      {
         switch(option)
         {
         case 'c':
            String temp = getopt.getStringParameter();
            // The path is checked before loading, so a missing file ends with the usage text and
            // -1.
            if(!new File(temp).exists())
            {
               System.err.println("Config file `" + temp + "' does not exist.\n");
               getopt.printUsage();
               return -1;
            }
            config = new PropertiesConfiguration(temp);
            break;

         case 'l':
            String temp2 = getopt.getStringParameter();
            // The value must pass Locale.checkLocale; otherwise no locale is built and the run
            // ends with -1.
            if(Locale.checkLocale(temp2))
            {
               locale = Locale.makeLocale(temp2);
            }
            else
            {
               System.err.println("Invalid locale -l " + temp2 + ", specify as XX-YY.\n");
               getopt.printUsage();
               return -1;
            }
            break;

         case 'p':
            String temp3 = getopt.getStringParameter();
            try
            {
               paraPerPage = Integer.parseInt(temp3);

               // Negative values are sent into the same catch as unparsable text, so "-p -3" and
               // "-p abc" both print the usage and return -1, while 0 passes.
               if(paraPerPage < 0)
                  throw new NumberFormatException();
            }
            catch(NumberFormatException ex)
            {
               System.err.println("Invalid number -p " + temp3 + ", specify a positive int.\n");
               getopt.printUsage();
               return -1;
            }
            break;

         case 'x':
            extension = getopt.getStringParameter();
            // Empty or whitespace-only extensions are rejected with -1.
            if (StringUtils.isBlank(extension))
            {
               System.err.println("Invalid extension -x `" + extension + "'.\n");
               getopt.printUsage();
               return -1;
            }
            break;

         case 'h':
         default:
            // Help and unknown options both print the usage and return 1; only an unknown option
            // adds an error line first.
            if(option != 'h')
               System.err.println("Unrecognized option -" +(char)option + ".\n");

            getopt.printUsage();
            return 1;
         }
      }

      List<String> fileNames = getopt.getAllFiles();
      // Leftover arguments are expanded by DirectoryUtils.enumerateFiles against the chosen
      // extension; if nothing remains, the run stops with 1 before any converter is created.
      fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] {extension});

      if(fileNames.size() == 0)
      {
         System.err.println("No input files found.\n");
         getopt.printUsage();
         return 1;
      }

      // Pluralises by count: 1 gives "Converting 1 file.", 3 gives "Converting 3 files.".
      System.err.println("Converting " + fileNames.size() + " file" + (fileNames.size() == 1 ? "" : "s") + ".");

      ConvertTTX converter = new ConvertTTX();
      converter.setConfiguration(config);
      converter.setListener(new CommandLineListener());

      // A UserAbortException maps to 2; any other Throwable, including a failure on a single file,
      // prints its stack trace and maps to 1.
      try
      {
         converter.convert(fileNames, locale, paraPerPage);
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
    * Builds one TtxFilter configured from this object and reuses it for every file, in list order.
    */
   public void convert(List<String> fileNames, Locale locale, int paraPerPage)
   {
      TtxFilter filter = new TtxFilter();
      filter.setConfiguration(getConfiguration());
      filter.setSourceLocale(locale);
      filter.setParagraphsPerPage(paraPerPage);

      for (String sourceFile : fileNames)
      {
         // The second argument is passed as null, and the returned document is disposed at once
         // without further use. There is no per-file catch, so an exception on one file ends the
         // loop and leaves the later files unconverted.
         XliffDocument doc = filter.filter(sourceFile, null);
         doc.dispose();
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
}
