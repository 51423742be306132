package com.wellerix.hiveserver2.dsi.exceptions;

import com.wellerix.hiveserver2.exceptions.ExceptionConverter;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

/**
 * Thrown when a stream parameter cannot be used: already consumed, or unreadable.
 */
public class InputOutputException extends ErrorException {
    private static final long serialVersionUID = 1L;

    private final int m_errorCode;

    /**
     * @param errorCode  the vendor error code.
     * @param messageKey the name of a JDBCMessageKey, whose text becomes the message.
     */
    public InputOutputException(int errorCode, String messageKey) {
        super(messageKey, ExceptionConverter.getInstance().getMessage(messageKey));
        m_errorCode = errorCode;
    }

    /**
     * @return the vendor error code.
     */
    public int getErrorCode() {
        return m_errorCode;
    }
}
