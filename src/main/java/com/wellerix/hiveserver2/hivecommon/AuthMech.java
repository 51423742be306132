package com.wellerix.hiveserver2.hivecommon;

/**
 * Authentication mechanisms, named by the AuthMech connection setting.
 */
public enum AuthMech {
    NOAUTH,
    SASL_KERBEROS,
    SASL_PLAIN_UID,
    UIDPWD,
    NOAUTH_SSL,
    SASL_PLAIN_UIDPWD_SSL,
    OAUTH_2,
    SAML_2_0,
    JWT,
}
