/*
 * Converts spreadsheet files to XLIFF (.txlf), as a command-line tool or through convert() called
 * directly. main2 parses the options into a Configuration, a locale, a paragraphs-per-page count
 * and two flags, and hands them to a new ConvertXLS through setters before calling convert.
 * convert loads the Aspose licence and the Excel extraction config once, then handles each file on
 * its own. For each file it opens an Aspose Workbook, builds an XLIFF document with
 * ExcelDocumentWriter and saves it beside the input. A failure on one file is written to that
 * file's ".errors" file and does not stop the others.
 */
package org.brarimex.filters3.msoffice;

import com.aspose.cells.Workbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.excel.ExcelDocumentWriter;
import org.brarimex.filters3.msoffice.excel.config.ExcelConfigurationProvider;
import org.brarimex.filters3.msoffice.excel.config.ExcelDocumentConfig;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

/*
 * A command-line tool for converting Excel documents to XLIFF.
 */
public class ConvertXLS extends AbstractOfficeExtractor
{

  /**
   * Passed to DirectoryUtils.enumerateFiles, which picks the input files from the command-line
   * arguments by these extensions.
   */
  public static final String[] EXTENSIONS = {
      "xls", "xlsx", "xlsm", "ods", "xlt", "xltx", "xlsb"
  };

  /**
   * Inserted before ".txlf" when the Excel config asks for a multilingual target, so "a.xlsx" is
   * saved as "a.xlsx.multilingual.txlf" instead of "a.xlsx.txlf".
   */
  public static final String MULTILINGUAL_NAMING_PART = ".multilingual";

  private static final Log _logger = LogFactory.getLog(ConvertXLS.class);

  /**
   * Command-line entry point.
   * 
   * @param argv
   */
  public static void main(String[] argv)
  {
    System.exit(main2(argv));
  }

  /**
   * Returns the exit status instead of exiting, so callers can run the tool without System.exit
   * stopping the JVM: 0 on success, -1 for a bad option value, 1 for -h, an unknown option, no
   * input files or an unexpected exception, and 2 on user abort.
   */
  public static int main2(String[] argv)
  {
    // Stays an empty configuration unless -c names a properties file.
    Configuration configuration = new BaseConfiguration();

    String excelConfigFile = null;
    Locale locale = Locale.US;
    boolean debug = false;
    int paraPerPage = 0;
    boolean ignoreSuccessfulConversion = false;

    try
    {

      // A little argument parsing...
      final Arguments getopt = new Arguments();
      getopt.setUsage(new String[]
      {
              "Usage: ConvertXLS [-c config] [-s excelConfig] [-l locale] file.xl[s|t|tx|sm|sx|sb] [files...]",
              "", "Converts Excel documents to XLIFF. Results are written to <"
                      + " file>.txlf.",
              "Supported extensions are .xls, .xlsx , .xlsb , .xlt, .xltx and .xlsm for Microsoft Office,",
              "and .ods for OpenOffice (experimental).", "", "Options:",
              "\t-c config: configuration file",
              "\t-s excelConfig: excel extraction configuration file",
              "\t-l locale: specifies source file locale, eg 'fr_CA'. Default='"
                      + locale + "'.", "\t-p num: paragraphs per page.",
              "\t-i: ignore input file if TXLF already exists",
              "\t-d: debug flag.", "\t-h: show this help.", "" });

      // The letters listed here are the options whose cases read a value with getStringParameter;
      // -d, -i and -h take none.
      getopt.parseArgumentTokens(argv, new char[]
      { 'c', 'l', 'p', 's' });
      int c;

      while ((c = getopt.getArguments()) != -1)
      {
        switch (c)
        {

          case 'c':
            // Configuration file.
            String temp = getopt.getStringParameter();
            // A missing config file prints usage and returns -1 before PropertiesConfiguration is
            // built.
            if (!new File(temp).exists())
            {
              System.err.println("Config file `" + temp + "' does not exist.\n");
              getopt.printUsage();
              return -1;
            }

            configuration = new PropertiesConfiguration(temp);
            break;

          case 's':
            // Excel extraction configuration file.
            String csv = getopt.getStringParameter();
            if (!new File(csv).exists())
            {
              System.err
                      .println("Excel config file `" + csv + "' does not exist.\n");
              getopt.printUsage();
              return -1;
            }
            excelConfigFile = csv;
            break;

          case 'd':
            // Debug mode.
            debug = true;
            break;

          case 'i':
            // ignore already-converted file
            ignoreSuccessfulConversion = true;
            break;

          case 'l':
            // source locale.
            String loc = getopt.getStringParameter();
            // The locale text must pass checkLocale; when -l is absent, Locale.US is kept.
            if (Locale.checkLocale(loc))
            {
              locale = Locale.makeLocale(loc);
            } else
            {
              System.err.println("Invalid locale -l " + loc + ", specify as XX-YY.\n");
              getopt.printUsage();
              return -1;
            }
            break;

          case 'p':
            // paragraphs per page
            String para = getopt.getStringParameter();
            try
            {
              paraPerPage = Integer.parseInt(para);
              // A negative number is turned into a NumberFormatException so that one handler
              // reports both bad cases; "-p -3" parses to -3, is rethrown and returns -1. Zero is
              // accepted and is also the default.
              if (paraPerPage < 0)
              {
                throw new NumberFormatException();
              }
            } catch (final NumberFormatException e)
            {
              System.err.println("Invalid number -p " + para
                      + ", specify a positive int.\n");
              getopt.printUsage();
              return -1;
            }
            break;

          case 'h':
          default:
            // -h shares this branch with unknown letters; only an unknown letter prints an error,
            // and both print usage and return 1.
            if (c != 'h')
            {
              System.err.println("Unrecognized option -" + (char) c + ".\n");
            }
            getopt.printUsage();
            return 1;
        } // ends switch
      }

      List<String> fileNames = getopt.getAllFiles();
      fileNames = DirectoryUtils.enumerateFiles(fileNames, EXTENSIONS);

      // An empty list means no argument matched EXTENSIONS; this returns 1.
      if (fileNames.size() == 0)
      {
        System.err.println("No input files found.\n");
        getopt.printUsage();
        return 1;
      }

      // Example: one file prints "Converting 1 file.", three print "Converting 3 files.".
      System.err.println("Converting " + fileNames.size() + " file"
              + (fileNames.size() == 1 ? '.' : "s."));

      // All settings go in through setters before convert, which reads them back through getters.
      ConvertXLS converter = new ConvertXLS();
      converter.setDebug(debug);
      converter.setConfiguration(configuration);
      converter.setListener(new CommandLineListener());
      converter.setIgnoreSuccessfullConversion(ignoreSuccessfulConversion);
      converter.setParaPerPage(paraPerPage);

      converter.convert(fileNames, locale, excelConfigFile);
      return 0;
    } catch (final UserAbortException e)
    {
      System.err.println("Aborted.");
      return 2;
    } catch (Exception e)
    {
      e.printStackTrace();
      return 1;
    }

  }

