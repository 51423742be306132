/*
 * Holds the SSO SAML configuration as public mutable fields, each starting from a default; callers
 * read and assign the fields directly, with no validation or synchronization.
 */
package com.wellerix.hiveserver1.hivecommon.api;

/**
 * Container for settings that (might) control the SSO SAML functionality
 */
public class SSOSAMLSettings
{
    public static enum SSO_SAML_AUTH_FLOW
    {
        BROWSER,
        TOKEN
    }

    public static final SSO_SAML_AUTH_FLOW SSO_DEFAULT_AUTH_FLOW = SSO_SAML_AUTH_FLOW.BROWSER;

    public static final int SSO_BROWSER_DEFAULT_PORT = 0;
    public static final int SSO_DEFAULT_MAX_CONSECUTIVE_AUTH_TRIES = 3;
    public static final int SSO_BROWSER_DEFAULT_TIMEOUT_SECS = 120;

    public SSO_SAML_AUTH_FLOW m_authFlow = SSO_DEFAULT_AUTH_FLOW;
    /**
     * Stored in milliseconds, unlike the seconds constant: the default of 120 seconds becomes 120
     * * 1000 = 120000.
     */
    public int m_ssoBrowserTimeout = SSO_BROWSER_DEFAULT_TIMEOUT_SECS * 1000;
    public boolean m_ssoBrowserTimeoutPrecedence = false;
    public int m_ssoLocalPort = SSO_BROWSER_DEFAULT_PORT;
    public boolean m_ssoLogSensitiveInfoForDebug = false;
    /**
     * Starts at 3; nothing here checks that an assigned value is positive.
     */
    public int m_ssoMaxConsecutiveAuthTries = SSO_DEFAULT_MAX_CONSECUTIVE_AUTH_TRIES;

    public boolean m_ssoTestingAllowNonSSL = false;
    public boolean m_ssoTestingUseDevHeaders = false;
    public boolean m_ssoReauthUnsafeApiCalls = false;

    public int m_browserCloseWaitTime = 5000;
}
