/*
 * Merges TXLF translations back into Excel workbooks, writing either one output per TXLF or, in
 * multilingual mode, one workbook built from several TXLFs. main2 reads the options, then loads
 * the filter configuration stored in the first TXLF that parses to decide whether multilingual
 * mode applies. That flag also decides whether -a is honoured and how many extensions are stripped
 * to find the skeleton. mergeFiles validates each TXLF through checkTxlfValidity, opens the
 * skeleton as an Aspose Cells workbook and runs ExcelDocumentAligner over one document or all of
 * them. The workbook variable spans the whole method so the outer finally can dispose it.
 */
package org.brarimex.filters3.msoffice;

import com.aspose.cells.Workbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.excel.ExcelDocumentAligner;
import org.brarimex.filters3.msoffice.excel.config.ExcelConfigurationProvider;
import org.brarimex.filters3.msoffice.excel.config.ExcelDocumentConfig;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.model.XliffDocument;

public class MergeXLS extends AbstractOfficeMerger {

    /**
     * Set by main2 before mergeFiles runs. It switches mergeFiles between its two branches and
     * changes how getSkeletonFileName strips extensions.
     */
    private boolean _multilingual;

    /**
     * Accepted TXLF datatypes, matched exactly, with case, by checkTxlfValidity.
     */
    public static final String [] s_validTypes = 
        new String [] { "xls", "x-xls", "xlsx", "x-xlsx", "ms-excel", "x-ms-excel"};

    private static final Log _logger = LogFactory.getLog(MergeXLS.class);
    
    public static void main(String [] argv) {
        System.exit(main2(argv));
    }
    
