/*
 * Holds the machine-readable `type` tokens for problem-details error bodies, one lowercase
 * hyphenated string for each kind of failure the API reports.
 */
package com.elvaro.photobackup.communication.error

/**
 * Machine-readable `type` values of a [ProblemDetails] body.
 */
object ProblemType {
    /**
     * Because each token is a const val, its text is inlined wherever it is used, so renaming a
     * value changes the `type` string that code puts into ProblemDetails, not just this
     * declaration.
     */
    const val INVALID_PARAMETER = "invalid-parameter"
    const val MALFORMED_BODY = "malformed-body"
    const val INVALID_PROFILE_NAME = "invalid-profile-name"
    const val PROFILE_NAME_TAKEN = "profile-name-taken"
    const val PROFILE_NOT_EMPTY = "profile-not-empty"
    const val PROFILE_NOT_FOUND = "profile-not-found"
    const val PHOTO_NOT_FOUND = "photo-not-found"
    const val ALBUM_NOT_FOUND = "album-not-found"
    const val INVALID_ALBUM_NAME = "invalid-album-name"
    const val INVALID_CAPTURE_TIME = "invalid-capture-time"
    const val EMPTY_UPDATE = "empty-update"
    const val COVER_NOT_A_MEMBER = "cover-not-a-member"
    const val NOT_IN_TRASH = "not-in-trash"
    const val RESERVED_TAG = "reserved-tag"
    const val TAG_NOT_FOUND = "tag-not-found"
    const val MISSING_FILE_PART = "missing-file-part"
    const val MEDIA_TOO_LARGE = "media-too-large"
    const val SCAN_ALREADY_RUNNING = "scan-already-running"
    const val SCAN_NOT_FOUND = "scan-not-found"
    const val UNAUTHORIZED = "unauthorized"
    const val FORBIDDEN = "forbidden"
    const val HARD_DELETE_DISABLED = "hard-delete-disabled"
    const val SHUTTING_DOWN = "shutting-down"
    const val INSUFFICIENT_STORAGE = "insufficient-storage"
    /**
     * Unlike the entries above, this token names no specific resource, field or request condition.
     */
    const val SERVER_ERROR = "server-error"
}
