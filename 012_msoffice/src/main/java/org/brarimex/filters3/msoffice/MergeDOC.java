/*
 * Merges translated TXLF files back into Word documents, as a command-line tool or through
 * mergeFiles called directly. main2 parses the options and configures a MergeDOC through setters.
 * mergeFiles then takes each TXLF file in turn: it parses it, checks its datatype and finds the
 * skeleton document whose name is the TXLF name without its last extension. It loads the skeleton
 * with Aspose Words, chooses a plain or a bilingual aligner, and writes the aligned document to a
 * new file. With -a it then moves that result over the skeleton. A failed file is recorded in its
 * errors file; a user abort stops the whole run.
 */
package org.brarimex.filters3.msoffice;

import com.aspose.words.Document;
import com.aspose.words.Style;
import com.aspose.words.StyleCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.common.OfficeConfigurationConverterImpl;
import org.brarimex.filters3.msoffice.word.WordDocumentAligner;
import org.brarimex.filters3.msoffice.word.bilingual.BilingualWordDocumentAligner;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/*
 * Merges TXLF files back into Word documents.
 */
public class MergeDOC extends AbstractOfficeMerger
{

  /**
   * Datatypes a TXLF file must declare to be merged here; a file with any other datatype is
   * skipped with a message.
   */
  public static final String[] s_validTypes =
  {
          "doc", "x-doc", "docx", "x-docx", "ms-word", "x-ms-word"
  };

