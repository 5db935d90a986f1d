/*
 * Command-line tool that parses each given MIF file and prints its page count and overall totals
 * to standard error. main2 parses options, expands the arguments into a list of .mif files and
 * passes it to countPages, which handles the files one by one. Missing, unsupported or unparsable
 * files are reported through the progress listener and skipped. Parse failures are also written to
 * an errors file beside the input. The return value of main2 is the exit status: 0 after counting,
 * -1 for any option or no files, 2 when the listener aborts, 1 for any other failure.
 */
package org.brarimex.filters3.framemaker2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

public class MifPageCounter {
    private static final String LINE_SEPRATOR = System.lineSeparator();
    private static final String VISUAL_LINE_BORDER = "===========================================";
    private static final String MIF_FILE_EXTENSION_NO_DOT = "mif";
    private static final String ERRORS_FILE_EXTENSION = ".errors";
    private ProcessStatusListener _listener;

    public static void main(String[] args) {
        System.exit(main2(args));
    }

    public static int main2(String[] args) {
        try {
            Arguments arguments = new Arguments();
            arguments.setUsage(new String[]{"Usage: MifPageCounter file.mif [files...]", "", "Counts pages in Framemaker MIF files .", "Options:", "\t-h: show this help."});
            arguments.parseArgumentTokens(args, new char[0]);
            int c = arguments.getArguments();
            // A result other than -1 means an option was present. Even -h takes this path,
            // printing usage and returning -1 before any file is read.
            if (c != -1) {
                switch (c) {
                    default:
                        // anything other than -h is reported as an unknown option
                        if (c != 104) {
                            System.err.println(String.format(Messages.getString("ConvertMIF.2"), Character.valueOf((char) c)));
                        }
                        arguments.printUsage();
                        return -1;
                }
            }
            // Expands the plain arguments, keeping only files with the mif extension; an empty
            // result means there is nothing to count.
            List<String> fileNames = DirectoryUtils.enumerateFiles(arguments.getAllFiles(), new String[]{"mif"});
            if (fileNames.size() == 0) {
                System.err.println(Messages.getString("ConvertMIF.3"));
                arguments.printUsage();
                return -1;
            }
            MifPageCounter mifPageCounter = new MifPageCounter();
            mifPageCounter.setListener(new CommandLineListener());
            mifPageCounter.countPages(fileNames);
            return 0;
        } catch (UserAbortException e) {
            System.err.println(Messages.getString("ConvertMIF.5"));
            return 2;
        } catch (Throwable exception) {
            exception.printStackTrace();
            return 1;
        }
    }

    private static void reportPrint(StringBuffer report, int fileCount, int totalPageCount) {
        System.err.println(report);
        System.err.println(VISUAL_LINE_BORDER);
        System.err.println("Total file count: " + fileCount);
        System.err.println("Total page count for all files:" + totalPageCount);
        System.err.println(VISUAL_LINE_BORDER);
    }

    private static String createDocInfo(String fileName, int documentPageCount) {
        return fileName + " (" + documentPageCount + ")" + LINE_SEPRATOR;
    }

    /**
     * Sums the values of the document's page map. For example, values 3 and 5 give 8, and an empty
     * map gives 0.
     */
    private static int getPageCount(Document document) {
        Map<String, Integer> data = document.getPagesCount();
        Integer count = data.values().stream().mapToInt(d -> {
            return d.intValue();
        }).sum();
        return count.intValue();
    }

    /**
     * Processes files in list order. The report and totals include only files that parsed, so the
     * printed file count can be smaller than the number of names given.
     */
    private void countPages(List<String> fileNames) {
        StringBuffer report = new StringBuffer();
        int totalPageCount = 0;
        int totalWorkingFiles = 0;
        int max = fileNames.size();
        int i = 0;
        while (i < max) {
            String fileName = fileNames.get(i);
            if (!new File(fileName).exists()) {
                speak(i, max, String.format(Messages.getString("ConvertMIF.6"), fileName));
            } else {
                // The companion file name is the input path with .errors appended, e.g. a.mif
                // gives a.mif.errors.
                File errorsFile = new File(fileName + ERRORS_FILE_EXTENSION);
                File mifFile = new File(fileName);
                // Deleted before the support check, so an errors file from an earlier run never
                // survives, even for a file skipped as unsupported. deleteQuietly does nothing
                // when the file is absent.
                FileUtils.deleteQuietly(errorsFile);
                if (!ContentDetectionHelper.mifFilterSupports(mifFile)) {
                    speak(i, max, String.format(Messages.getString("ConvertMIF.10"), fileName));
                } else {
                    try {
                        Document document = new Document(mifFile);
                        int documentPageCount = getPageCount(document);
                        report.append(createDocInfo(fileName, documentPageCount));
                        totalPageCount += documentPageCount;
                        totalWorkingFiles++;
                    } catch (Throwable ex) {
                        logError(ex, errorsFile);
                        speak(i, max, String.format(Messages.getString("MifParserException.0"), fileName, ex.getMessage(), errorsFile.getAbsolutePath()));
                    }
                }
            }
            i++;
        }
        // Printed only after the loop, so no per-file lines appear until every file has been
        // tried.
        reportPrint(report, totalWorkingFiles, totalPageCount);
        speakDone(Messages.getString("ConvertMIF.8"));
    }

    /**
     * Reports progress as a percentage of the zero-based file index. For example, index 1 of 4
     * gives 100 / 4 = 25, and the first file always shows 0. The max == 0 guard avoids division by
     * zero. Without a listener, the message is dropped.
     */
    private void speak(int count, int max, String message) {
        int percentage;
        ProcessStatusListener listener = getListener();
        if (listener == null) {
            return;
        }
        if (max == 0) {
            percentage = 0;
        } else {
            percentage = ((int) (count * 100.0d)) / max;
        }
        try {
            listener.listen(count, percentage, message);
            return;
        } catch (IOException ex) {
            throw new UserAbortException();
        }
    }

    private void speakDone(String message) {
        ProcessStatusListener listener = getListener();
        if (listener == null) {
            return;
        }
        try {
            // The IOException is ignored here, unlike in speak, so a failure on the final message
            // does not turn a finished run into an abort.
            listener.listen(0, 100, message);
        } catch (IOException e) {
        }
    }

    /**
     * Appends the full stack trace in UTF-8. countPages deletes the file first, so it holds only
     * this run's error. Write failures are swallowed so logging never interrupts counting.
     */
    private void logError(Throwable exception, File errorsFile) {
        String message = ExceptionUtils.getFullStackTrace(exception);
        try (FileOutputStream fileOutputStream = new FileOutputStream(errorsFile, true);
             OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8);
             PrintWriter printWriter = new PrintWriter(outputStreamWriter)) {
            printWriter.println(message);
        } catch (IOException e) {
        }
    }

    public ProcessStatusListener getListener() {
        return this._listener;
    }

    public void setListener(ProcessStatusListener listener) {
        this._listener = listener;
    }
}
