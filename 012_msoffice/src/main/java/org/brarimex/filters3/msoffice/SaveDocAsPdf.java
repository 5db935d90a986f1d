/*
 * Converts Word documents to PDF with Aspose Words, either from the command line or through
 * processFiles. main2 reads -v and -f, keeps only doc and docx files from the arguments, and
 * passes them to a configured instance. processFiles loads each existing file and saves the PDF
 * next to it. An inner callback relays Aspose warnings through the listener and drops repeated
 * descriptions. Unlike the merge tools, one conversion error stops the whole batch.
 */
package org.brarimex.filters3.msoffice;

import com.aspose.words.Document;
import com.aspose.words.IWarningCallback;
import com.aspose.words.PdfSaveOptions;
import com.aspose.words.WarningInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

/**
 * This class acts as a class containing all methods relevant to saving DOC/DOCX
 * documents as PDF.
 * 
 */
public class SaveDocAsPdf {

    private static final Log _logger = LogFactory.getLog(SaveDocAsPdf.class);
    
    /**
     * File extensions used by main2 to select its input files.
     */
    public static final String [] SUPPORTED_EXTENSIONS = 
        new String [] { "doc", "docx" };
    
    /**
     * Optional; while it is null, speak does nothing.
     */
    private ProcessStatusListener listener;
    
    public static void main(String [] argv) {
        System.exit(main2(argv));
    }
    
    /**
     * Statuses: 0 for success, 2 for a user abort, and 1 for everything else, including an unknown
     * option, no input and a conversion failure. Exceptions are not printed here.
     */
    public static int main2(String [] argv) {

        boolean verbose = false;
        boolean embedFullFonts = false;
        try {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String [] {
                    "Usage: SaveDocAsPdf [-f] [-v] file.doc[x] [files...]",
                    "",
                    "Saves a Word DOC or DOCx document as PDF.",
                    "",
                    "Options:",
                    "\t-f: embed full fonts for display on different OS",                  
                    "\t-v: verbose mode (outputs additional Aspose warnings)",                  
                    "\t-h: show this help.",
                    "",
            });
            // No option takes a parameter, and there is no 'h' case, so -h falls to the default
            // and returns 1 after printing the usage.
            getopt.parseArgumentTokens(argv, new char [] {  });
            int c=-1;
            while ((c = getopt.getArguments()) != -1) {
                switch (c) {
                    case 'v':
                        verbose = true;
                        break;
                    case 'f': 
                        embedFullFonts = true;
                        break;
                    default:
                        getopt.printUsage();
                        return 1;
                }
            }
            List<String> fileNames = getopt.getAllFiles();
            
            fileNames = DirectoryUtils.enumerateFiles(fileNames,
                    SUPPORTED_EXTENSIONS);
            if (fileNames.size() == 0) {
                getopt.printUsage();
                return 1;
            }
            System.err.println("Saving " + fileNames.size() + " file" +
                    (fileNames.size() == 1 ? "" : "s") + " as PDF.");
            SaveDocAsPdf converter = new SaveDocAsPdf();
            converter.setListener(new CommandLineListener());
            converter.setVerbose(verbose);
            converter.setEmbedFullFonts(embedFullFonts);
            converter.processFiles(fileNames);
            return 0;
        }
        catch (UserAbortException ex) {
            System.err.println("Aborted by user.");
            return 2;
        }
        catch (Exception ex) {
            // processFiles wraps conversion errors in RuntimeException, so they end up here and
            // return 1; their message was already spoken.
            return 1;
        }
        
    }
    
    /**
     * Set by main2 or other callers before processFiles. embedFullFonts goes into PdfSaveOptions,
     * and verbose controls progress messages, stack traces and the warning filter.
     */
    private boolean verbose = false;
    private boolean embedFullFonts = false;
    
    public boolean isEmbedFullFonts() {
        return embedFullFonts;
    }

    public boolean isVerbose() {
        return verbose;
    }
    
    /**
     * Converts the files in list order. A missing file is reported and skipped, but the first
     * conversion error stops the loop by throwing.
     */
    public void processFiles(List<String> fileNames) throws UserAbortException {
        
        for (String fileName : fileNames) {
            if (verbose) {
                speak("Processing " + fileName);
            }
            File file = new File(fileName);
            if (file.exists() == false) {
                speak("File " + fileName + " does not exist, skipping.");
                continue;
            }
            try {
                // Gets a new licensed factory for each file.
                Document document = getAsposeFactory().createDocumentInstance(new FileInputStream(file));
                HandleDocumentWarnings callback = new HandleDocumentWarnings();
                PdfSaveOptions saveOptions = new PdfSaveOptions();
                saveOptions.setEmbedFullFonts(embedFullFonts);
                // The callback is attached before save, so warnings raised while saving reach it.
                document.setWarningCallback(callback);
                // The PDF goes beside the input with .pdf appended, so report.docx becomes
                // report.docx.pdf.
                document.save(fileName + ".pdf", saveOptions);
            }
            catch (Exception ex) {
                speak("Error saving " + fileName + " as PDF: " +ex.getMessage());
                if (verbose) {
                    ex.printStackTrace();
                }
                // Rethrowing ends the loop, so later files are not converted.
                throw new RuntimeException(ex);
            }
        }    
        
        if (verbose) {
            speak("Done.");
        }
    }
    
    
    public void setEmbedFullFonts(boolean embedFullFonts) {
        this.embedFullFonts = embedFullFonts;
    }
    
    public void setListener(org.brarimex.foundation3.core.progress.ProcessStatusListener listener) {
        this.listener = listener;
    }
    
    public void setVerbose(boolean flag) {
        verbose = flag;
    }
    
    private AsposeFactory getAsposeFactory() {
        AsposeFactory result = new AsposeFactory();
        InputStream licence = SaveDocAsPdf.class.getClassLoader()
                .getResourceAsStream("aspose.license");
        result.setWordLicenseFile(licence);
        return result;
    }
    
    /**
     * Passes the positions as 0, 0. An IOException from the listener is logged and turned into a
     * UserAbortException, which main2 maps to status 2.
     */
    private void speak(String message) throws UserAbortException {
        if (listener == null) {
            return;
        }
        try {
            listener.listen(0, 0, message);
        }
        catch (IOException ex) {
            _logger.error(Messages.getString("Listener.0"), ex); 
            throw new UserAbortException();
        }
    }
    
    /**
     * A new instance is made for each document, so duplicates are suppressed per file. As an inner
     * class it reads the outer verbose flag and calls the outer speak.
     */
    private class HandleDocumentWarnings implements IWarningCallback {
        
        HashSet<String> cache = new HashSet<String>();
        
        @Override
        public void warning(WarningInfo info) {
            String message = info.getDescription();
            // A description already seen is skipped, even if it was filtered out the first time,
            // so each distinct text is considered once.
            if (cache.contains(message)) {
                return;
            }
            cache.add(message);
            // Outside verbose mode only warnings of this one type are reported
            if (verbose || info.getWarningType() == 131072) {
                speak(info.getDescription());
            }            
        }
    }
}
