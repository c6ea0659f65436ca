package com.elvaro.photobackup.communication.http

/** Server v2 path fragments. */
object ApiPaths {
    /**
     * Has no trailing slash, so appended fragments must start with one.
     */
    const val API_V2_PREFIX = "/api/v2"
}
