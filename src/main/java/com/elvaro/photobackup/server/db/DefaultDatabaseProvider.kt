/*
 * Exposes the top-level readTransaction and writeTransaction functions as a DatabaseProvider,
 * which finds its pools through DbManager.current on each call.
 */
package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

object DefaultDatabaseProvider : DatabaseProvider {
    override fun <T> readTransaction(block: JdbcTransaction.() -> T): T =
        com.elvaro.photobackup.server.db.readTransaction(block)

    override fun <T> writeTransaction(block: JdbcTransaction.() -> T): T =
        com.elvaro.photobackup.server.db.writeTransaction(block)
}
