package com.wellerix.hiveserver2.hivecommon.api;

import com.wellerix.hiveserver2.support.exceptions.ErrorException;

/**
 * Holds the server buffer of an operation and whether the last fetch gave rows.
 *
 * @param <T> the buffer type of the client.
 */
public class RowsetBuffer<T extends IHiveServerBuffer> {
    private final T m_buffer;

    /**
     * Whether the last fetch put rows into the buffer.
     */
    public boolean m_bufferHasMoreRows;

    /**
     * @param buffer the server buffer.
     */
    public RowsetBuffer(T buffer) {
        m_buffer = buffer;
    }

    /**
     * @return the server buffer.
     */
    public T getBuffer() {
        return m_buffer;
    }

    /**
     * Prepares the newly fetched rows for reading.
     *
     * @throws ErrorException when the rows cannot be read.
     */
    public void initializeBuffer() throws ErrorException {
        m_buffer.initializeBuffer();
    }
}
