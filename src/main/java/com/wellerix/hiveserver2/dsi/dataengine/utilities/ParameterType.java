package com.wellerix.hiveserver2.dsi.dataengine.utilities;

/**
 * The direction of a parameter.
 */
public enum ParameterType {
    INPUT,
    INPUT_OUTPUT,
    OUTPUT,
    UNKNOWN
}
