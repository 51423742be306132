package com.wellerix.hiveserver2.dsi.exceptions;

import com.wellerix.hiveserver2.support.exceptions.ErrorException;

/**
 * Thrown by a data sink for a value whose type it cannot take.
 */
public class IncorrectTypeException extends ErrorException {
    private static final long serialVersionUID = 1L;

    /**
     * @param messageKey the message key.
     * @param message    the formatted message.
     */
    public IncorrectTypeException(String messageKey, String message) {
        super(messageKey, message);
    }
}
