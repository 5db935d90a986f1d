package org.brarimex.foundation3.io.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Expands the file arguments of a command line.
 */
public final class DirectoryUtils {
    private DirectoryUtils() {
    }

    /**
     * Replaces every folder in the list by the files below it (recursively, sorted by name) whose
     * extension is one of the given extensions (case-insensitive; null accepts all). Other names
     * are kept as given, whether they exist or not, when their extension is one of them.
     *
     * @param names file and folder names
     * @param extensions extensions with or without the dot, for example {"srt"}
     * @return the file names
     */
    public static List<String> enumerateFiles(List<String> names, String[] extensions) {
        List<String> result = new ArrayList<>();
        for (String name : names) {
            File file = new File(name);
            // Relative names resolve against the working directory.
            if (file.isDirectory()) {
                addFiles(file, extensions, result);
            } else if (hasExtension(name, extensions)) {
                result.add(name);
            }
        }
        return result;
    }

    private static void addFiles(File folder, String[] extensions, List<String> result) {
        File[] children = folder.listFiles();
        // listFiles gives null for an unreadable folder or on an I/O error; such a folder adds
        // nothing and raises no error.
        if (children == null) {
            return;
        }
        // File compares by path name, so case-sensitivity follows the platform.
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                addFiles(child, extensions, result);
            } else if (hasExtension(child.getName(), extensions)) {
                result.add(child.getPath());
            }
        }
    }

    private static boolean hasExtension(String name, String[] extensions) {
        if (extensions == null) {
            return true;
        }
        // Locale.ROOT keeps the match independent of the default locale.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            String suffix = extension.toLowerCase(Locale.ROOT);
            // "srt" and ".srt" both become ".srt". "a.SRT" matches, but a name that is just "srt"
            // does not.
            if (lower.endsWith(suffix.startsWith(".") ? suffix : "." + suffix)) {
                return true;
            }
        }
        return false;
    }
}
