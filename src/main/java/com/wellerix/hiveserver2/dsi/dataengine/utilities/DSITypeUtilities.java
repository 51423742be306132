package com.wellerix.hiveserver2.dsi.dataengine.utilities;

/**
 * Helpers for moving typed data into DataWrapper.
 */
public final class DSITypeUtilities {
    private DSITypeUtilities() {
    }

    /**
     * Puts up to maxSize characters of value, from offset on, into the wrapper as VARCHAR.
     *
     * @param value   the text.
     * @param out     receives the text.
     * @param offset  the first character to put.
     * @param maxSize the most characters to put; 0 or less puts all.
     * @return true when characters are left after the ones put.
     */
    public static boolean outputVarCharStringData(String value, DataWrapper out, long offset, long maxSize) {
        int start = (int) Math.min(offset, value.length());
        int end = maxSize <= 0 ? value.length() : (int) Math.min(value.length(), start + maxSize);
        out.setVarChar(value.substring(start, end));
        return end < value.length();
    }
}