    /**
     * Exit statuses: 0 for success, 1 for an unexpected exception, 2 for a user abort, and -1 for
     * help, an unknown option, a missing config file or no input.
     */
    public static int main2(String [] argv) {

        Configuration configuration = new BaseConfiguration();
        
        boolean overwriteOriginalFile = false;
        boolean debug = false;
        try {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String [] {
                    "Usage: MergeXLS [-c config] file.xl[s|t|tx|sm|sx|sb].txlf [files...]",
                    "",
                    "Merges segments from TXLF files with the original xls.",
                    "The results are written to file-<trglocale>.xl[s|t|tx|sm|sx|sb] unless -a is specified.",
                    "",
                    "Options:",
                    "\t-c config: configuration file.",
                    "\t-a: overwrites the original file with the translation (not applicable in ML approach.",
                    "\t-d: debug mode (print exceptions)",                  
                    "\t-h: show this help.",
                    "",
            });
            // 'c' is listed as the option whose case reads a value through getStringParameter.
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
                    case 'a':
                        overwriteOriginalFile = true;
                        break;
                    case 'c':
                        String temp = getopt.getStringParameter();
                        if (! new File(temp).exists()) {
                            System.err.println("Config file `" + temp + "' does not exist.\n");
                            getopt.printUsage();
                            return -1;
                        }
                        // A config file that cannot be loaded throws here and ends main2 with
                        // status 1.
                        configuration = new PropertiesConfiguration(temp);
                        break;
                    default:
                        System.err.println("Unrecognized option -" +(char) c + ".\n");
                        getopt.printUsage();
                        return -1;
                }
            }
            List<String> fileNames = getopt.getAllFiles();
            fileNames = DirectoryUtils.enumerateFiles(fileNames,
                                                        new String [] { "txlf" });
            if (fileNames.size() == 0) {
                System.err.println("No input files found.\n");
                getopt.printUsage();
                return -1;
            }
            System.err.println("Merging " + fileNames.size() + " file" +
                    (fileNames.size() == 1 ? '.' : "s."));
            MergeXLS merger = new MergeXLS();
            merger.setDebug(debug);
            merger.setConfiguration(configuration);
            merger.setListener(new CommandLineListener());
            // Only the first TXLF that parses is read, and its embedded filter configuration
            // decides multilingual mode for the whole batch. A null result, from no parseable file
            // or a blank configuration string, means per-file mode.
            ExcelDocumentConfig excelDocumentConfig = initializeConfiguration(fileNames);
            merger.setMultilingual(excelDocumentConfig != null && excelDocumentConfig.isGenerateMultilingualTarget());
            // Overwriting the original file is not applicable in the multilingual approach
            if (!merger.isMultilingual()) {
                // In multilingual mode -a is dropped without a message, and
                // setOverwriteOriginalFile is never called.
                merger.setOverwriteOriginalFile(overwriteOriginalFile); 
            }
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
     * Both branches end with the "Done" message. The outer try/finally disposes the workbook even
     * when a UserAbortException escapes from either branch.
     */
    public void mergeFiles(List<String> filenames) {
        Workbook workbook = null;
        try {
            if (isMultilingual()) {
                // Multilingual approach: we create one document, with n-worksheets, based on all the TXLF files generated for each of the target
                // locale. We therefore need to keep a copy in memory for all the documents to merge.
                List<XliffDocument> xliffDocuments = new ArrayList<>();
                
                // These stay null until the first valid TXLF is seen. The skeleton and output
                // names come from that file and are reused for all later ones.
                String skeletonFileName = null;
                File skeletonFile = null;
                String newFileName = null;
                
                int max = filenames.size();
                for (int i=0; i<max; i++) {
                    String fileName = filenames.get(i);
                    
                    // Null means the file could not be parsed or its datatype is not in
                    // s_validTypes; either way it is skipped and not collected.
                    XliffDocument xliffDocument = checkTxlfValidity(fileName, i, max);
                    if (xliffDocument == null) {
                        continue;
                    } else {
                        if (skeletonFile == null) {
                            // Set skeleton file only if we have not created it yet.
                            skeletonFileName = getSkeletonFileName(fileName);
                            skeletonFile = new File(skeletonFileName);
                            
                            // Check if we have a skeleton
                            if (!skeletonFile.exists()) {
                                continue;
                            }
                        }
                        
                        if (newFileName == null) {
                            // This tests the number of names passed in, not the number of valid
                            // TXLFs. With one name, the output name includes that file's target
                            // locale; with several, it is built with null and false, so without a
                            // locale.
                            if (filenames.size() == 1) {
                                newFileName = createNewMultilingualFilename(fileName, xliffDocument.getTargetLocale(), true); 
                            } else {
                                newFileName = createNewMultilingualFilename(fileName, null, false); 
                            }
                        }
                        
                        // Documents stay open until the finally below, because the aligner needs
                        // all of them at once.
                        xliffDocuments.add(xliffDocument);
                    }
                }                
                
                File errorsFile = new File(skeletonFileName + getErrorsFileExtension());
                // The errors file is cleared before the single merge attempt, so it reflects only
                // this run.
                FileUtils.deleteQuietly(errorsFile);
                
                // Now, we have a full list of XLIFF documents and we can simply iterate through them and
                // get worksheets linked to each file. Each worksheet will be immediately written to the 
                // document.
                try (InputStream fileInputStream = new FileInputStream(skeletonFile)) {
                    workbook = getAsposeFactory().createWorkbookInstance(fileInputStream);
                    // Uses the list form of the aligner, while the per-file branch passes a single
                    // document.
                    ExcelDocumentAligner aligner = new ExcelDocumentAligner(workbook, xliffDocuments);
                    aligner.align();                          
                    // Save the workbook
                    aligner.writeAlignedDocument(new File(newFileName));
                } catch (UserAbortException ex) {
                    throw ex;
                } catch (Exception ex) {
                    // A failure here ends the multilingual merge, since there is only one output.
                    // The error goes to the errors file and to the log together with the output
                    // name.
                    logError(ex, errorsFile);
                    _logger.error(String.format(Messages.getString("MergeXLS.0"), newFileName), ex); 
                    if (getDebug()) {
                        ex.printStackTrace();
                    }
                } finally {
                    // Every collected document is disposed whether alignment succeeded or not.
                    if (xliffDocuments != null && !xliffDocuments.isEmpty()) { 
                        xliffDocuments.forEach(xliffDocument -> xliffDocument.dispose());
                    }
                }  
            } else {
                // Per-file mode works like the PowerPoint loop: each valid TXLF gets its own
                // workbook, errors file and output file.
                int max = filenames.size();
                for (int i=0; i<max; i++) {
                    String fileName = filenames.get(i);
                    XliffDocument xliffDocument = checkTxlfValidity(fileName, i, max);
                    
                    if (xliffDocument == null) {
                        continue;
                    } else {
                        // Only one extension is stripped here, so report.xlsx.txlf gives
                        // report.xlsx.
                        String skeletonFileName = getSkeletonFileName(fileName);
                        File skeletonFile = new File(skeletonFileName);
                        if (skeletonFile.exists() == false) {
                            speak(i, max, "Skeleton file for " + fileName + " not found, ignoring", _logger);
                            continue;
                        } 
                        File errorsFile = new File(skeletonFileName + getErrorsFileExtension());
                        FileUtils.deleteQuietly(errorsFile);
                        // The output name is built from the TXLF name and its target locale by
                        // createNewFilename.
                        String newFileName = createNewFilename(fileName, xliffDocument.getTargetLocale()); 
                                
                        try (InputStream fileInputStream = new FileInputStream(skeletonFile)) {
                            workbook = getAsposeFactory().createWorkbookInstance(fileInputStream);
                            ExcelDocumentAligner aligner = new ExcelDocumentAligner(workbook, xliffDocument);
                            aligner.align();                          
                            // Save the workbook
                            aligner.writeAlignedDocument(new File(newFileName));                
                            
                            // Copy new file to the old one if overwriting original file
                            if (isOverwriteOriginalFile()) { 
                                // Removing .txlf gives the skeleton path. Its existing file is
                                // deleted first because FileUtils.moveFile refuses an existing
                                // destination.
                                String finalFilename = FilenameUtils.removeExtension(fileName);
                                FileUtils.deleteQuietly(new File(finalFilename));
                                FileUtils.moveFile(new File(newFileName), new File(finalFilename));
                            }
                            
                            generateMergeProgressMessage(i, max, _logger); 
                        } catch (UserAbortException ex) {
                            // A user abort leaves both loops at once; the outer finally still
                            // disposes the workbook.
                            throw ex;
                        } catch (Exception ex) {
                            // Any other failure is recorded for this file only, and the loop
                            // continues with the next TXLF.
                            logError(ex, errorsFile);
                            speak(i, max, "Merging of " + fileName + " failed: " + ex.getMessage(), _logger);
                            if (getDebug()) {
                                ex.printStackTrace();
                            }
                        } finally {
                            if (xliffDocument != null) {
                                xliffDocument.dispose();
                            }
                        }
                    }
                }                
            }
            speak(0, 100, "Done", _logger);
        } finally {
            // Runs even on abort and releases the workbook held in the variable.
            if (workbook != null) {
                workbook.dispose();
            }
        }
    }

    /**
     * Returns a new factory on each call, licensed for Cells from the aspose.license classpath
     * resource.
     */
    private AsposeFactory getAsposeFactory() {
        AsposeFactory result = new AsposeFactory();
        InputStream licence = MergeXLS.class.getClassLoader()
                .getResourceAsStream("aspose.license");
        result.setCellsLicenseFile(licence);
        return result;
    }
    
    /**
     * Tries the files in order and stops at the first one that parses. Unreadable files are passed
     * over without a message; with none readable it returns null.
     */
    private static ExcelDocumentConfig initializeConfiguration(List<String> filenames) {
        
        XliffDocument xliffDocument = null;
        for (String filename : filenames) {
            try {
                xliffDocument = new XliffDocument(new File(filename));
            } catch (Exception e) {
                continue;
            }
            break;
        }
        
        if (xliffDocument != null) {
            return loadConfiguration(xliffDocument);
        } 
        
        return null;
        
    }
    
    private static ExcelDocumentConfig loadConfiguration(XliffDocument xliffDocument) {
        
        // Commons Configuration returns null for a missing key, so a missing attribute and a blank
        // one both lead to a null result.
        String xliffDocumentConfigurationString = xliffDocument.getConfiguration(null).getString(XliffAttribute.FILTER_CONFIGURATION.attribute());
        ExcelDocumentConfig excelDocumentConfig = null;
        if (StringUtils.isNotBlank(xliffDocumentConfigurationString)) {
            excelDocumentConfig = ExcelConfigurationProvider.loadExcelConfig(null, xliffDocumentConfigurationString);
        } 
        
        return excelDocumentConfig;
    }
    
    /**
     * Combines the parse check and the datatype check and reports each rejection through speak at
     * the file's position. It returns the loaded document, or null when the file was rejected.
     */
    private XliffDocument checkTxlfValidity(String fileName, int position, int filesNo) {
        XliffDocument xliffDocument = null;
        try {
            xliffDocument = new XliffDocument(new File(fileName));
        }
        catch (Exception ex) {
            speak(position, filesNo, "Invalid TXLF file " + fileName + " ignoring (" + ex.getMessage() + ")", _logger);
            return null;
        }
        
        if (ArrayUtils.contains(s_validTypes, xliffDocument.getDatatype()) == false) {
            speak(position, filesNo, "File " + fileName + " not extracted from XLS(x), ignoring", _logger);
            xliffDocument = null;
        }
        
        return xliffDocument;
    }
 
    /**
     * Multilingual TXLF names are split twice: report.xlsx.fr.txlf becomes report.xlsx.fr and then
     * report.xlsx. In per-file mode, report.xlsx.txlf becomes report.xlsx.
     */
    private String getSkeletonFileName(String fileName) {
        if (isMultilingual()) {
            return FilenameUtils.removeExtension(FilenameUtils.removeExtension(fileName));
        } else {
            return FilenameUtils.removeExtension(fileName);
        }
    }    
    
    public boolean isMultilingual() {
        return _multilingual;
    }

    public void setMultilingual(boolean _multilingual) {
        this._multilingual = _multilingual;
    }
    
}
