package com.wellerix.hiveserver2.dsi.dataengine.utilities;

/**
 * Values generated for a single run's parameters. This driver generates none: an instance only
 * marks a single run, where null marks a batch (see IExecution.execute).
 */
public class ParameterGeneratedValues {
}
