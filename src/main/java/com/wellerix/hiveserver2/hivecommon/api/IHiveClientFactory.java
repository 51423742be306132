package com.wellerix.hiveserver2.hivecommon.api;

import com.wellerix.hiveserver2.hivecommon.HiveJDBCSettings;
import com.wellerix.hiveserver2.hivecommon.ServiceDiscoveryMode;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.IWarningListener;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

/**
 * Makes the client of one kind of server.
 */
public interface IHiveClientFactory {
    /**
     * Connects to the server and opens a session.
     *
     * @param settings        the connection settings.
     * @param log             the connection log.
     * @param warningListener the connection's warning listener.
     * @return the client.
     * @throws ErrorException when the server cannot be reached or refuses the session.
     */
    IHiveClient createClient(HiveJDBCSettings settings, ILogger log, IWarningListener warningListener)
            throws ErrorException;

    /**
     * @param serviceDiscoveryMode the mode.
     * @param log                  the connection log.
     * @return whether the factory can find servers in that mode.
     * @throws ErrorException when it cannot tell.
     */
    boolean supportServiceDiscoveryMode(ServiceDiscoveryMode serviceDiscoveryMode, ILogger log)
            throws ErrorException;
}
