/*
 * String constants for the three scan states: running, completed and failed.
 */
package com.elvaro.photobackup.server.service

object ScanStatus {
    const val RUNNING = "running"
    const val COMPLETED = "completed"
    const val FAILED = "failed"
}
