/*
 * Merges translated TXLF files back into Visio diagrams, as a command-line tool or through
 * mergeFiles called directly. main2 reads -a and -d and configures a MergeDiagram through setters.
 * mergeFiles then takes each TXLF file in turn: it parses it, checks that its datatype is a Visio
 * one and finds the skeleton named by the TXLF path without its last extension. It loads the
 * skeleton with Aspose Diagram and aligns the segments into it with DiagramDocumentAligner. The
 * result is saved as .vsdx or .vdx, chosen by the skeleton's detected content. With -a that result
 * then replaces the skeleton.
 */
package org.brarimex.filters3.msoffice;

import com.aspose.diagram.Diagram;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.common.ContentDetectionHelper;
import org.brarimex.filters3.msoffice.visio.DiagramDocumentAligner;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;

public class MergeDiagram extends AbstractOfficeMerger
{

  /**
   * Datatypes a TXLF file must declare to be merged here; a file with any other datatype is
   * skipped with a message.
   */
  public static final String[] s_validTypes =
  {
          "vdx", "vsd", "vsdx", "x-ms-visio", "ms-visio"
  };

  /**
   * These two constants replace the extension of the derived output name, depending on what the
   * skeleton's content turns out to be.
   */
  private static final String VSDX_EXTENSION = ".vsdx";

  private static final String VDX_EXTENSION = ".vdx";
  private static final Log _logger = LogFactory.getLog(MergeDiagram.class);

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
   * Returns 0 on success, -1 for -h, an unrecognized option or no input files, 2 on user abort and
   * 1 for any other exception.
   */
  public static int main2(String[] argv)
  {
    Configuration config = new BaseConfiguration();
    boolean overwriteOriginalFile = false;
    boolean debug = false;
    try
    {
      final Arguments getopt = new Arguments();
      getopt.setUsage(new String[]
      {
              "Usage: MergeVisio file.(vdx|vsd|vsdx).txlf [files...]",
              "",
              "Merges segments from TXLF files with the original Visio files.",
              "The results are written to file-<trglocale>.vdx unless -a is specified.",
              "", "Options:", "\t-a: overwrites the original file with the translation.",
              "\t-d: debug mode (print exceptions)", "\t-h: show this help.", "" });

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

      // Only ".txlf" files are kept; the skeleton name is derived from each of them.
      List<String> fileNames = getopt.getAllFiles();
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

      MergeDiagram merger = new MergeDiagram();
      merger.setDebug(debug);
      merger.setConfiguration(config);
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
        speak(i, max, "File " + fileName + " not extracted from vsd|vdx|vsdx, ignoring",
                _logger);
        continue;
      }

      // we have a skeleton file
      String skeletonFileName = FilenameUtils.removeExtension(fileName);
      // The skeleton is the TXLF path minus its last extension, e.g. "plan.vsd.txlf" becomes
      // "plan.vsd"; if it is missing, the file is skipped.
      if (!new File(skeletonFileName).exists())
      {
        speak(i, max, "Skeleton file for " + fileName + " not found, ignoring", _logger);
        continue;
      }

      // The errors file is named after the skeleton and deleted before the merge, so it holds only
      // this attempt's failure.
      File errorsFile = new File(skeletonFileName + getErrorsFileExtension());

      String newFileName = createNewFilename(fileName, xliffDocument.getTargetLocale());

      FileUtils.deleteQuietly(errorsFile);
      InputStream fileInputStream = null;

      try
      {
        fileInputStream = new FileInputStream(new File(skeletonFileName));

        // A new licensed factory is built for each file.
        Diagram diagram = getAsposeFactory().createDiagramInstance(
                fileInputStream);

        final AbstractXliffAligner aligner = new DiagramDocumentAligner(
                diagram, xliffDocument);
        aligner.align();
        String saveFileName = null;

        // The output format follows the skeleton's detected content, not its name: if newFileName
        // were "plan-fr.vsd", a skeleton that is not VSDX would be saved as "plan-fr.vdx".
        if (ContentDetectionHelper.isVisioVsdx(new File(skeletonFileName)))
        {
          saveFileName = FilenameUtils.removeExtension(newFileName);

          saveFileName = saveFileName + VSDX_EXTENSION;

        } else
        {
          saveFileName = FilenameUtils.removeExtension(newFileName);
          saveFileName = saveFileName + VDX_EXTENSION;
        }

        aligner.writeAlignedDocument(new File(saveFileName));

        if (isOverwriteOriginalFile())
        {
          // forceDelete throws if the skeleton cannot be deleted, which sends this file to the
          // failure branch. The delete must come first, because moveFile fails when the
          // destination exists.
          FileUtils.forceDelete(new File(skeletonFileName));


          FileUtils.moveFile(new File(saveFileName), new File(skeletonFileName));
        }

        generateMergeProgressMessage(i, max, _logger);

      } catch (UserAbortException e1)
      {
        // An abort is rethrown, so the remaining files are not processed and main2 returns 2.
        throw e1;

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
              _logger.debug(Messages.getString("Merge.0")); //$NON-NLS-1$

            }
          }
        }
        if (xliffDocument != null)
        {
          xliffDocument.dispose();
        }
      }
    }
    speak(0, 100, "Done", _logger);
  }

  /**
   * Create AsposeFactory.
   * 
   * @return
   */
  private AsposeFactory getAsposeFactory()
  {
    // The licence is read from the classpath resource "aspose.license.old" on every call and given
    // to the factory as its diagram licence.
    AsposeFactory result = new AsposeFactory();

    InputStream licence = MergeDiagram.class.getClassLoader().getResourceAsStream(
            "aspose.license.old");
    result.setDiagramLicenseFile(licence);
    return result;
  }
}
