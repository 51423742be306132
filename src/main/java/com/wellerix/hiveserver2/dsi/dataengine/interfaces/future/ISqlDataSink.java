package com.wellerix.hiveserver2.dsi.dataengine.interfaces.future;

/**
 * Takes the value of one parameter of an execution.
 */
public interface ISqlDataSink {
}
