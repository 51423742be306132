package com.wellerix.hiveserver2.hivecommon.dataengine;

/**
 * Supplies a platform's custom scalar functions.
 */
public interface IHiveCustomScalarFnFactory {
}
