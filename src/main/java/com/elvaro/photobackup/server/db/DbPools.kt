package com.elvaro.photobackup.server.db

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.sqlite.SQLiteConfig
import org.sqlite.SQLiteDataSource

/**
 * The SQLite-specific instantiation of [DatabaseProvider]: owns the two JDBC connection pools and
 * applies SQLite pragmas unconditionally.
 *
 * Two pools against one WAL file: [readTransaction] opens its transactions on [readDatabase], and
 * [writeTransaction] opens its transactions on [writeDatabase], whose pool holds a single
 * connection.
 */
class DbPools(
    val readDatabase: Database,
    val writeDatabase: Database,
    // Null when the databases weren't built over pools owned here; close() only closes the pools
    // that are set.
    private val readPool: HikariDataSource? = null,
    private val writePool: HikariDataSource? = null,
) : DatabaseProvider, AutoCloseable {

    /**
     * Runs [block] inside the enclosing transaction on this thread if there is one, and otherwise
     * opens a read transaction on [readDatabase].
     */
    override fun <T> readTransaction(block: JdbcTransaction.() -> T): T {
        // Joins any open transaction on this thread, whatever its database, so a read inside a
        // write runs on the write connection and sees that write's uncommitted rows.
        TransactionManager.currentOrNull()?.let { return it.block() }
        return transaction(readDatabase) { block() }
    }

    /**
     * Runs [block] inside the transaction already bound to this thread if there is one, and otherwise
     * opens a write transaction on [writeDatabase].
     *
     * A transaction open on a database other than [writeDatabase] is treated as a read, so a write
     * inside it throws.
     */
    override fun <T> writeTransaction(block: JdbcTransaction.() -> T): T {
        val open = TransactionManager.currentOrNull()

        // ── 1. With no transaction on this thread, open one on the write pool. ─────────────────
        if (open == null)
            // The write pool is IMMEDIATE, so the write lock is taken at BEGIN and a transaction
            // never has to upgrade from a read lock partway through.
            return transaction(writeDatabase) { block() }

        // ── 2. A nested write must run inside a write transaction; anything else is a read. ─────
        if (open.db !== writeDatabase)
            error(
                "A write was opened inside a read transaction. The enclosing repository function " +
                "reads and writes, so it belongs in writeTransaction {} — see DbPools."
            )

        return open.block()
    }

    override fun close() {
        // Unregister the databases from Exposed before closing the pools they run on.
        TransactionManager.closeAndUnregister(readDatabase)
        // The two may be the same database; unregister it only once.
        if (writeDatabase !== readDatabase)
            // Same rule for the pools: when both fields hold one pool, it is closed once.
            TransactionManager.closeAndUnregister(writeDatabase)
        readPool?.close()
        if (writePool !== readPool)
            writePool?.close()
    }

    companion object {
        fun fromPath(dbPath: String): DbPools {
            // Loads the SQLite JDBC driver class before any connection is made.
            Class.forName("org.sqlite.JDBC")

            // DEFERRED takes no lock until the first statement; under WAL up to 8 readers run
            // alongside the one writer.
            val readSource = createPool(dbPath, "read", SQLiteConfig.TransactionMode.DEFERRED, 8)
            // One IMMEDIATE connection: writers in this process queue for it, and the 5 s busy
            // timeout covers locks held elsewhere.
            val writeSource = createPool(dbPath, "write", SQLiteConfig.TransactionMode.IMMEDIATE, 1)

            val readDb = Database.connect(readSource)
            val writeDb = Database.connect(writeSource)

            // A single write connection serialises writers. Threads that open a transaction without
            // naming a database default to the write pool.
            TransactionManager.defaultDatabase = writeDb

            return DbPools(readDb, writeDb, readSource, writeSource)
        }

        // Under WAL, synchronous=NORMAL skips the per-commit fsync.
        private fun createPool(
            dbPath: String,
            role: String,
            mode: SQLiteConfig.TransactionMode,
            maxConnections: Int
        ): HikariDataSource {
            val sqliteConfig = SQLiteConfig().apply {
                setTransactionMode(mode)
                enforceForeignKeys(true)
                setJournalMode(SQLiteConfig.JournalMode.WAL)
                // Wait up to 5 s for a lock held by another connection.
                setBusyTimeout(5000)
                setSynchronous(SQLiteConfig.SynchronousMode.NORMAL)
                setCacheSize(-64000)        // 64 MB per connection (negative = KiB).
                setPragma(SQLiteConfig.Pragma.MMAP_SIZE, "268435456") // 256 MB.
                setTempStore(SQLiteConfig.TempStore.MEMORY)
            }

            val dataSource = SQLiteDataSource(sqliteConfig).apply { setUrl("jdbc:sqlite:$dbPath") }

            return HikariDataSource(HikariConfig().apply {
                this.dataSource = dataSource
                this.poolName = "photobackup-sqlite-$role"
                this.maximumPoolSize = maxConnections
                // For the write pool this equals maximumPoolSize, so its only connection is kept
                // open.
                this.minimumIdle = 1
                this.isAutoCommit = true
            })
        }
    }
}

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
