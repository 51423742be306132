package com.wellerix.hiveserver2.dsi.utilities;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Converts text from the server into typed values.
 */
public final class StringConverter {
    private StringConverter() {
    }

    /**
     * Parses a timestamp.
     *
     * @param value  the text.
     * @param format the format of the text, or null for yyyy-mm-dd hh:mm:ss[.f...].
     * @return the timestamp.
     * @throws IllegalArgumentException when the text does not match the format.
     */
    public static Timestamp parseTimestamp(String value, SimpleDateFormat format) {
        if (null == format) {
            return Timestamp.valueOf(value);
        }
        try {
            return new Timestamp(format.parse(value).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
