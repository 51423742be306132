package com.wellerix.hiveserver2.hivecommon.api;

/**
 * Lets a client call back into the statement executor that runs it.
 */
public interface IExecutorUtility {
}
