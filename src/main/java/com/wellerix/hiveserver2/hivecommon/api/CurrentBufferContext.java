package com.wellerix.hiveserver2.hivecommon.api;

/**
 * Where a result set stands: its buffer, the row in the buffer and the column types.
 */
public class CurrentBufferContext {
    public short[] m_columnTypes;
    public RowsetBuffer<? extends IHiveServerBuffer> m_currentBuffer;
    public int m_currentRowInBuffer;
}