  private static final Log _logger = LogFactory.getLog(MergeDOC.class);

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
   * Returns 0 on success, -1 for -h, an unknown option, a missing config file or no input files, 2
   * on user abort and 1 for any other exception.
   */
  public static int main2(String[] argv)
  {
    Configuration configuration = new BaseConfiguration();
    boolean overwriteOriginalFile = false;
    boolean debug = false;
    try
    {
      final Arguments getopt = new Arguments();
      getopt.setUsage(new String[]
      {
              "Usage: MergeDOC file.(doc[x]|xml).txlf [files...]",
              "",
              "Merges segments from TXLF files with the original docs.",
              "The results are written to file-<trglocale>.(doc[x]|xml) unless -a is specified.",
              "", "Options:", "\t-a: overwrites the original file with the translation.",
              "\t-d: debug mode (print exceptions)", "\t-h: show this help.", "" });

      // Only -c reads a value, here the path of a properties file.
      getopt.parseArgumentTokens(argv, new char[]
      { 'c' });
      int c;
      while ((c = getopt.getArguments()) != -1)
      {
        switch (c)
        {

          case 'a':
            // Overwrite the original file.
            overwriteOriginalFile = true;
            break;

          case 'c':
            // Configuration file.
            String temp = getopt.getStringParameter();
            if (!new File(temp).exists())
            {
              System.err.println("Config file `" + temp + "' does not exist.\n");
              getopt.printUsage();
              return -1;
            }

            configuration = new PropertiesConfiguration(temp);
            break;

          case 'd':
            // Debug mode.
            debug = true;
            break;

          case 'h':
          default:
            if (c != 'h')
            {
              System.err.println("Unrecognized option -" + (char) c + ".\n");
            }
            getopt.printUsage();
            return -1;
        } // ends switch
      }

      List<String> fileNames = getopt.getAllFiles();
      // Only ".txlf" files are merged; the skeleton name is derived from each of them.
      fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[]
      { "txlf" });

      if (fileNames.size() == 0)
      {
        System.err.println("No input files found.\n");
        getopt.printUsage();
        return -1;
      }

      System.err.println("Merging " + fileNames.size() + " file"
              + (fileNames.size() == 1 ? '.' : "s."));

      MergeDOC merger = new MergeDOC();
      merger.setDebug(debug);
      merger.setConfiguration(configuration);
      merger.setListener(new CommandLineListener());
      merger.setOverwriteOriginalFile(overwriteOriginalFile);

      merger.mergeFiles(fileNames);
      return 0;

    } catch (final UserAbortException e)
    {
      System.err.println("Aborted by user.");
      return 2;
    } catch (final Exception e)
    {
      e.printStackTrace();
      return 1;
    }
  }

  /**
   * Each file moves through parse, datatype check, skeleton check and merge; the first three
   * failures only skip the file, with a progress message.
   */
  public void mergeFiles(List<String> filenames)
  {
    XliffDocument xliffDocument;
    final int max = filenames.size();

    for (int i = 0; i < max; i++)
    {
      String fileName = filenames.get(i);
      xliffDocument = null;

      try
      {
        xliffDocument = new XliffDocument(new File(fileName));
      } catch (Exception e)
      {
        speak(i, max, "Invalid TXLF file " + fileName + " ignoring ("
                + e.getMessage() + ")", _logger);
        continue;
      }

      // See if this file is worth merging.
      // We need a valid datatype.
      if (!ArrayUtils.contains(s_validTypes, xliffDocument.getDatatype()))
      {
        speak(i, max, "File " + fileName + " not extracted from DOC(x), RTF or flat OPC XML, ignoring",
                _logger);
        continue;
      }

      // we have a skeleton file
      String skeletonFileName = FilenameUtils.removeExtension(fileName);
      File skeletonFile = new File(skeletonFileName);
      if (!skeletonFile.exists())
      {
        speak(i, max, "Skeleton file for " + fileName + " not found, ignoring", _logger);
        continue;
      }

      // The errors file is named after the skeleton and is deleted before the merge, so it only
      // ever holds this attempt's failure.
      File errorsFile = new File(skeletonFileName + getErrorsFileExtension());

      String newFileName = createNewFilename(fileName, xliffDocument.getTargetLocale());

      FileUtils.deleteQuietly(errorsFile);
      InputStream fileInputStream = null;

      try
      {
        fileInputStream = new FileInputStream(skeletonFile);
        // A new licensed factory is built for each file.
        Document document = getAsposeFactory().createDocumentInstance(
                fileInputStream);

        // Bilingual detection has to run on the loaded skeleton before the aligner is chosen.
        boolean isBilingual = isBilingual(document);
        
        // get config from file
        Configuration docConfig = xliffDocument
                .getConfiguration(new OfficeConfigurationConverterImpl());

        final WordDocumentAligner aligner = createAligner(xliffDocument,
                docConfig, document, isBilingual);
        aligner.align();
        aligner.writeAlignedDocument(new File(newFileName));

        // moveFile from commons-io fails when the destination already exists, so the skeleton is
        // deleted first; the TXLF name without its extension is the skeleton path.
        if (isOverwriteOriginalFile())
        {
          String finalFilename = FilenameUtils.removeExtension(fileName);

          FileUtils.deleteQuietly(new File(finalFilename));
          FileUtils.moveFile(new File(newFileName), new File(finalFilename));
        }

        generateMergeProgressMessage(i, max, _logger);
      } catch (UserAbortException e2)
      {
        // An abort is rethrown, so the remaining files are not processed and main2 returns 2.
        throw e2;
      } catch (Exception e2)
      {
        // Any other failure is written to the errors file, and the loop goes on with the next
        // file.
        logError(e2, errorsFile);

        speak(i, max, "Merging of " + fileName + " failed: " + e2.getMessage(),
                _logger);
        if (getDebug())
        {
          e2.printStackTrace();
        }
      } finally
      {
        // The skeleton stream is closed and the XLIFF document disposed on both success and
        // failure; a close error is only logged at debug level.
        if (fileInputStream != null)
        {
          try
          {
            fileInputStream.close();
          } catch (IOException e)
          {
            if (_logger.isDebugEnabled())
            {
              _logger.debug(Messages.getString("Merge.0"), e); //$NON-NLS-1$
            }
          }
        }
        if (xliffDocument != null)
          xliffDocument.dispose();
      }
    }
    // Reported once after the loop, with fixed progress values of 0 and 100.
    speak(0, 100, "Done", _logger);
  }

  /**
   * Creates aligner for given document parameters.
   * 
   * @param document
   * @param configuration
   * @param wordDocument
   * @param isBilingual
   * @return
   */
  private WordDocumentAligner createAligner(XliffDocument document,
          Configuration configuration,
          Document wordDocument, boolean isBilingual)
  {

    // A plain document always gets the segment-based WordDocumentAligner. A bilingual one gets
    // BilingualWordDocumentAligner only when "word.ignoreBiLingualStyles" is set to false.
    WordDocumentAligner aligner;

    // choose what aligner to use
    if (!isBilingual)
    {
      // non-bilingual
      aligner = new WordDocumentAligner(wordDocument, document);
    } else
    {
      // bilingual - what should we merge?
      boolean ignoreBilingualStyles = configuration.getBoolean(
              "word.ignoreBiLingualStyles", true);

      // The key defaults to true, so a TXLF without it merges a bilingual document from segments
      // as well.
      if (ignoreBilingualStyles)
      {
        // merge from segments
        aligner = new WordDocumentAligner(wordDocument, document);
      } else
      {
        // merge from styles
        try
        {
          // A failure to construct the aligner is wrapped in a RuntimeException, which mergeFiles
          // catches and records in the errors file.
          aligner = new BilingualWordDocumentAligner(wordDocument, document);
        } catch (Exception e)
        {
          throw new RuntimeException(Messages.getString("MergeDOC.1"), e); //$NON-NLS-1$
        }
      }
    }
    return aligner;
  }

  /**
   * Create AsposeFactory.
   * 
   * @return
   */
  private AsposeFactory getAsposeFactory()
  {
    // The licence is read from the classpath resource "aspose.license" on every call;
    // getResourceAsStream yields null when the resource is absent.
    AsposeFactory result = new AsposeFactory();

    InputStream licence = MergeDOC.class.getClassLoader().getResourceAsStream(
            "aspose.license");
    result.setWordLicenseFile(licence);
    return result;
  }
  
  /**
   * A document counts as bilingual exactly when its style collection holds a style named
   * "tw4winMark".
   */
  private boolean isBilingual(Document doc) {
    boolean bilingual = false;
    StyleCollection styleCollection = doc.getStyles();
    Style markStyle = null;
    
    try {
    	// An exception from the style lookup is wrapped in a RuntimeException, so it fails the
    	// merge of the current file.
    	markStyle = styleCollection.get("tw4winMark"); //$NON-NLS-1$
    }catch (java.lang.Exception e) {
    	throw new RuntimeException(Messages.getString("ConvertDOC.2"), e); //$NON-NLS-1$
    }
    
    // concerning TranslationManager bilingual file
    if (markStyle != null) {
    	bilingual = true;
    }

    return bilingual;
  }
}
