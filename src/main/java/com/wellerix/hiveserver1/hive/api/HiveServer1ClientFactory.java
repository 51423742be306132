/*
 * Opens a plain Thrift binary-protocol socket to the configured host and port and wraps it in an
 * HS1Client, marking the settings as HiveServer1 first. Transport failures become ErrorExceptions
 * keyed as connection transport errors. The factory reports no support for any service discovery
 * mode.
 */
package com.wellerix.hiveserver1.hive.api;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import com.wellerix.hiveserver2.hivecommon.HiveJDBCSettings;
import com.wellerix.hiveserver2.hivecommon.HiveServerType;
import com.wellerix.hiveserver2.hivecommon.ServiceDiscoveryMode;
import com.wellerix.hiveserver2.hivecommon.api.IHiveClient;
import com.wellerix.hiveserver2.hivecommon.api.IHiveClientFactory;
import com.wellerix.hiveserver2.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hiveserver2.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.IWarningListener;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

/**
 * HiveServer1 implementation of client factory class.
 */
public class HiveServer1ClientFactory implements IHiveClientFactory {
    @Override
    public IHiveClient createClient(final HiveJDBCSettings settings, final ILogger log,
                                    IWarningListener warningListener) throws ErrorException {
        TTransport transport;
        TBinaryProtocol protocol;

        // The HiveServer type is not set by the connection, so it is
        // set here.
        settings.m_hiveServerType = HiveServerType.HiveServer1;

        try {
            // Passes the configured timeout to TSocket, which bounds blocking socket operations.
            transport = new TSocket(settings.m_host, settings.m_port, settings.m_timeout);
            transport.open();
            protocol = new TBinaryProtocol(transport);
            // The socket is already open when the client receives the protocol.
            return new HS1Client(settings, protocol, log, warningListener);
        } catch (TTransportException e) {
            ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR.name(), e.getMessage());
            // Chaining the TTransportException keeps the underlying socket failure visible to
            // callers beyond its message text.
            errorException.initCause(e);
            throw errorException;
        }
    }

    /**
     * Returning false for every mode stops the connection from switching to ZooKeeper discovery.
     */
    @Override
    public boolean supportServiceDiscoveryMode(ServiceDiscoveryMode serviceDiscoveryMode, final ILogger log) {
        // HiveServer1 does not support service discovery modes.
        return false;
    }
}
