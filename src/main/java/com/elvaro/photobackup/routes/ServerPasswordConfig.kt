package com.elvaro.photobackup.routes

/** Plugin configuration for [ServerPasswordGate] — the required password, null when disabled. */
class ServerPasswordConfig {
    var password: String? = null
}
