/*
 * Classifies the cause carried by a Failure state as network or disk I/O.
 */
package com.ralvenix.download

enum class ErrorType {
    NETWORK_ERROR,
    DISK_IO_ERROR
}
