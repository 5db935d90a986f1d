/*
 * Builds one case-insensitive regex matching an emoji at the start of the input, either a
 * colon-wrapped name or a text emoticon; each of the two alternatives carries its own ^ anchor.
 */
package org.commonmark.internal.util;

import java.util.regex.Pattern;

public class EmojiPattern {
    public static Pattern createEmojiPattern() {
        StringBuffer sb = new StringBuffer();
        sb.append(classEmojiPatternText());
        sb.append("|");
        sb.append(createShortcutEmojiPatternText());
        String patternText = sb.toString();
        Pattern emojiPattern = Pattern.compile(patternText, Pattern.CASE_INSENSITIVE);
        return emojiPattern;
    }

    private static String classEmojiPatternText() {
        StringBuffer sb = new StringBuffer();
        sb.append("^:(");
        sb.append("[a-z0-9_]+");
        sb.append("|");
        sb.append("u[0-9a-z]{4}");
        sb.append("|");
        // Besides names, the colon form accepts :+1: and :-1:.
        sb.append("[\\+\\-]1");
        sb.append("):");

        return sb.toString();
    }
    private static String createShortcutEmojiPatternText() {
        StringBuffer sb = new StringBuffer();
        sb.append("^(");
        sb.append(":\\-?(\\)|\\()");
        sb.append("|");
        sb.append("8\\-\\)");
        sb.append("|");
        sb.append(";(\\)|\\()");
        sb.append("|");
        sb.append(":D");
        sb.append("|");
        sb.append(":@");
        sb.append("|");
        sb.append(":'\\(");
        sb.append("|");
        sb.append(":'\\)");
        sb.append("|");
        // The lookahead requires a following space without consuming it, so ':P ' matches ':P' but
        // ':P' at the end of input does not; CASE_INSENSITIVE also admits ':p'.
        sb.append(":[OoP/\\*|$](?=[ ])");
        sb.append("|");
        // Matches <3, </3 and <\3.
        sb.append("<(/|\\\\)?3");
        sb.append(")");

        return sb.toString();
    }
}
