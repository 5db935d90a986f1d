package org.brarimex.filters3.msoffice;

import com.aspose.words.Document;
import com.aspose.words.Node;
import com.aspose.words.Paragraph;
import com.aspose.words.Run;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

/**
 * A simple command-line utility to strip Word documents of tracked changes.
 * The files on which it is invoked are overwritten.
 */
public class RemoveTrackedChanges
{
    public static final String[] SUPPORTED_EXTENSIONS = {"doc", "docx"};
    private static final Log     _logger              = LogFactory.getLog(RemoveTrackedChanges.class);

    /** Main for when running on the command line */
    public static void main(String argv[])
    {
    	// The process exit code is 0 on success, 1 on bad usage or failure, and 2 on user abort.
    	System.exit(main2(argv));
    }

    /** Main for when running on the command line; returns the exit code */
    public static int main2(String argv[])
    {
        boolean verbose = false;

        try
        {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[]
            {
                "Usage: RemoveTrackedChanges [-v] file.doc[x] [files...]",
                "",
                "Removes tracked changes from Word documents and saves the files back to disk",
                "with change tracking disabled.",
                "",
                "Options:",
                "\t-v: verbose mode",
                "\t-h: show this help.",
                ""
            });
            // Any option other than -v, including -h, prints the usage text and returns 1.
            getopt.parseArgumentTokens(argv, new char[]{});
            for (int c = -1; (c = getopt.getArguments()) != -1;)
            {
                switch (c)
                {
                    case 'v':
                        verbose = true;
                        break;

                    default:
                        getopt.printUsage();
                        return 1;
                }
            }

            List<String> fileNames = getopt.getAllFiles();
            // The file list is filtered to .doc and .docx. If nothing remains, the usage text is
            // printed and 1 is returned.
            fileNames = DirectoryUtils.enumerateFiles(fileNames, SUPPORTED_EXTENSIONS);
            if (fileNames.size() == 0)
            {
                getopt.printUsage();
                return 1;
            }

            System.err.println("Removing changes from " + fileNames.size() + " file" + (fileNames.size() == 1 ? '.' : "s."));
            RemoveTrackedChanges converter = new RemoveTrackedChanges();
            converter.setListener(new CommandLineListener());
            converter.setVerbose(verbose);
            converter.processFiles(fileNames);
        }
        catch (UserAbortException ex)
        {
            System.err.println("Aborted by user.");
            return 2;
        }
        catch (Exception ex)
        {
            return 1;
        }

