package kd.bos.olap.server

import kd.bos.olapServer2.common.Version

object HttpOlapSession {
    /**
     * The version of a client that sends no ClientVersion. Major version 1 gets plain-text errors.
     */
    val oneVersion: Version = Version.createVersion("1.0")

    /**
     * A client that reports exactly this version gets errors from the JAX-RS exception mapper
     * instead of the error body that httpExecute writes.
     */
    val authVersion: Version = Version.createVersion("0.0")
}
