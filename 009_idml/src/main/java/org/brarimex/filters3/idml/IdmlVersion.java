/*
 * Reports, for each given IDML package, the InDesign version and product recorded in its
 * designmap.xml entry. main2 checks the command line and passes the matched file names to
 * printVersions. For each existing file, printVersions runs extractVersionDetail,
 * decodeVersionDetail and displayVersionDetail in that order. These three share the domVersion and
 * product fields, so one instance handles one file at a time. Errors for one file are printed and
 * the loop moves on to the next.
 */
package org.brarimex.filters3.idml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.ProcessingInstruction;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

public class IdmlVersion
{
    private static final String EXTENSION = "idml";
    private static final String DESIGNMAP = "designmap.xml";
    /**
     * Holds the root DOMVersion attribute after extraction and the release label after decoding;
     * an empty or null value means there was no designmap.xml entry or it had no such attribute.
     */
    private String  domVersion            = "";
    /**
     * Value of the product pseudo-attribute from the document's first top-level processing
     * instruction, or empty when there is none.
     */
    private String  product               = "";

    public static void main(String[] argv)
    {
        System.exit(main2(argv));
    }

    /**
     * Returns 0 when the files were processed and 2 when a UserAbortException ends the run. It
     * returns 1 for any option (this tool accepts none, so -h lands here too), for no matching
     * files, or for an unexpected error.
     */
    public static int main2(String[] argv)
    {
        try
        {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                    "Usage: IdmlVersion file.idml [files...]",
                    "",
                    "Retrieves InDesign document version information.",
                    "",
                    "Options:",
                    "\t-h: show this help.",
                    ""
            });

            getopt.parseArgumentTokens(argv, new char[] {
            });

            int optionChar;
            while ((optionChar = getopt.getArguments()) != -1)
            {
                switch (optionChar)
                {
                default:
                {
                    getopt.printUsage();
                    return 1;
                }
                }
            }

