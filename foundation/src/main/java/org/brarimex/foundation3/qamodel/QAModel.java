package org.brarimex.foundation3.qamodel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The quality-assurance settings of a document: named checks and their values, in order.
 */
public class QAModel {
    /**
     * Insertion order is kept, so export writes settings in the order they were read or put.
     */
    private final Map<String, String> settings = new LinkedHashMap<>();

    public Map<String, String> getSettings() {
        return settings;
    }
}
