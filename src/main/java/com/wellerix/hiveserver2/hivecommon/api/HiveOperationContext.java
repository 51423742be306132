package com.wellerix.hiveserver2.hivecommon.api;

/**
 * The handle of one operation running on the server.
 */
public class HiveOperationContext {
    /**
     * Whether the server may still have rows for this operation.
     */
    public boolean m_serverHasMoreRows = true;

    /**
     * The server's handle of the operation (HiveServer2), or null.
     */
    public Object m_operationHandle;
}
