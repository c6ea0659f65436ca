/*
 * Opens the SQLite database at a path by checking that its parent directory exists and is
 * writable, building the read and write pools through DbPools.fromPath, and then creating any
 * missing tables and indexes in one write transaction. Building a manager stores it in current,
 * which the top-level readTransaction and writeTransaction functions use to find the pools.
 * Closing a manager clears current only if current still points to it, then closes its pools.
 * initDatabase closes the current manager before opening a new one, so the old pools are released
 * when the database is re-initialised.
 */
package com.elvaro.photobackup.server.db

import java.io.File
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.slf4j.LoggerFactory

class DbManager(val pools: DbPools) : DatabaseProvider, AutoCloseable {

    companion object {
        private val logger = LoggerFactory.getLogger(DbManager::class.java)

        // The process's manager, so readTransaction {} reaches the read pool without a threaded
        // reference. Set when a manager is constructed; cleared when that manager closes.
        @Volatile
        var current: DbManager? = null
            internal set

        /**
         * Closes any previously opened database, validates the target directory, and opens the
         * database.
         */
        fun initDatabase(dbPath: String): DbManager {
            // Closing first clears current and releases the old pools; the new manager's init
            // block then sets current again.
            current?.close()
            return DbManager(dbPath)
        }

        /**
         * Creates the database's parent directory if it is missing, then refuses if that
         * directory still isn't a writable place for the database.
         */
        fun validateDbDirectory(dbPath: String) {
            // A path whose absolute form has no parent, such as a filesystem root, skips every
            // check below.
            val parent = File(dbPath).absoluteFile.parentFile ?: return

            // The result of mkdirs is ignored; if it fails, the isDirectory check below reports
            // the failure instead.
            if (!parent.exists()) parent.mkdirs()

            check(parent.isDirectory) {
                "Cannot open the database: ${parent.absolutePath} is not a directory."
            }
            check(parent.canWrite()) {
                "Cannot open the database: ${parent.absolutePath} is not writable by this process." +
                        " Check the drive is mounted. On macOS the process that starts the server also" +
                        " needs access to removable volumes (System Settings > Privacy & Security >" +
                        " Files and Folders) — note that under `gradlew run` that process is the Gradle" +
                        " daemon, which outlives the terminal that started it, so a daemon launched" +
                        " from a context without access will fail here even when your shell can read" +
                        " the path. `./gradlew --stop` clears it."
            }
        }
    }

    /**
     * kotlin.run validates the directory before the primary constructor receives the pools, so a
     * bad directory throws before any pool is opened.
     */
    constructor(dbPath: String) : this(
        kotlin.run {
            validateDbDirectory(dbPath)
            DbPools.fromPath(dbPath)
        }
    )

    init {
        // Set before initSchema, so the top-level transaction functions can already reach this
        // manager's pools.
        current = this
        initSchema()
    }

    /**
     * Creates the tables and indexes that are missing, inside a write transaction.
     */
    private fun initSchema() {
        // Every statement here uses IF NOT EXISTS or only creates missing objects, so running it
        // against an existing database leaves it unchanged.
        pools.writeTransaction {
            SchemaUtils.create(
                Users, Photos, Albums, AlbumPhotos,
                Tags, PhotoTags, AuditLogs, IdempotencyKeys, LibraryGenerations, MaintenanceTasks
            )

            // Each user can hold only one tag with a given name, so inserting a duplicate fails
            // with a constraint error.
            exec("CREATE UNIQUE INDEX IF NOT EXISTS tags_user_name ON tags(user_id, \"name\")")

            // No two users can share an import folder.
            exec("CREATE UNIQUE INDEX IF NOT EXISTS users_import_folder ON users(import_folder)")

            exec("CREATE INDEX IF NOT EXISTS idx_photos_user_id ON photos(user_id)")
            exec("CREATE INDEX IF NOT EXISTS idx_photos_sha256 ON photos(sha256)")
            exec("CREATE INDEX IF NOT EXISTS idx_photos_alt_sha256 ON photos(alt_sha256)")
            exec("CREATE INDEX IF NOT EXISTS idx_photos_upload_time ON photos(upload_time)")
            exec("CREATE INDEX IF NOT EXISTS idx_photos_capture_time ON photos(capture_time)")
            exec("CREATE INDEX IF NOT EXISTS idx_photos_is_trashed ON photos(is_trashed)")
            exec("CREATE INDEX IF NOT EXISTS idx_photos_trashed_at ON photos(trashed_at)")
            exec("CREATE INDEX IF NOT EXISTS idx_albums_user_id ON albums(user_id)")
            exec("CREATE INDEX IF NOT EXISTS idx_album_photos_photo_id ON album_photos(photo_id)")
            exec("CREATE INDEX IF NOT EXISTS idx_photo_tags_tag_id ON photo_tags(tag_id)")
            exec("CREATE INDEX IF NOT EXISTS idx_tags_user_id ON tags(user_id)")
            exec("CREATE INDEX IF NOT EXISTS idx_audit_logs_timestamp ON audit_logs(timestamp)")
            exec("CREATE INDEX IF NOT EXISTS idx_audit_logs_user_id ON audit_logs(user_id)")
            exec("CREATE INDEX IF NOT EXISTS idx_audit_logs_photo_id ON audit_logs(photo_id)")
        }

        logger.info("SQLite database successfully initialized.")
    }

    override fun close() {
        // The identity check keeps a newer manager registered when an older, replaced manager
        // closes later.
        if (current === this) current = null
        pools.close()
    }

    override fun <T> readTransaction(block: JdbcTransaction.() -> T): T = pools.readTransaction(block)
    override fun <T> writeTransaction(block: JdbcTransaction.() -> T): T = pools.writeTransaction(block)
}
