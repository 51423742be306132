package com.wellerix.hiveserver2.jdbc.interfaces;

import java.sql.PreparedStatement;

/**
 * The prepared statements of the driver.
 */
public interface IJDBCPreparedStatement extends PreparedStatement {
}
