package org.brarimex.foundation3.core.utils;

/**
 * Reads the version of a jar from its manifest.
 */
public final class VersionManager {
    private VersionManager() {
    }

    /**
     * @param className a class in the jar
     * @return the Implementation-Version of the jar that holds the class, or "unknown"
     */
    public static String getJarVersion(String className) {
        try {
            // Class.forName also initializes the class. The version is null when the class is not
            // loaded from a jar whose manifest has that entry.
            Package p = Class.forName(className).getPackage();
            String version = p == null ? null : p.getImplementationVersion();
            return version == null ? "unknown" : version;
        } catch (ClassNotFoundException | LinkageError ex) {
            return "unknown";
        }
    }
}
