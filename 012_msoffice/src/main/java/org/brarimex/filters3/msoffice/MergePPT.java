/*
 * Merges TXLF translations back into PowerPoint files, either from the command line or by calling
 * mergeFiles directly. main2 turns the options into a configuration, a debug flag and an overwrite
 * flag, sets them on a new instance and hands it the list of .txlf files. For each TXLF,
 * mergeFiles loads it, checks its datatype against s_validTypes and finds the skeleton by
 * stripping the last extension. It then picks an aligner by datatype, aligns the document and
 * writes the output, moving it over the skeleton path when overwriting. A failure on one file is
 * written to an errors file beside its skeleton and the loop goes on; only a UserAbortException
 * ends the batch.
 */
package org.brarimex.filters3.msoffice;

import java.io.File;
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
import org.brarimex.filters3.msoffice.powerpoint.PresentationAligner;
import org.brarimex.filters3.msoffice.pptx.PptxPresentationAligner;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.openxml3.presentation.Presentation;

/**
 * This class acts as a class containing all methods relevant to merging PPT/PPTX
 * documents to target locale specific format.
 * 
 */
public class MergePPT extends AbstractOfficeMerger {
    
    /**
     * Datatype values accepted from a TXLF header; mergeFiles skips a file with any other value.
     * ArrayUtils.contains compares with equals, so the match is exact and case-sensitive.
     */
    public static final String [] s_validTypes = 
        new String [] { "ppt", "x-ppt", "pptx", "x-pptx", "x-ms-powerpoint"};

    private static final Log _logger = LogFactory.getLog(MergePPT.class);
    
    /**
     * Ends the JVM with the status from main2: 0 for success, 1 for an unexpected exception, 2 for
     * a user abort, and -1 for help, an unknown option, a missing config file or no input.
     */
    public static void main(String [] argv) {
        System.exit(main2(argv));
    }
    
