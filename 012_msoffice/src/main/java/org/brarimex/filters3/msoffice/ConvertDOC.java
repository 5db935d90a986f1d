package org.brarimex.filters3.msoffice;

import com.aspose.words.Document;
import com.aspose.words.Style;
import com.aspose.words.StyleCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.strategy.OfficeConfigurationHelper;
import org.brarimex.filters3.msoffice.word.WordDocumentWriter;
import org.brarimex.filters3.msoffice.word.bilingual.BilingualWordDocumentWriter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

/**
 * Converts Word documents to editable formats. Standalone interface.
 */

public class ConvertDOC extends AbstractOfficeExtractor {

  /**
   * Extensions supported by this program.
   */
  public static final String EXTENSIONS[] =
  	                { "doc", "docx", "docm", "dot", "dotm", "dotx", "rtf", "odt", "xml" };

  /**
   * Logger for this class.
   */
  private static final Log _logger = LogFactory.getLog(ConvertDOC.class);
  
  //-------------------------------------------------------------------
  // Public static methods
  //-------------------------------------------------------------------

  public static void main(String[] argv)
  {
    System.exit(main2(argv));
  }

  /**
   * Returns 0 once convert finishes and -1 for a missing config file, a bad locale or a bad -p
   * value. Help, an unknown option, no input files or an unexpected exception return 1, and
   * UserAbortException returns 2. Failures inside one file's conversion do not change the code,
   * because convert catches them.
   */
  public static int main2(String[] argv)
  {
    // Options -a and -b write into whichever configuration is current, and -c replaces it
    // wholesale. So "-a -c my.properties" loses the accept-revisions setting, while "-c
    // my.properties -a" keeps it.
    Configuration config = OfficeConfigurationHelper
        .createDefaultWordConfiguration();
    
    Locale locale = Locale.US;
    boolean debug = false;
    int paraPerPage = 0;
    boolean ignoreSuccessfulConversion = false;

    try {
      Arguments getopt = new Arguments();
      getopt.setUsage(new String[] {
          "Usage: ConvertDOC [-c config] [-l locale] file.(doc[x]|xml) [files...]",
          "",
          "Converts Word documents to TXLF. Results are written to < file>.txlf.",
          "Supported extensions are .doc, .docx, .docm, .dot, .dotm, .dotx, .rtf, or .xml",
          "(flat OPC XML format only) for Microsoft Office and .odt for OpenOffice (experimental).",
          "",
          "Options:",
          "\t-c config: configuration file",
          "\t-l locale: specifies source file locale, eg 'fr_CA'. Default='" + locale + "'.",
          "\t-p num: paragraphs per page.",
          "\t-i: ignore input file if TXLF already exists",
          "\t-a: automatically accept all revisions",
          "\t-b: ignore bilingual styles in bilingual (Trados) documents",
          "\t-d: debug flag.",
          "\t-h: show this help.",
          "",
          });
      getopt.parseArgumentTokens(argv, new char[] {'c', 'l', 'p'});
              
      int code;
      while ((code = getopt.getArguments()) != -1) {
        switch (code) {
        case 'a': /* Automatically accept revisions */
          config.setProperty("word.acceptTrackChanges", "true");
          continue;
        case 'b': /* Ignore bilingual styles */
          config.setProperty("word.ignoreBiLingualStyles", "true");
          continue;
        case 'c': /* Configuration */
          String temp = getopt.getStringParameter();
          if (!new File(temp).exists()) {
            System.err.println("Config file `" + temp + "' does not exist.\n");
            getopt.printUsage();
            return -1;
          }
          config = new PropertiesConfiguration(temp);
          continue;
        case 'd': /* Debug flag */
          debug = true;
          continue;
        case 'i': /* Ignore input if TXLF file already exists */
          ignoreSuccessfulConversion = true;
          continue;
        case 'l': /* Locale */
          temp = getopt.getStringParameter();
          if (!Locale.checkLocale(temp)) {
            System.err.println("Invalid locale -l " + temp + ", specify as XX-YY.\n");
            getopt.printUsage();
            return -1;
          } else {
            locale = Locale.makeLocale(temp);
            continue;
          }
        case 'p': /* Number of paragraphs per page */
          int num = 0;
          temp = getopt.getStringParameter();
          try {
            num = Integer.parseInt(temp);
            // A negative value is routed into the same catch as unparsable text. "-p 0" is
            // accepted, while "-p -3" and "-p abc" both print usage and return -1.
            if (num < 0) throw new NumberFormatException();
            paraPerPage = num;
          } catch (NumberFormatException ne) {
            System.err.println("Invalid number -p " + temp + ", specify a positive int.\n");
            getopt.printUsage();
            return -1;
          }
          continue;
        case 'h': /* Print help */
        default:
          // 'h' shares this branch but skips the error line; both paths print usage and return 1.
          if (code != 'h')
            System.err.println("Unrecognized option -" + (char)code + ".\n");
          getopt.printUsage();
          return 1;
        }
      }

      List<String> fileNames = getopt.getAllFiles();
      // An empty result after filtering ends the run with code 1 before any converter is built.
      fileNames = DirectoryUtils.enumerateFiles(fileNames, EXTENSIONS);
      if (fileNames.size() == 0) {
        System.err.println("No input files found.\n");
        getopt.printUsage();
        return 1;
      }
      
      // Print message to stderr here so it's after options processing
      System.err.println("Converting " + fileNames.size() + " file" +
    		                                   (fileNames.size() == 1 ? '.' : "s."));
      
      ConvertDOC converter = new ConvertDOC();
      converter.setDebug(debug);
      
      converter.setConfiguration(config);
      converter.setListener(new CommandLineListener());
      converter.setIgnoreSuccessfullConversion(ignoreSuccessfulConversion);
      converter.setParaPerPage(paraPerPage);
      converter.convert(fileNames, locale);
      return 0;
    }
    catch (UserAbortException ue) {
      System.err.println("Aborted.");
      return 2;
    }
    catch (Exception e) {
      e.printStackTrace();
      return 1;
    }
  }
    
