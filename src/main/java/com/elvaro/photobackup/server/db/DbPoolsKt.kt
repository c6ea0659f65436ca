@file:JvmName("DbPoolsKt")

package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/** Runs [block] in this thread's open transaction, or in a read transaction on the current [DbManager]'s read pool. */
fun <T> readTransaction(block: JdbcTransaction.() -> T): T {
    TransactionManager.currentOrNull()?.let { return it.block() }
    // The pools come from DbManager.current at call time, so after a reopen this reaches the new
    // read pool with no stored reference.
    DbManager.current?.pools?.let { return transaction(it.readDatabase) { block() } }
    error("DbManager.initDatabase() has not run: there is no read pool.")
}

/** Runs [block] in this thread's open write transaction, or in a new one on the current [DbManager]'s write pool. */
fun <T> writeTransaction(block: JdbcTransaction.() -> T): T {
    val open = TransactionManager.currentOrNull()
    val writeDb = DbManager.current?.pools?.writeDatabase
    // Same rules as DbPools.writeTransaction, with the write database looked up from
    // DbManager.current on each call.
    return if (open != null) {
        // Without an open manager there is no write pool to compare the open transaction against.
        if (writeDb == null || open.db === writeDb) open.block()
        else error("A write was opened inside a read transaction. The enclosing repository function " +
            "reads and writes, so it belongs in writeTransaction {} — see DbPools.")
    } else {
        (writeDb ?: error("DbManager.initDatabase() has not run: there is no write pool."))
            .let { transaction(it) { block() } }
    }
}