    /**
     * Returns the status instead of exiting, so callers can run the tool in-process without ending
     * the JVM.
     */
    public static int main2(String [] argv) {

        // Empty defaults, replaced only when -c names an existing properties file.
        Configuration configuration = new BaseConfiguration();
        boolean overwriteOriginalFile = false;
        boolean debug = false;
        try {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String [] {
                    "Usage: MergePPT file.ppt[x].txlf [files...]",
                    "",
                    "Merges segments from TXLF files with the original ppts.",
                    "The results are written to file-<trglocale>.ppt[x] unless -a is specified.",
                    "",
                    "Options:",
                    "\t-a: overwrites the original file with the translation.",
                    "\t-d: debug mode (print exceptions)",                  
                    "\t-h: show this help.",
                    "",
            });
            // The char array lists 'c', the only option whose case below reads a value with
            // getStringParameter.
            getopt.parseArgumentTokens(argv, new char [] { 'c' });
            int c=-1;
            while ((c = getopt.getArguments()) != -1) {
                switch (c) {
                    case 'h':
                        getopt.printUsage();
                        return -1;
                    case 'd':
                        debug = true;
                        break;
                    case 'c':
                        String temp = getopt.getStringParameter();
                        if (! new File(temp).exists()) {
                            System.err.println("Config file `" + temp + "' does not exist.\n");
                            getopt.printUsage();
                            return -1;
                        }
                        // PropertiesConfiguration loads the file at this point, so an unreadable
                        // file ends main2 through the generic catch with status 1.
                        configuration = new PropertiesConfiguration(temp);
                        break;
                    case 'a':
                        overwriteOriginalFile = true;
                        break;
                    default:
                        System.err.println("Unrecognized option -" +(char) c + ".\n");
                        getopt.printUsage();
                        return -1;
                }
            }
            List<String> fileNames = getopt.getAllFiles();
            
            // Keeps only txlf files via DirectoryUtils; if nothing is left, main2 prints the usage
            // and returns -1.
            fileNames = DirectoryUtils.enumerateFiles(fileNames,
                    new String [] { "txlf" });
            if (fileNames.size() == 0) {
                System.err.println("No input files found.\n");
                getopt.printUsage();
                return -1;
            }
            // Prints "Merging 1 file." or "Merging 3 files."; both the char '.' and the string
            // "s." are appended as text.
            System.err.println("Merging " + fileNames.size() + " file" +
                    (fileNames.size() == 1 ? '.' : "s."));
            MergePPT merger = new MergePPT();
            merger.setDebug(debug);
            merger.setConfiguration(configuration);
            merger.setListener(new CommandLineListener());
            merger.setOverwriteOriginalFile(overwriteOriginalFile);
            merger.mergeFiles(fileNames);
            return 0;
        }
        catch (UserAbortException ex) {
            System.err.println("Aborted by user.");
            return 2;
            }
        catch (Exception ex) {
            ex.printStackTrace();
            return 1;
        }
        
    }

    /**
     * Each TXLF is handled on its own. The index i and the count max only feed the speak progress
     * calls. A file is skipped, with a message, if it will not parse, has the wrong datatype or
     * has no skeleton.
     */
    public void mergeFiles(List<String> filenames) {
        int max = filenames.size();
        for (int i=0; i<max; i++) {
            String fileName = filenames.get(i);
            XliffDocument xliffDocument = null;
            try {
                xliffDocument = new XliffDocument(new File(fileName));
            }
            catch (Exception ex) {
                speak(i, max, "Invalid TXLF file " + fileName + " ignoring (" + ex.getMessage() + ")", _logger);
                continue;
            }
            
            if (ArrayUtils.contains(s_validTypes, xliffDocument.getDatatype()) == false) {
                speak(i, max, "File " + fileName + " not extracted from PPT(x), ignoring", _logger);
                continue;
            }
            
            // Check if we have a skeleton
            String skeletonFileName = FilenameUtils.removeExtension(fileName);
            File skeletonFile = new File(skeletonFileName);
            if (skeletonFile.exists() == false) {
                speak(i, max, "Skeleton file for " + fileName + " not found, ignoring", _logger);
                continue;
            }            
            // The errors file is the skeleton path plus getErrorsFileExtension. It is deleted
            // before merging, so after the run it holds only this run's failure.
            File errorsFile = new File(skeletonFileName + getErrorsFileExtension());
            
            String newFileName = createNewFilename(fileName, xliffDocument.getTargetLocale()); 

                       
            FileUtils.deleteQuietly(errorsFile);
            
            // Declared outside the try so the finally block can dispose it. It stays null on the
            // PowerPoint branch, which builds its aligner straight from the skeleton file.
            Presentation openXmlPresentation = null;
            
            try {
                
                AbstractXliffAligner aligner = null;
                
                String xliffDataType = xliffDocument.getDatatype();               
                
                // Each branch compares the datatype with a normalizeDatatype result. The
                // ms-powerpoint form uses PresentationAligner, while the pptx form first parses
                // the skeleton as an OpenXML Presentation.
                if (xliffDataType.equals(XliffDatatypeEnum.normalizeDatatype("ms-powerpoint"))) {
                    speak(i, max, "Merging with new PowerPoint filter.", _logger); 
                    aligner = new PresentationAligner(skeletonFile, xliffDocument);
                } else if (xliffDataType.equals(XliffDatatypeEnum.normalizeDatatype("pptx"))) {
                    speak(i, max, "Merging with old PPTX filter.", _logger);
                    openXmlPresentation = new Presentation(skeletonFile);
                    aligner = new PptxPresentationAligner(openXmlPresentation, xliffDocument);
                } else if (xliffDataType.equals(XliffDatatypeEnum.normalizeDatatype("ppt"))) {
                    // A ppt datatype is rejected with a localized message; the generic catch below
                    // then records it for this file only.
                    throw new RuntimeException(Messages.getString("MergePPT.0")); 
                }
                
                // Reached when the datatype passed s_validTypes but equals none of the three
                // normalized forms above.
                if (aligner == null) {
                    throw new Exception(Messages.getString("MergePPT.1")); 
                }
                
                // align must run before writeAlignedDocument, which writes the aligned result to
                // newFileName.
                aligner.align();
                aligner.writeAlignedDocument(new File(newFileName));
                // Copy new file to the old one if overwriting original file
                if (isOverwriteOriginalFile()) { 
                    // Removing .txlf gives the skeleton path, which is the file the translation
                    // replaces.
                    String finalFilename = FilenameUtils.removeExtension(fileName);
                    // FileUtils.moveFile refuses an existing destination, so the original goes first.
                    FileUtils.deleteQuietly(new File(finalFilename));
                    FileUtils.moveFile(new File(newFileName), new File(finalFilename));
                }
                
                generateMergeProgressMessage(i, max, _logger); 
            }
            catch (UserAbortException ex) {
                // Rethrown so an abort from the listener ends the whole batch, not just this file.
                throw ex;
            }
            catch (Exception ex) {
                // Any other failure is logged to the errors file and reported, and the loop moves
                // on to the next TXLF.
                logError(ex, errorsFile);
                speak(i, max, "Merging of " + fileName + " failed: " + ex.getMessage(), _logger);
                if (getDebug()) {
                    ex.printStackTrace();
                }
            }
            finally {
                // Runs on success, failure and abort alike, releasing the documents loaded in this
                // iteration.
                if (xliffDocument != null) {
                    xliffDocument.dispose();
                }
                if (openXmlPresentation != null) {
                    openXmlPresentation.dispose();
                }
            }
        }    
        speak(0, 100, "Done", _logger);  
    }  
    
    /**
     * Builds an AsposeFactory licensed for Slides from the aspose.license classpath resource. An
     * IOException from setSlidesLicenseFile is rethrown unchecked.
     */
    private AsposeFactory getAsposeFactory() {
        AsposeFactory result = new AsposeFactory();
        InputStream licence = MergePPT.class.getClassLoader()
                .getResourceAsStream("aspose.license");
        try {
            result.setSlidesLicenseFile(licence);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return result;
    }
}