  /**
   * Reads the "aspose.license" class-path resource and gives the stream to the factory.
   * getResourceAsStream yields null when the resource is absent.
   */
  private static AsposeFactory getAsposeFactory() {
    AsposeFactory result = new AsposeFactory();

    final InputStream licence = ConvertDOC.class.getClassLoader().getResourceAsStream("aspose.license");
    result.setWordLicenseFile(licence);

    return result;
  }

  /**
   * Handles the names in order, using index i and total max in progress messages. Each file runs
   * in its own try, so an exception marks only that file as failed and the loop moves on.
   */
  public void convert(List<String> fileNames, Locale locale) {

    final AsposeFactory asposeFactory = getAsposeFactory();

    int max = fileNames.size();
    for (int i = 0; i < max; i++)
    {
      String fileName = fileNames.get(i);
      // Check for errors and whether file exists
      if (!new File(fileName).exists()) {
        speak(i, max, "File " + fileName + " does not exist, skipping.", _logger);
        continue;
      }
      
      // Skip files already converted without errors
      if (getIgnoreSuccessfullConversion() && new File(fileName + ".txlf").exists() && !(new File(fileName + ".errors")).exists()) {
        continue;
      }
    
      File errorFile = new File(fileName + ".errors");
      String errorFileName = errorFile.getAbsolutePath();
      // Removes the errors file from an earlier run before converting, so the next -i check
      // reflects this run's outcome.
      FileUtils.deleteQuietly(errorFile);

      InputStream in = null;
      Document document = null;
      WordDocumentWriter writer = null;
      File file = new File(fileName);
      try {
        in = new FileInputStream(file);
        document = asposeFactory.createDocumentInstance(in);
        // The bilingual test must run before createWriter, because its answer selects the writer
        // class.
        boolean isBilingual = isBilingual(document);
        writer = createWriter(file, locale, document, isBilingual);
        writer.addWordConfiguration(getConfiguration());
        writer.write(getParaPerPage());
        writer.save(new File(fileName + ".txlf"));
        writer.getXliffDocument().dispose();
        writer = null;

        generateExtractionProgressMessage(i, max, _logger);
      }
      catch (Exception ne) {
        // Details go to the per-file errors file through logError, and the stack trace goes to
        // stderr only in debug mode. speak reports a summary naming the errors file's absolute
        // path.
        logError(ne, errorFile);
        if (getDebug())
          ne.printStackTrace();
        speak(i, max, "Conversion of " + fileName + " failed: " + ne.getMessage() + "\nCheck " + errorFileName +".", _logger);
      }
      finally {
    	  // A failure to close the stream is recorded in the same errors file.
    	  if (in != null) {  
	        try {
	          in.close();
	        } catch (IOException ioe) {
	          logError(ioe, errorFile);
	        }
    	  }
      }
    }
    speakDone("Done");
  }
  
  /**
   * Non-bilingual documents always get WordDocumentWriter. Bilingual ones get
   * BilingualWordDocumentWriter only when "word.ignoreBiLingualStyles" is false, because an absent
   * key defaults to true. A constructor failure is rethrown as RuntimeException, which convert's
   * per-file catch reports.
   */
  private WordDocumentWriter createWriter(File file, Locale locale, Document document, boolean isBilingual) {
    WordDocumentWriter writer = null;
    Configuration config = getConfiguration();
    if (isBilingual) {
      boolean ignoreBilingualStyles = config.getBoolean("word.ignoreBiLingualStyles", true);
      if (ignoreBilingualStyles)
        writer = new WordDocumentWriter(document, locale, file.getAbsolutePath());
      else
        try {
          writer = new BilingualWordDocumentWriter(document, locale, file.getAbsolutePath());
        } catch (Exception e) {
          throw new RuntimeException(Messages.getString("ConvertDOC.1"), e);
        }
    } else {
      writer = new WordDocumentWriter(document, locale, file.getAbsolutePath());
    }
    return writer;
  }

  /**
   * A document counts as bilingual exactly when its style collection returns a non-null style for
   * "tw4winMark". A lookup exception is wrapped in RuntimeException and ends that file's
   * conversion as a failure.
   */
  private boolean isBilingual(Document document) {
    boolean bilingual = false;
    StyleCollection styles = document.getStyles();
    Style style = null;
    try {
      style = styles.get("tw4winMark");
    } catch (Exception e) {
        throw new RuntimeException(Messages.getString("ConvertDOC.2"), e);
    }
    if (style!= null)
        bilingual = true;
    return bilingual;
  }
	
}
