package org.brarimex.filters3.msoffice;

import com.aspose.diagram.Diagram;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.visio.DiagramDocumentWriter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

/**
 * Converts Visio diagrams to editable formats. Standalone interface.
 */

public class ConvertDiagram extends AbstractOfficeExtractor {

  /**
   * Extensions supported by this program.
   */
  public static final String EXTENSIONS[] = { "vsd", "vdx", "vsdx" };

  /**
   * Logger for this class.
   */
  private static final Log _logger = LogFactory.getLog(ConvertDiagram.class);

  //-------------------------------------------------------------------
  // Public static methods
  //-------------------------------------------------------------------

  public static void main(String[] argv)
  {
    System.exit(main2(argv));
  }

  /**
   * Returns 0 after convert and -1 for a bad locale or -p value. Help, an unrecognised option, no
   * input files or an exception return 1, and a user abort returns 2.
   */
  public static int main2(String[] argv)
  {
    Locale locale = Locale.US;
    boolean debug = false;
    int paraPerPage = 0;
    boolean ignoreSuccessfulConversion = false;

    try {
      Arguments getopt = new Arguments();
      getopt.setUsage(new String[] {
          "Usage: ConvertVisio [-l locale] file.(vdx|vsd|vsdx) [files...]",
          "",
          "Converts Visio documents to TXLF. Results are written to < file>.txlf.",
          "Supported extensions are .vdx, .vsd and .vsdx.",
          "",
          "Options:",
          "\t-l locale: specifies source file locale, eg 'fr_CA'. Default='" + locale + "'.",
          "\t-p num: paragraphs per page.",
          "\t-i: ignore input file if TXLF already exists.",
          "\t-d: debug flag.",
          "\t-h: show this help.",
          "",
          });
      getopt.parseArgumentTokens(argv, new char[] {'c', 'l', 'p'});
              
      int code;
      while ((code = getopt.getArguments()) != -1) {
        switch (code) {
        case 'd': /* Debug flag */
          debug = true;
          continue;
        case 'i': /* Ignore input if TXLF file already exists */
          ignoreSuccessfulConversion = true;
          continue;
        case 'l': /* Locale */
          String temp = getopt.getStringParameter();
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
            // A negative count is sent into the same catch as unparsable text, so "-p 0" passes
            // and "-p -1" returns -1.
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
          if (code != 'h')
            System.err.println("Unrecognized option -" + (char)code + ".\n");
          getopt.printUsage();
          return 1;
        }
      }

      List<String> fileNames = getopt.getAllFiles();
      // An empty list after the extension filter ends the run with code 1 before a converter
      // exists.
      fileNames = DirectoryUtils.enumerateFiles(fileNames, EXTENSIONS);
      if (fileNames.size() == 0) {
        System.err.println("No input files found.\n");
        getopt.printUsage();
        return 1;
      }
      
      // Print message to stderr here so it's after options processing
      System.err.println("Converting " + fileNames.size() + " file" +
    		                                   (fileNames.size() == 1 ? '.' : "s."));
      
      // No configuration is passed here; the overrides below make one meaningless for this
      // converter.
      ConvertDiagram converter = new ConvertDiagram();
      converter.setDebug(debug);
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
    
  private static AsposeFactory getAsposeFactory() {
    AsposeFactory result = new AsposeFactory();

    // Loads "aspose.license.old" from the class path and hands the possibly null stream to the
    // factory as the diagram licence.
    final InputStream licence = ConvertDiagram.class.getClassLoader().getResourceAsStream("aspose.license.old");
    result.setDiagramLicenseFile(licence);

    return result;
  }
  
  /**
   * Walks the names in order with index i and total max for progress. Each file runs inside its
   * own try, so an exception marks only that file as failed.
   */
  public void convert(List<String> fileNames, Locale locale) {

    final AsposeFactory asposeFactory = getAsposeFactory();
    
    int max = fileNames.size();
    for (int i = 0; i < max; i++)
    {
      String fileName = fileNames.get(i);
      speak(i, max, null, _logger);
      // Check for errors and whether file exists
      if (!new File(fileName).exists()) {
        speak(i, max, "File " + fileName + " does not exist, skipping.", _logger);
        continue;
      }
      
      // Skip files already converted without errors
      if (getIgnoreSuccessfullConversion() && new File(
          fileName + ".txlf").exists() && !(new File(fileName + ".errors")).exists()) {
        continue;
      }

      File errorFile = new File(fileName + ".errors");
      String errorFileName = errorFile.getAbsolutePath();
      // Clears any errors file from an earlier run so a later -i check sees only this run's
      // outcome.
      FileUtils.deleteQuietly(errorFile);

      InputStream in = null;
      try {
    	in = new FileInputStream(new File(fileName));
        Diagram diagram = asposeFactory.createDiagramInstance(in);
        
        // The writer receives the file name as given, not an absolute path.
        DiagramDocumentWriter writer = new DiagramDocumentWriter(diagram, locale, fileName);
        writer.write(getParaPerPage());
        writer.save(new File(fileName + ".txlf"));
        writer.getXliffDocument().dispose();
        writer = null;
        
        generateExtractionProgressMessage(i, max, _logger);
      }
      catch (Exception ne) {
        // The error goes to the errors file, the stack trace to stderr only in debug mode, and a
        // summary naming the errors file's path goes to speak.
        logError(ne, errorFile);
        if (getDebug())
          ne.printStackTrace();
        speak(i, max, "Conversion of " + fileName + " failed: " + ne.getMessage() + "\nCheck " + errorFileName +".", _logger);
      }
      finally {
    	  
    	  if (in != null) {
	        try {
	          in.close();
	        } catch (IOException ioe) {
	          // A failure to close the stream is appended to the same errors file.
	          logError(ioe, errorFile);
	        }
    	  }
      }
    }
    speakDone("Done");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Configuration getConfiguration() {
    // Always null for this converter.
    return null;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public void setConfiguration(Configuration configuration) {
  }

}
