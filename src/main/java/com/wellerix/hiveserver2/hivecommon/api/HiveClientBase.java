package com.wellerix.hiveserver2.hivecommon.api;

import org.apache.thrift.protocol.TProtocol;

/**
 * Base of the server clients, over a Thrift protocol.
 *
 * @param <T> the buffer type that holds fetched rows.
 */
public abstract class HiveClientBase<T extends IHiveServerBuffer> implements IHiveClient<T> {
    /**
     * @return the Thrift protocol the client talks over.
     */
    protected abstract TProtocol getProtocol();
}
