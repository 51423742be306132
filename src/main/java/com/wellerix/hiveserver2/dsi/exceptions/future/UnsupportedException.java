package com.wellerix.hiveserver2.dsi.exceptions.future;

import com.wellerix.hiveserver2.support.exceptions.ErrorException;

/**
 * Thrown for a feature the DSI layer does not support.
 */
public class UnsupportedException extends ErrorException {
    private static final long serialVersionUID = 1L;

    /**
     * @param messageKey the message key.
     * @param message    the formatted message.
     */
    public UnsupportedException(String messageKey, String message) {
        super(messageKey, message);
    }
}
