package com.wellerix.hiveserver2.hivecommon;

/**
 * A server version of a platform; implemented by the platform's version enum.
 */
public interface IServerVersion {
    /**
     * @return the position of the version, in ascending order of versions.
     */
    int ordinal();
}
