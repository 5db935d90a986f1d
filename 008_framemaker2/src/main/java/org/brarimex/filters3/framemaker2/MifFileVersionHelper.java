package org.brarimex.filters3.framemaker2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation.locale.Locale;

public class MifFileVersionHelper {

    /**
     * Takes the major version after an optional UTF-8 BOM, so "<MIFFile 2019.1>" gives "2019".
     */
    private static Pattern MIF_FILE_START_PATTERN = Pattern.compile("^\uFEFF?<MIFFile (\\d+)(\\.\\d+)?>"); //$NON-NLS-1$

    /**
     * Throws MifParseException when the first line has no MIFFile header, including when it could
     * not be read.
     */
    public static String getFileVersion(File file) throws MifParseException {
        Matcher matcher = MIF_FILE_START_PATTERN.matcher(getFirstLine(file));
        if (matcher.find()) {
            return matcher.group(1);
        }
        throw new MifParseException(Messages.getString("MifFileVersionHelper.0")); //$NON-NLS-1$

    }

    /**
     * Check to see if the file supports a specific locale.
     * 
     * @return true if the language is supported in this version of Framemaker.
     */
    public static boolean supportsLanguage(Document document, Locale targetLocale) {
        if (document == null) {
            throw new IllegalArgumentException(Messages.getString("MifFileVersionHelper.1")); //$NON-NLS-1$
        }
        if (targetLocale == null) {
            throw new IllegalArgumentException(Messages.getString("MifFileVersionHelper.2")); //$NON-NLS-1$
        }

        // Arabic and Hebrew are accepted only for the listed document versions; every other locale
        // is always accepted.
        if (targetLocale.isArabic() || targetLocale.isHebrew()) {
            String version = document.getDocumentVersion();
            if (version.equals("2015") //$NON-NLS-1$
                    || version.equals("2017") //$NON-NLS-1$
                    || version.equals("2019") //$NON-NLS-1$
                    || version.equals("2020") //$NON-NLS-1$
                    || version.equals("2022")) { //$NON-NLS-1$
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Reads the first line of the file as UTF-8; returns an empty string on I/O failure.
     */
    private static String getFirstLine(File file) {
        try (FileInputStream fis = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(isr);
                Scanner scanner = new Scanner(br);) {

            // Scanner.nextLine throws NoSuchElementException on an empty file, so an empty file
            // gives an empty string.
            return scanner.hasNextLine() ? scanner.nextLine() : ""; //$NON-NLS-1$
        } catch (IOException e) {
            return ""; //$NON-NLS-1$
        }
    }

}
