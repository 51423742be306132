package com.wellerix.hiveserver2.jdbc.utils;

/**
 * Thrown where the server has no primary and foreign key API.
 */
public class HivePkFkAPINotSupportedException extends Exception {
    private static final long serialVersionUID = 1L;
}
