package com.ixnemex.util.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateConverter
{
    // #
    // #  Format che validerà una stringa che rappresenti una data
    // #  in uno dei formati: yyyyMMdd, yyyy.MM.dd
    // #
    private static final String[] myDateFormats = {"yyyyMMdd HH:mm:ss", "yyyy.MM.dd HH:mm:ss", "yyyyMMdd HH:mm", "yyyy.MM.dd HH:mm", "yyyy.MM.dd", "yyyyMMdd", "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss"};

    // #
    // #  Conversion
    // #

    public static Date toDate(String date)
    {
        // # ==================================================================
        // #  Converte una stringa data in data.
        // #  formati di data supportati:
        // #  yyyyMMdd HH:mm:ss, yyyy.MM.dd HH:mm:ss, yyyyMMdd HH:mm, yyyy.MM.dd HH:mm, yyyy.MM.dd, yyyyMMdd, yyyy-MM-dd, yyyy-MM-dd HH:mm:ss
        // # ------------------------------------------------------------------

        final int maxindex = myDateFormats.length;
        // Patterns are tried in array order and the first that parses wins. Dates are read in the
        // system default time zone.
        for (int i = 0; i < maxindex; i++) {
            try {
                final SimpleDateFormat format = new SimpleDateFormat((String)myDateFormats[i]);
                // Strict parsing rejects out-of-range fields such as month 13 instead of rolling
                // them over.
                format.setLenient(false);
                final Date d = format.parse((String)date);
                return d;
            } catch (final ParseException e) {
                // IGNORA
            }
        }
        // Reached only when no pattern matches.
        return null;
    }

}