        return 0;
    }

    private boolean                 verbose     = false;
    private ProcessStatusListener   listener;

    public void processFiles(List<String> fileNames) throws UserAbortException
    {
        for (String fileName : fileNames)
        {
            if (verbose)
            {
                speak("Processing " + fileName);
            }

            if (!new File(fileName).exists())
            {
                speak("File " + fileName + " does not exist, skipping.");
                continue;
            }

            // Each file is moved to "tmp" plus its name in the same directory, read from there, and
            // saved back under the original name. When loading or saving fails, finally moves the
            // temp copy back.
            String tempName = FilenameUtils.getFullPath(fileName) + "tmp" + FilenameUtils.getName(fileName);
            boolean restore = false;
            try
            {
                // Move the file to a temp location
                File tempFile = new File(tempName);
                // A leftover temp file from an earlier run would make moveFile fail, so it is
                // deleted first. If that delete fails, only an error is logged and the move below
                // is still attempted.
                if (tempFile.exists())
                {
                    boolean isFileDeleted = tempFile.delete();
                    if ( !isFileDeleted )
                    {
                        _logger.error(Messages.getString("TrackedChanges.0") + fileName);
                    }
                }
                
                FileUtils.moveFile(new File(fileName), new File(tempName));
                restore = true;
                Document document;
                try (InputStream input = new FileInputStream(new File(tempName)))
                {
                    document = getAsposeFactory().createDocumentInstance(input);
                }

                // Handle revisions manually, then accept whatever is left
                if (document.hasRevisions())
                {
                	removeRevisions(document);
                }
                
            	// Runs even without revisions, so the saved file is always left with every
            	// remaining revision accepted and tracking switched off.
            	document.acceptAllRevisions();
                document.setTrackRevisions(false);

                // Now save back to the file.
                document.save(fileName);
                restore = false;
            }
            catch (Exception ex)
            {
                speak("Error removing changes from " + fileName + ": " + ex.getMessage());

                if (verbose)
                {
                    ex.printStackTrace();
                }
                // Stops the whole batch on the first failure. main2 catches this as a general
                // Exception and returns exit code 1, so later files are not processed.
                throw new RuntimeException(ex);
            }
            finally
            {
                // Clean up temporary file; on failure the original is moved back from it
                if ((restore || !new File(fileName).exists()) && new File(tempName).exists())
                {
                    new File(fileName).delete();
                    new File(tempName).renameTo(new File(fileName));
                }
                new File(tempName).delete();
            }
        }

        if (verbose)
        {
            speak("Done.");
        }
    }

    /**
     * Manually iterate through all document runs and remove inserted revisions and reject deleted ones.
     */
    public void removeRevisions(Document document) throws Exception
    {
    	// Handle run-level revisions (node type 21: runs)
    	Node[] runs = document.getChildNodes(21, true).toArray();
        // The runs are copied into an array first so that removing or replacing them does not
        // disturb the live node collection while it is being walked.
        for (Node temp : runs)
        {
        	Run run = (Run)temp;
        	// Inserted runs are dropped and deleted runs are replaced by a plain copy. This keeps
        	// the text as it was before the tracked edits, and acceptAllRevisions then has no
        	// run-level revisions left to apply.
        	if (run.isInsertRevision())
        	{
        		// This is a newly inserted run - remove completely
        		run.remove();
        	}
        	else if (run.isDeleteRevision())
        	{
        		// This is a deleted run - create a new run without delete revision flag and set same contents to it.
        		Node node = rejectRevision(document, run);
        		// The copy is inserted right after the original before the original is removed, so
        		// the text keeps its position in the parent.
        		run.getParentNode().insertAfter(node, run);
        		run.remove();
        	}
        }

        // Handle paragraph-level revisions (node type 8: paragraphs)
    	runs = document.getChildNodes(8, true).toArray();
        // Paragraphs are collected again after the run pass, so this pass sees the tree as the run
        // removals left it. Paragraphs marked as deleted are left unchanged here.
        for (Node temp : runs)
        {
        	Paragraph para = (Paragraph)temp;
        	if (para.isInsertRevision())
        	{
        		// This is a newly inserted paragraph - remove completely
        		para.remove();
        	}
        	else if (para.isDeleteRevision())
        	{
        		// TODO Remove paragraph but leave contents?
        	}
        }
	}

	public void setListener(ProcessStatusListener listener)
    {
        this.listener = listener;
    }

    public void setVerbose(boolean flag)
    {
        verbose = flag;
    }

    private AsposeFactory getAsposeFactory()
    {
        AsposeFactory result = new AsposeFactory();
        InputStream licence = RemoveTrackedChanges.class.getClassLoader().getResourceAsStream("aspose.license");
        result.setWordLicenseFile(licence);
        return result;
    }

    /**
     * Used to reformat document by rejecting revisions.
     * @param sourceNode a Run to be displayed in the document, i.e. rejected, essentially cloned without any revision information
     * @return a new run with the same text and direct run attributes
     */
    private Node rejectRevision(Document document, Run sourceNode) throws Exception
    {
        Run result = new Run(document);
        result.setText(sourceNode.getText());

        // Copies direct run attributes by position from 0 to the count minus one. Formatting
        // inherited from styles is not copied, because only direct attributes are read.
        int max = sourceNode.getDirectRunAttrsCount();
        for (int i=0; i<max; i++)
        {
            result.setRunAttr(i, sourceNode.getDirectRunAttr(i));
        }

        // Walks the run's descendants in pre-order only to print their text to stderr. The
        // returned run carries just the text and attributes.
        Node child = sourceNode.nextPreOrder(sourceNode);
        while (child != null)
        {
            System.err.println("Child: `" + child.getText() + "'");
            child = sourceNode.nextPreOrder(child);
        }
        return result;
    }

    private void speak(String message) throws UserAbortException
    {
        // With no listener set, messages are dropped. This includes the "does not exist" notice
        // for missing files.
        if (listener == null) return;
        try
        {
            // An IOException from the listener is treated as the user aborting. The
            // UserAbortException reaches main2, which returns exit code 2.
            listener.listen(0, 0, message);
        }
        catch (IOException ex)
        {
            _logger.error(Messages.getString("Listener.0"), ex);
            throw new UserAbortException();
        }
    }
}
