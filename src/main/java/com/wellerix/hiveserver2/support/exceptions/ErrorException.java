package com.wellerix.hiveserver2.support.exceptions;

/**
 * The checked exception of the driver's DSI layer, carrying the key of its message.
 */
public class ErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String m_messageKey;

    /**
     * @param messageKey the message key.
     * @param message    the formatted message.
     */
    public ErrorException(String messageKey, String message) {
        super(message);
        m_messageKey = messageKey;
    }

    /**
     * @return the message key.
     */
    public String getMessageKey() {
        return m_messageKey;
    }
}
