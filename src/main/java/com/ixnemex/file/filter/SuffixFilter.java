/*
 * Accepts file names that end in any one of a set of extensions. The constructors give each suffix
 * a leading dot and, when case-insensitive, lower-case it. accept lower-cases the name in the same
 * way and then tests the suffixes in turn.
 */
package com.ixnemex.file.filter;

import java.io.File;
import java.io.FilenameFilter;

public class SuffixFilter implements FilenameFilter {

    String[] suffixes;
    protected boolean caseInsensitive = true;


    public SuffixFilter(String arg) {
        this(new String[]{arg}, true);
    }

    public SuffixFilter(String... args) {
        this(args, true);
    }


    /**
     * The caller's array is rewritten in place and kept as the field, so "jpg" becomes ".jpg" in
     * that array too.
     */
    public SuffixFilter(String[] args, boolean caseInsensitive) {
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith(".")) args[i] = "." + args[i];
            if (caseInsensitive) args[i] = args[i].toLowerCase();
        }
        suffixes = args;
        this.caseInsensitive = caseInsensitive;

    }

    @Override
    public boolean accept(File dir, String name) {
        if (caseInsensitive) name = name.toLowerCase();
        for (int i = 0; i < suffixes.length; i++) {
            if (name.endsWith(suffixes[i])) {
                return true;
            }
        }
        return false;
    }

}
