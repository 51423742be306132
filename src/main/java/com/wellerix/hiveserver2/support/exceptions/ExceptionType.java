package com.wellerix.hiveserver2.support.exceptions;

/**
 * The category of SQLException to create.
 */
public enum ExceptionType {
    DEFAULT,
    DATA,
    FEATURE_NOT_IMPLEMENTED,
    NON_TRANSIENT,
    TRANSIENT
}