  /**
   * Create AsposeFactory instance configured with license.
   * 
   * @return
   */
  private static AsposeFactory getAsposeFactory()
  {
    AsposeFactory result = new AsposeFactory();

    InputStream licence = ConvertXLS.class.getClassLoader().getResourceAsStream(
            "aspose.license");
    result.setCellsLicenseFile(licence);
    return result;
  }

  public void convert(List<String> fileNames, Locale locale, String excelConfigFile)
          throws UserAbortException
  {

    // The licensed factory and the Excel config are created once and shared by every file in the
    // loop.
    AsposeFactory factory = getAsposeFactory();

    ExcelDocumentConfig excelConfig = ExcelConfigurationProvider.loadExcelConfig(
            excelConfigFile, null);

    int max = fileNames.size();
    for (int i = 0; i < max; i++)
    {
      String fileName = fileNames.get(i);
      speak(i, max, null, _logger);

      // Make sure the file exists.
      if (!new File(fileName).exists())
      {
        speak(i, max, "File " + fileName + " does not exist, skipping.", _logger);
        continue;
      }

      File errorsFile = new File(fileName + ".errors");

      // With -i, a file is skipped only when its ".txlf" exists and no ".errors" file is left, so
      // a file that failed last time is converted again. This test must come before the errors
      // file is deleted below, or it would always see no errors file.
      if (getIgnoreSuccessfullConversion()
              && new File(fileName + ".txlf").exists()
              && !errorsFile.exists())
        continue;

      String errorsFilePath = errorsFile.getAbsolutePath();

      // Make sure the errors file doesn't exist from a previous extraction
      FileUtils.deleteQuietly(errorsFile);

      InputStream fileInputStream = null;
      Workbook workbook = null;

      try
      {
        fileInputStream = new FileInputStream(fileName);
        workbook = factory.createWorkbookInstance(fileInputStream);

        ExcelDocumentWriter writer = new ExcelDocumentWriter(workbook, excelConfig,
                locale, fileName);
        writer.addExcelConfiguration(getConfiguration());
        // write builds the XLIFF content with the paragraphs-per-page count (0 unless -p was
        // given); it must run before save.
        writer.write(getParaPerPage());

        if (excelConfig.isGenerateMultilingualTarget())
        {
          writer.save(new File(fileName + MULTILINGUAL_NAMING_PART + ".txlf"));

        } else
        {
          writer.save(new File(fileName + ".txlf"));
        }

        // The XLIFF document is disposed once it is saved; the workbook is disposed in the finally
        // block.
        writer.getXliffDocument().dispose();
        generateExtractionProgressMessage(i, max, _logger);
      }

      catch (Exception e)
      {
        // The failure goes into this file's errors file, and the loop goes on with the next file.
        logError(e, errorsFile);
        if (getDebug())
        {
          e.printStackTrace();
        }
        speak(i, max, "Conversion of " + fileName + " failed: " + e.getMessage()
                + "\nCheck " + errorsFilePath + ".", _logger);
      }

      finally
      {

        // The stream is closed and the workbook disposed whether or not the conversion failed; a
        // close failure is also recorded in the errors file.
        if (fileInputStream != null)
        {
          try
          {
            fileInputStream.close();
          } catch (final IOException e)
          {
            logError(e, errorsFile);
          }
        }

        if (workbook != null)
        {
          workbook.dispose();
        }
      }
    }

    // Reported once, after every file has been tried.
    speakDone("Done");
  }
}
