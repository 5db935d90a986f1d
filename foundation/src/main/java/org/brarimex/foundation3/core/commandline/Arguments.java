package org.brarimex.foundation3.core.commandline;

import java.util.ArrayList;
import java.util.List;

/**
 * Getopt-style command-line parsing. Options are single letters after '-' and may be grouped
 * ("-ab"); a letter declared as taking a parameter takes the rest of its token or else the next
 * token ("-cfile" or "-c file"). Option parsing stops at the first token that is not an option,
 * or after "--"; everything from there on are files.
 */
public class Arguments {
    private String[] usage = new String[0];
    private final List<Character> options = new ArrayList<>();
    private final List<String> parameters = new ArrayList<>();
    private final List<String> files = new ArrayList<>();
    private int next;
    private String parameter;

    public void setUsage(String[] usage) {
        this.usage = usage;
    }

    /**
     * Prints the usage lines to stderr.
     */
    public void printUsage() {
        for (String line : usage) {
            System.err.println(line);
        }
    }

    /**
     * Splits the command line into options, their parameters and files.
     *
     * @param argv the command line
     * @param withParameter the option letters that take a parameter
     */
    public void parseArgumentTokens(String[] argv, char[] withParameter) {
        // The results of an earlier parse are cleared, so one instance can parse again.
        options.clear();
        parameters.clear();
        files.clear();
        next = 0;
        parameter = null;

        int i = 0;
        for (; i < argv.length; i++) {
            String token = argv[i];
            // "--" itself is consumed and does not count as a file.
            if ("--".equals(token)) {
                i++;
                break;
            }
            // A lone "-", or a token without a leading '-', ends the options and becomes the first
            // file.
            if (token.length() < 2 || token.charAt(0) != '-') {
                break;
            }
            for (int k = 1; k < token.length(); k++) {
                char c = token.charAt(k);
                options.add(c);
                // A letter that takes a parameter ends its token. For example, "-abc" with b
                // taking a parameter gives a, then b with "c".
                if (takesParameter(withParameter, c)) {
                    if (k + 1 < token.length()) {
                        parameters.add(token.substring(k + 1));
                    } else if (i + 1 < argv.length) {
                        // The next token is taken even if it starts with '-': "-c -x" gives c the
                        // parameter "-x".
                        parameters.add(argv[++i]);
                    } else {
                        // A parameter missing at the end of the line is recorded as null.
                        parameters.add(null);
                    }
                    break;
                }
                // parameters stays index-aligned with options, one entry per letter.
                parameters.add(null);
            }
        }
        for (; i < argv.length; i++) {
            files.add(argv[i]);
        }
    }

    private static boolean takesParameter(char[] withParameter, char c) {
        if (withParameter != null) {
            for (char p : withParameter) {
                if (p == c) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the next option letter (also a letter no caller knows), or -1 after the last option
     */
    public int getArguments() {
        if (next >= options.size()) {
            parameter = null;
            return -1;
        }
        // The parameter must be read before next is advanced.
        parameter = parameters.get(next);
        return options.get(next++);
    }

    /**
     * @return the parameter of the option last returned by getArguments, or null if it has none
     */
    public String getStringParameter() {
        return parameter;
    }

    /**
     * @return the arguments that follow the options
     */
    public List<String> getAllFiles() {
        // A copy, so callers cannot change the parsed result.
        return new ArrayList<>(files);
    }
}
