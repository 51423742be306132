package com.wellerix.hiveserver2.dsi.dataengine.interfaces;

import com.wellerix.hiveserver2.support.exceptions.ErrorException;

/**
 * The result of a statement that failed, kept where the failure must not stop the caller (a
 * batch row).
 */
public interface IErrorResult {
    /**
     * @return the failure.
     */
    ErrorException getError();
}
