package com.wellerix.hiveserver2.support;

import com.wellerix.hiveserver2.support.exceptions.ErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Message texts of one component, read from a properties file with one line per message key.
 */
public class MessageSource {
    private final Properties m_messages = new Properties();

    /**
     * @param resource the class path resource of the properties file.
     */
    public MessageSource(String resource) {
        try (InputStream in = MessageSource.class.getResourceAsStream(resource)) {
            if (null == in) {
                throw new IOException(resource);
            }
            m_messages.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Message file missing: " + resource, e);
        }
    }

    /**
     * Formats the message of a key with its parameters ({0}, {1}, ...).
     *
     * @param key    the message key.
     * @param params the parameters.
     * @return the message text, or the key itself when the file has no such key.
     */
    public String getMessage(String key, Object... params) {
        String text = m_messages.getProperty(key);
        return null == text ? key : MessageFormat.format(text, params);
    }

    /**
     * Creates an ErrorException, without a cause, carrying the message of a key.
     *
     * @param key    the message key.
     * @param params the parameters.
     * @return the exception.
     */
    public ErrorException createGeneralException(String key, String... params) {
        return new ErrorException(key, getMessage(key, (Object[]) params));
    }
}
