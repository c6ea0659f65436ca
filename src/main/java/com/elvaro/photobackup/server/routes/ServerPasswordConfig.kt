/*
 * Holds a mutable server password that starts as null for routes to read.
 */
package com.elvaro.photobackup.server.routes

class ServerPasswordConfig {
    var password: String? = null
}
