/*
 * Lets repositories run a block inside a read or write JDBC transaction and get back the block's
 * result.
 */
package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/**
 * Provides transaction execution for repositories.
 */
interface DatabaseProvider {
    fun <T> readTransaction(block: JdbcTransaction.() -> T): T
    fun <T> writeTransaction(block: JdbcTransaction.() -> T): T
}
