/*
 * Three outcomes of mapping a tag onto one photo, including failure.
 */
package com.elvaro.photobackup.server.db

enum class TagAddResult {
    INSERTED,
    ALREADY_MAPPED,
    FAILED
}
