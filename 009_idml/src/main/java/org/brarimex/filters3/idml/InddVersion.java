/*
 * Prints the InDesign release for each given INDD file by reading fields near the start of the
 * binary file. main2 checks the command line and passes the matched names to retrieveVersion,
 * which skips missing files and prints one "name: version" line per file. getInddVersion compares
 * a 16-byte header and reads a byte that selects the byte order. It then reads the major and minor
 * numbers with readInt and turns them into a release name. No state is kept between files.
 */
package org.brarimex.filters3.idml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

public class InddVersion
{
    private static final String EXTENSION = "indd";

    public static void main(String[] argv)
    {
        System.exit(main2(argv));
    }

    /**
     * Exit status is 0 on success and 2 on UserAbortException. It is 1 for any option (including
     * -h), for no matching files, or for an unexpected error.
     */
    public static int main2(String[] argv)
    {
        try
        {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                    "Usage: InddVersion file.indd[files...]",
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
            fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] { EXTENSION });
            int count = fileNames.size();
            if (count == 0)
            {
                System.err.println("No input files found.\n");
                getopt.printUsage();
                return 1;
            }

            InddVersion version = new InddVersion();
            version.retrieveVersion(fileNames);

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

    public void retrieveVersion(List<String> fileNames)
    {
        if (CollectionUtils.isEmpty(fileNames))
        {
            return;
        }

        for (String fileName : fileNames)
        {
            if (!(new File(fileName)).exists())
            {
                System.err.println("File " + fileName + " does not exist, skipping.");
                continue;
            }

            try
            {
                String version = getInddVersion(fileName);
                // A file whose header does not match prints as "name: null".
                System.out.println(fileName + ": " + version);
            }
            catch (Exception ex)
            {
                System.err.println(ex);
            }
        }
    }

    /**
     * Reads 16 header bytes at offsets 0-15, skips 8, takes the byte-order byte at offset 24 and
     * skips 4 more. It then reads the major version from offsets 29-32 and the minor from 33-36.
     * Returns null when the header differs or when an IOException is caught and printed.
     */
    public String getInddVersion(String filename) throws Exception
    {
        String version = null;
        FileInputStream stream = new FileInputStream(filename);
        try
        {
            final byte[] refHeader = new byte[] {
                    0x06,
                    0x06,
                    (byte) 0xED,
                    (byte) 0xF5,
                    (byte) 0xD8,
                    0x1D,
                    0x46,
                    (byte) 0xE5,
                    (byte) 0xBD,
                    0x31,
                    (byte) 0xEF,
                    (byte) 0xE7,
                    (byte) 0xFE,
                    0x74,
                    (byte) 0xB7,
                    0x1D
            };
            byte[] header = new byte[16];
            stream.read(header);
            // Any difference from the reference header means the file is not handled, and null is
            // returned.
            if (!Arrays.equals(refHeader, header))
            {
                return null;
            }

            // skip 8 unknown bytes
            byte[] ignore = new byte[8];
            stream.read(ignore);

            // byte #24 = endian
            byte[] endian = new byte[1];
            stream.read(endian);

            // skip #25-28
            ignore = new byte[4];
            stream.read(ignore);

            int versionMajor = readInt(stream, endian[0]);
            int versionMinor = readInt(stream, endian[0]);

            // Majors 3 to 8 become "CS" plus the major minus 2, with the minor appended when
            // non-zero: major 7 with minor 5 gives "CS5.5", and major 6 with minor 0 gives "CS4".
            if (versionMajor >= 3)
            {
                if (versionMajor == 9)
                {
                    version = "CC (CS7)";
                }
                else if (versionMajor == 10)
                {
                    version = "CC 2014 (CS8)";
                }
                else if (versionMajor > 10)
                {
                    version = "> CC 2014";
                }
                else
                {
                    version = "CS" + (versionMajor - 2);
                    if (versionMinor != 0)
                    {
                        version += "." + versionMinor;
                    }
                }
            }
            else
            {
                version = "Older than CS3?";
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            IOUtils.closeQuietly(stream);
        }
        return version;
    }

    /**
     * Reads four bytes and combines them most significant first when the endian byte is 2,
     * otherwise least significant first. For bytes 00 00 00 07 that gives 7 with endian 2, and
     * 117440512 (7 << 24) with any other value.
     */
    private int readInt(InputStream stream, byte endian) throws IOException
    {
        byte buffer[] = new byte[4];
        stream.read(buffer);

        // Big-endian byte order
        if (endian == 2)
        {
            return buffer[3] + (buffer[2] << 8) + (buffer[1] << 16) + (buffer[0] << 24);
        }
        else
        {
            return buffer[0] + (buffer[1] << 8) + (buffer[2] << 16) + (buffer[3] << 24);
        }
    }
}
