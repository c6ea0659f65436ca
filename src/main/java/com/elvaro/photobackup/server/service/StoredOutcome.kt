/*
 * Holds an HTTP status code together with a string response body as one value.
 */
package com.elvaro.photobackup.server.service

import io.ktor.http.HttpStatusCode

internal data class StoredOutcome(val status: HttpStatusCode, val body: String)
