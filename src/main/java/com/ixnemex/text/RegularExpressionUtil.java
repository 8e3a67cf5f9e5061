package com.ixnemex.text;

import java.util.regex.Pattern;

public class RegularExpressionUtil {

    private static final String theSpecials = "\\.[]{}()+?^$|";

    /**
     * Turns a simple pattern, where '*' stands for any text, into a regular expression. Every
     * other character that is special in a regular expression is escaped with a backslash.
     */
    public static Pattern compilePatternFromSimplePattern(String simplePattern) {
        StringBuilder sb = new StringBuilder();
        for (char c : simplePattern.toCharArray()) {
            if (c == '*') {
                sb.append(".*");
            }
            else {
                if (theSpecials.indexOf(c) >= 0) {
                    sb.append('\\');
                }
                sb.append(c);
            }
        }
        return Pattern.compile(sb.toString());
    }
}
