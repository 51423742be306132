/*
 * Holds SSO SAML configuration as public mutable fields initialized from the static defaults; an
 * instance is filled in field by field, and no setter or check constrains the values.
 */
package com.wellerix.hiveserver2.hivecommon.api;

/**
 * Container for settings that (might) control the SSO SAML functionality
 */
public class SSOSAMLSettings {
  public enum SSO_SAML_AUTH_FLOW {
    BROWSER,
    TOKEN
  }

  public static final SSO_SAML_AUTH_FLOW SSO_DEFAULT_AUTH_FLOW = SSO_SAML_AUTH_FLOW.BROWSER;

  public static final int SSO_BROWSER_DEFAULT_PORT = 0;
  public static final int SSO_DEFAULT_MAX_CONSECUTIVE_AUTH_TRIES = 3;
  public static final int SSO_BROWSER_DEFAULT_TIMEOUT_SECS = 120;

  public SSO_SAML_AUTH_FLOW m_authFlow = SSO_DEFAULT_AUTH_FLOW;
  /**
   * Kept in milliseconds: 120 seconds times 1000 gives a default of 120000.
   */
  public int m_ssoBrowserTimeout = SSO_BROWSER_DEFAULT_TIMEOUT_SECS * 1000;
  public boolean m_ssoBrowserTimeoutPrecedence = false;
  /**
   * Initialized from SSO_BROWSER_DEFAULT_PORT, so it is 0 unless a caller assigns another value.
   */
  public int m_ssoLocalPort = SSO_BROWSER_DEFAULT_PORT;
  public boolean m_ssoLogSensitiveInfoForDebug = false;
  public int m_ssoMaxConsecutiveAuthTries = SSO_DEFAULT_MAX_CONSECUTIVE_AUTH_TRIES;
  
  public boolean m_ssoTestingAllowNonSSL = false;
  public boolean m_ssoTestingUseDevHeaders = false;
  public boolean m_ssoReauthUnsafeApiCalls = false;
  
  public int m_browserCloseWaitTime = 5000;
}
