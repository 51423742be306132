package com.wellerix.hiveserver2.dsi.dataengine.interfaces.future;

import java.sql.Array;

/**
 * An array value that a data sink can take.
 */
public interface IJDBCArray extends Array {
}
