package com.wellerix.hive.hive.api;

import com.wellerix.hive.hivecommon.HiveJDBCSettings;
import com.wellerix.hive.hivecommon.api.HiveServer2ClientFactory;
import com.wellerix.hive.hivecommon.api.IHiveClient;
import com.wellerix.hive.support.ILogger;
import com.wellerix.hive.support.IWarningListener;
import com.wellerix.hive.support.exceptions.ErrorException;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * Factory that returns {@link ExtendedHS2Client}.
 */
public class ExtendedHS2Factory extends HiveServer2ClientFactory {

    /**
     * Creates a {@link ExtendedHS2Client}.
     *
     * @param settings Hive JDBC settings.
     * @param log      For logging
     * @param listener Warning listener
     * @return A {@link ExtendedHS2Client} instance.
     * @throws ErrorException If the client cannot be created.
     */
    @Override
    public IHiveClient createClient(HiveJDBCSettings settings, ILogger log, IWarningListener listener)
            throws ErrorException {
        // The transport is built from the settings before the client exists, so a failure to build
        // it surfaces as an ErrorException and no client is constructed.
        TTransport transport = createTransport(settings, log);
        // The client speaks the Thrift binary protocol over that transport; the server end must
        // use the same protocol.
        return new ExtendedHS2Client(settings, new TBinaryProtocol(transport), log, listener);
    }
}
