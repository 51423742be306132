package com.wellerix.hiveserver2.dsi.exceptions;

import com.wellerix.hiveserver2.support.exceptions.ErrorException;

/**
 * Thrown when an operation stops because it was canceled.
 */
public class OperationCanceledException extends ErrorException {
    private static final long serialVersionUID = 1L;

    /**
     * @param messageKey the message key.
     * @param message    the formatted message.
     */
    public OperationCanceledException(String messageKey, String message) {
        super(messageKey, message);
    }
}
