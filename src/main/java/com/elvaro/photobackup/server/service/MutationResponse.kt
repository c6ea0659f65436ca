package com.elvaro.photobackup.server.service

import io.ktor.http.HttpStatusCode

/**
 * A mutation's result, decoupled from the transport: the HTTP status and the payload to send.
 */
data class MutationResponse<T : Any>(val status: HttpStatusCode, val payload: T)
