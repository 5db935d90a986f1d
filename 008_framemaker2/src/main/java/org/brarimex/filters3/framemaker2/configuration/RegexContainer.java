/*
 * Keeps one compiled Pattern per thread: setRegex stores it for the calling thread only, and
 * getRegex returns null in any thread that never set one.
 */
package org.brarimex.filters3.framemaker2.configuration;

import java.util.regex.Pattern;

/**
 * Support class to house a regex
 */
public class RegexContainer {
    private static final ThreadLocal<Pattern> _regexPattern = new ThreadLocal<>();

    public static Pattern getRegex() {
        return _regexPattern.get();
    }

    public static void setRegex(Pattern pattern) {
        _regexPattern.set(pattern);
    }
}
