package com.elvaro.photobackup.communication.http

/** HTTP header names used by the server API. */
object ApiHeaders {
    const val PROFILE_ID = "Profile-Id"
    /**
     * Names are sent exactly as spelled; HTTP matches header names case-insensitively.
     */
    const val IDEMPOTENCY_KEY = "Idempotency-Key"
    const val SERVER_PASSWORD = "X-Server-Password"
    const val REQUEST_ID = "X-Request-ID"
}
