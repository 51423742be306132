/*
 * Names the OAuth 2.0 grant flows; client credentials is the only one.
 */
package com.wellerix.hiveserver2.jdbc.common;

/**
 * OAuth 2.0 flows.
 */
public enum OAuthFlow {
    CLIENT_CREDENTIALS
}