            // Get input file names.
            List<String> fileNames = getopt.getAllFiles();
            // Command-line names go through DirectoryUtils.enumerateFiles with the idml extension;
            // if nothing comes back, usage is printed and 1 returned.
            fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] { EXTENSION });
            int count = fileNames.size();
            if (count == 0)
            {
                System.err.println("No input files found.\n");
                getopt.printUsage();
                return 1;
            }

            IdmlVersion version = new IdmlVersion();
            version.printVersions(fileNames);

            return 0;
        }
        catch (UserAbortException ex)
        {
            System.err.println("Aborted");
            return 2;
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            return 1;
        }
    }

    public void printVersions(List<String> fileNames)
    {
        if (CollectionUtils.isEmpty(fileNames))
        {
            return;
        }

        for (String fileName : fileNames)
        {
            if (!new File(fileName).exists())
            {
                // Standard output is flushed first so the skip message on standard error appears
                // after the lines already printed for earlier files.
                System.out.flush();
                System.err.println("File " + fileName + " does not exist, skipping.");
                continue;
            }

            try
            {
                // The three calls must run once each and in this order: decoding replaces the
                // number with a label, and a second decode would try to parse that label and
                // throw. Any exception, such as a non-numeric DOMVersion or a file that is not a
                // zip, is printed and skips only this file.
                extractVersionDetail(fileName);
                decodeVersionDetail();
                displayVersionDetail(fileName);
            }
            catch (Exception ex)
            {
                System.err.println(ex);
            }
        }
    }

    public void extractVersionDetail(String filename) throws Exception
    {
        // Both fields are cleared first so a file without designmap.xml does not report the
        // previous file's values.
        domVersion = "";
        product = "";
        FileInputStream storyStream = new FileInputStream(filename);
        // The returned stream is positioned on the designmap.xml entry, so the reader below sees
        // only that entry's bytes; null means the package has no such entry and the fields stay
        // empty.
        InputStream contentStream = getFileInputStream(storyStream, DESIGNMAP);
        try
        {
            if (contentStream != null)
            {
                SAXReader saxReader = new SAXReader();
                // Do not resolve external entities or DTDs
                saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document xmlDoc = saxReader.read(contentStream);
                Element rootElement = xmlDoc.getRootElement();
                domVersion = rootElement.attributeValue("DOMVersion");
                // dom4j 2's Document.processingInstructions() fails with a
                // ConcurrentModificationException, so the document's content is filtered instead.
                List<ProcessingInstruction> pis = xmlDoc.content().stream()
                        .filter(ProcessingInstruction.class::isInstance)
                        .map(ProcessingInstruction.class::cast).collect(Collectors.toList());
                if (pis.size() > 0)
                {
                    ProcessingInstruction pi = pis.get(0);
                    product = pi.getValue("product");
                }
            }
        }
        finally
        {
            // Closing the zip stream also closes the file stream it wraps; closeQuietly ignores a
            // null stream and the second close.
            IOUtils.closeQuietly(contentStream);
            IOUtils.closeQuietly(storyStream);
        }
    }

    /**
     * Checks thresholds from highest to lowest, so the first match wins: "12.1" gives "CC 2017
     * newer", "11.4" gives "CC 2015.4", "7.5" gives "CS5.5" and "5.0" gives "CS3 or older". The
     * label replaces domVersion and is also returned. A blank value gives the not-an-IDML message,
     * while text that does not parse as a number throws NumberFormatException.
     */
    public String decodeVersionDetail()
    {
        if (StringUtils.isNotBlank(domVersion))
        {
            double inDesignVersion = new Double(domVersion);

            if (inDesignVersion > 12.0)
            {
                domVersion = "CC 2017 newer";
            }
            else if (inDesignVersion >= 12.0)
            {
                domVersion = "CC 2017";
            }
            else if (inDesignVersion >= 11.4)
            {
                domVersion = "CC 2015.4";
            }
            else if (inDesignVersion == 11.3)
            {
                domVersion = "CC 2015.3";
            }
            else if (inDesignVersion == 11.2)
            {
                domVersion = "CC 2015.2";
            }
            else if (inDesignVersion == 11.1)
            {
                domVersion = "CC 2015.1";
            }
            else if (inDesignVersion == 11.0)
            {
                domVersion = "CC 2015";
            }
            else if (inDesignVersion >= 10.2)
            {
                domVersion = "CC 2014.2";
            }
            else if (inDesignVersion == 10.1)
            {
                domVersion = "CC 2014.1";
            }
            else if (inDesignVersion == 10.0)
            {
                domVersion = "CC 2014";
            }
            else if (inDesignVersion >= 9.0)
            {
                domVersion = "CC";
            }
            else if (inDesignVersion >= 8.0)
            {
                domVersion = "CS6";
            }
            else if (inDesignVersion >= 7.5)
            {
                domVersion = "CS5.5";
            }
            else if (inDesignVersion >= 7.0)
            {
                domVersion = "CS5";
            }
            else if (inDesignVersion >= 6.0)
            {
                domVersion = "CS4";
            }
            else
            {
                domVersion = "CS3 or older";
            }
        }
        else
        {
            domVersion = "unknown - not an IDML file?";
        }
        return domVersion;
    }

    private void displayVersionDetail(String filename)
    {
        System.out.println("File: " + filename);
        System.out.println("      InDesign Version: " + domVersion);
        System.out.println("      Product: " + product);
    }

    /**
     * Walks the zip entries in order and returns the ZipInputStream itself once an entry name
     * matches exactly, so reads from it yield that entry's data; after the last entry it returns
     * null.
     */
    private InputStream getFileInputStream(FileInputStream idmlStream, String fileEntry) throws IOException
    {
        ZipInputStream zipFile = new ZipInputStream(idmlStream);
        ZipEntry entry;
        while ((entry = zipFile.getNextEntry()) != null)
        {
            if (entry.getName().equals(fileEntry))
            {
                return zipFile;
            }
        }
        return null;
    }
}
