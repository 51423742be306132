package com.wellerix.hiveserver2.hivecommon.api;

import com.wellerix.hiveserver2.hivecommon.AuthMech;
import com.wellerix.hiveserver2.hivecommon.HiveJDBCSettings;
import com.wellerix.hiveserver2.hivecommon.ServiceDiscoveryMode;
import com.wellerix.hiveserver2.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hiveserver2.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.IWarningListener;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TSaslClientTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.SaslException;
import java.util.Collections;

/**
 * HiveServer2 implementation of the client factory: binary or SASL PLAIN transports.
 */
public class HiveServer2ClientFactory implements IHiveClientFactory {
    @Override
    public IHiveClient createClient(HiveJDBCSettings settings, ILogger log, IWarningListener warningListener)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(log, settings.m_host, settings.m_port);
        AuthMech authMech = null == settings.m_authMech
                ? settings.m_platformVersionUtils.resolveDefaultAuthMech(settings) : settings.m_authMech;
        switch (authMech) {
            case SASL_KERBEROS:
            case OAUTH_2:
            case SAML_2_0:
            case JWT:
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.CONN_AUTH_MECH_NOT_SUPPORTED.name(), authMech.name());
            default:
                break;
        }
        try {
            TTransport transport = openSocket(settings);
            if (AuthMech.NOAUTH != authMech && AuthMech.NOAUTH_SSL != authMech) {
                String uid = null == settings.m_uid ? settings.m_platformDefaultUID : settings.m_uid;
                String pwd = null == settings.m_pwd ? "" : settings.m_pwd;
                transport = new TSaslClientTransport("PLAIN", null, null, null, Collections.emptyMap(),
                        callbacks -> {
                            for (Callback callback : callbacks) {
                                if (callback instanceof NameCallback) {
                                    ((NameCallback) callback).setName(uid);
                                } else if (callback instanceof PasswordCallback) {
                                    ((PasswordCallback) callback).setPassword(pwd.toCharArray());
                                }
                            }
                        }, transport);
                transport.open();
            }
            return new HS2Client(settings, transport, log, warningListener);
        } catch (TTransportException | SaslException e) {
            ErrorException e1 = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR.name(), e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * Opens the socket to the server, over TLS when SSL is on.
     */
    private static TTransport openSocket(HiveJDBCSettings settings) throws TTransportException {
        if (!settings.m_serverSSLSettings.m_enableSSL) {
            TSocket socket = new TSocket(settings.m_host, settings.m_port, settings.m_timeout);
            socket.open();
            return socket;
        }
        if (null == settings.m_serverSSLSettings.m_trustStore) {
            return TSSLTransportFactory.getClientSocket(settings.m_host, settings.m_port, settings.m_timeout);
        }
        TSSLTransportFactory.TSSLTransportParameters params = new TSSLTransportFactory.TSSLTransportParameters();
        params.setTrustStore(settings.m_serverSSLSettings.m_trustStore, settings.m_serverSSLSettings.m_trustStorePwd);
        return TSSLTransportFactory.getClientSocket(settings.m_host, settings.m_port, settings.m_timeout, params);
    }

    @Override
    public boolean supportServiceDiscoveryMode(ServiceDiscoveryMode serviceDiscoveryMode, ILogger log) {
        return false;
    }
}
