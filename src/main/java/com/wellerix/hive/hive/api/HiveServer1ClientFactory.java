/*
 * Creates HS1Client instances for Hive Server 1: it marks the settings with the server type, opens
 * a plain TSocket to the configured host and port with the configured timeout, wraps it in
 * TBinaryProtocol and passes it to HS1Client. A socket open failure is reported as
 * CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR with the Thrift exception as the cause.
 */
package com.wellerix.hive.hive.api;

import com.wellerix.hive.hivecommon.HiveJDBCSettings;
import com.wellerix.hive.hivecommon.HiveServerType;
import com.wellerix.hive.hivecommon.api.IHiveClient;
import com.wellerix.hive.hivecommon.api.IHiveClientFactory;
import com.wellerix.hive.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hive.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hive.support.ILogger;
import com.wellerix.hive.support.IWarningListener;
import com.wellerix.hive.support.exceptions.ErrorException;

import org.apache.thrift.transport.TTransportException;

public class HiveServer1ClientFactory implements IHiveClientFactory {

  @Override
  public IHiveClient createClient(HiveJDBCSettings settings, ILogger logger,
      IWarningListener warningListener) throws ErrorException {
    // This is set before connecting, so it stays set even if the socket fails to open.
    settings.m_hiveServerType = HiveServerType.HiveServer1;
    org.apache.thrift.transport.TTransport transport = new org.apache.thrift.transport.TSocket(
        settings.m_host, settings.m_port, settings.m_timeout);
    try {
      // The socket must be open before HS1Client is built, because its constructor runs statements
      // at once.
      transport.open();
    } catch (TTransportException e) {
      ErrorException retEx = HiveJDBCCommonDriver.s_HiveMessages
          .createGeneralException(
              HiveJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR
                  .name(), e.getMessage());
      retEx.initCause(e);
      throw retEx;
    }

    org.apache.thrift.protocol.TProtocol protocol = new org.apache.thrift.protocol.TBinaryProtocol(
        transport);
    return new HS1Client(settings, protocol, logger, warningListener);
  }

}
