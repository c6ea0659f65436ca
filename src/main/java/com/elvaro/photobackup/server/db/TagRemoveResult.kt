/*
 * Three outcomes of removing a tag mapping from one photo.
 */
package com.elvaro.photobackup.server.db

enum class TagRemoveResult {
    REMOVED,
    NOT_MAPPED,
    FAILED
}
