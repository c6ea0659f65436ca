package com.elvaro.photobackup.db

import com.elvaro.photobackup.model.AlbumContributor
import com.elvaro.photobackup.model.AlbumDto
import com.elvaro.photobackup.model.AuditLogDto
import com.elvaro.photobackup.model.AuditLogSlice
import com.elvaro.photobackup.model.PhotoDto
import com.elvaro.photobackup.model.TvAlbumDto
import com.elvaro.photobackup.model.TvMediaDto
import com.elvaro.photobackup.model.UserDto
import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import java.io.File
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.slf4j.LoggerFactory
import org.sqlite.SQLiteConfig
import org.sqlite.SQLiteDataSource

/**
 * The thin entry point over the photo-backup SQLite database, backed by two Hikari-pooled
 * SQLite data sources (one for reads, one for writes).
 *
 * The public functions of this object delegate to focused repositories:
 *  - [UserRepository] for profiles and the audit log.
 *  - [PhotoRepository] for hash checks, insertion, and single-photo lookups.
 *  - [PhotoFeedRepository] for years, months, days, filters, and pagination.
 *  - [AlbumRepository] for albums.
 *  - [TagRepository] for tag management.
 *  - [TrashRepository] for soft delete, restore, and permanent deletion.
 *  - [TvRepository] for the TV album views.
 */
object DbManager {
    private val logger = LoggerFactory.getLogger(DbManager::class.java)

    /**
     * These stay null until the first initDatabase call, and each call replaces them after closing
     * the previous values.
     */
    private var readPool: HikariDataSource? = null
    private var writePool: HikariDataSource? = null
    private var readDatabase: Database? = null
    private var writeDatabase: Database? = null

    /**
     * Opens two Hikari-pooled SQLite connection sources for [dbPath] in WAL mode — a read pool
     * (`DEFERRED`, up to 8 connections) and a write pool (`IMMEDIATE`, a single connection) —
     * registers the write database as Exposed's default, installs both with [DbPools], and
     * creates the schema and applies any pending migrations.
     *
     * Any previously opened databases and pools are closed first.
     */
    fun initDatabase(
        dbPath: String = "photobackup.db",
        rootDir: File = File(dbPath).absoluteFile.parentFile ?: File(".")
    ) {
        // Loads the SQLite JDBC driver class before any connection is requested.
        Class.forName("org.sqlite.JDBC")

        // Fail early with an actionable message when the database directory is missing or not
        // writable, instead of failing later deep inside the database layer.
        val dbFile = File(dbPath).absoluteFile
        val parent = dbFile.parentFile
        // The parent is null only when the path is a filesystem root, and then the directory
        // checks are skipped.
        if (parent != null) {
            // The result of mkdirs is not checked. If creation fails, the isDirectory check below
            // reports it.
            if (!parent.exists()) parent.mkdirs()
            check(parent.isDirectory) {
                "Cannot open the database: ${parent.absolutePath} is not a directory."
            }
            check(parent.canWrite()) {
                "Cannot open the database: ${parent.absolutePath} is not writable by this process. " +
                    "Check the drive is mounted. On macOS the process that starts the server also needs " +
                    "access to removable volumes (System Settings > Privacy & Security > Files and " +
                    "Folders) — note that under `gradlew run` that process is the Gradle daemon, which " +
                    "outlives the terminal that started it, so a daemon launched from a context without " +
                    "access will fail here even when your shell can read the path. `./gradlew --stop` " +
                    "clears it."
            }
        }

        // Re-initialising must release the previous handles before new pools open on the same
        // file. Otherwise the old pools stay open and Exposed keeps stale registered databases.
        readDatabase?.let { TransactionManager.closeAndUnregister(it) }
        writeDatabase?.let { TransactionManager.closeAndUnregister(it) }
        readPool?.close()
        writePool?.close()

        // DEFERRED read transactions take no lock until their first read. Under WAL, up to 8
        // readers run alongside the single writer without blocking it.
        readPool = pool(
            dbPath = dbPath,
            role = "read",
            mode = SQLiteConfig.TransactionMode.DEFERRED,
            maxConnections = 8
        )
        // SQLite allows only one writer at a time, so the write pool holds a single connection and
        // writers queue in Hikari instead of contending for the file lock. IMMEDIATE takes the
        // write lock at BEGIN, so a transaction that reads and then writes cannot fail with a busy
        // error when it upgrades to a writer.
        writePool = pool(
            dbPath = dbPath,
            role = "write",
            mode = SQLiteConfig.TransactionMode.IMMEDIATE,
            maxConnections = 1
        )
        // Both pools were assigned just above, so neither is null at this point.
        val reads = Database.connect(readPool!!)
        val writes = Database.connect(writePool!!)

        // The write database is Exposed's default; both handles are kept for closing on re-init.
        TransactionManager.setDefaultDatabase(writes)
        readDatabase = reads
        writeDatabase = writes
        DbPools.install(read = reads, write = writes)

        // Create the database schema.
        writeTransaction {
            // SchemaUtils.create only creates tables that are missing and leaves existing ones
            // untouched. Columns added after a table first existed therefore need the ALTER steps
            // below.
            SchemaUtils.create(
                Users,
                Photos,
                Albums,
                AlbumPhotos,
                Tags,
                PhotoTags,
                AuditLogs,
                IdempotencyKeys,
                LibraryGenerations,
                MaintenanceTasks
            )

            // Incrementally apply photo_id to audit_logs if missing
            var columnExists = false
            exec("PRAGMA table_info(audit_logs)") { rs ->
                while (rs.next()) {
                    if (rs.getString("name") == "photo_id") {
                        columnExists = true
                    }
                }
            }
            if (!columnExists) {
                logger.info("Database migration: adding column 'photo_id' to table 'audit_logs'")
                // Existing rows get NULL here. Deleting a photo later clears the reference instead
                // of removing the log entry.
                exec("ALTER TABLE audit_logs ADD COLUMN photo_id INTEGER REFERENCES photos(id) ON DELETE SET NULL")
            }

            // Incrementally apply is_trashed, trashed_at, alt_sha256 and original_filename columns to photos if missing
            var isTrashedExists = false
            var trashedAtExists = false
            var altSha256Exists = false
            var originalFilenameExists = false
            exec("PRAGMA table_info(photos)") { rs ->
                while (rs.next()) {
                    val col = rs.getString("name")
                    if (col == "is_trashed") isTrashedExists = true
                    if (col == "trashed_at") trashedAtExists = true
                    if (col == "alt_sha256") altSha256Exists = true
                    if (col == "original_filename") originalFilenameExists = true
                }
            }
            if (!isTrashedExists) {
                logger.info("Database migration: adding column 'is_trashed' to table 'photos'")
                // SQLite only accepts NOT NULL on an added column when it has a non-null default.
                // Existing rows get 0, meaning not trashed.
                exec("ALTER TABLE photos ADD COLUMN is_trashed INTEGER NOT NULL DEFAULT 0")
            }
            if (!trashedAtExists) {
                logger.info("Database migration: adding column 'trashed_at' to table 'photos'")
                exec("ALTER TABLE photos ADD COLUMN trashed_at TEXT")
            }
            if (!altSha256Exists) {
                logger.info("Database migration: adding column 'alt_sha256' to table 'photos'")
                exec("ALTER TABLE photos ADD COLUMN alt_sha256 TEXT")
            }
            if (!originalFilenameExists) {
                logger.info("Database migration: adding column 'original_filename' to table 'photos'")
                exec("ALTER TABLE photos ADD COLUMN original_filename TEXT")
            }

            // Tag ownership. Pre-migration rows have no owner, so the column is nullable.
            var tagUserIdExists = false
            exec("PRAGMA table_info(tags)") { rs ->
                while (rs.next()) {
                    if (rs.getString("name") == "user_id") tagUserIdExists = true
                }
            }
            if (!tagUserIdExists) {
                logger.info("Database migration: adding column 'user_id' to table 'tags'")
                // Deleting a user also deletes the tags they own.
                exec("ALTER TABLE tags ADD COLUMN user_id INTEGER REFERENCES users(id) ON DELETE CASCADE")
            }
            // Tag names used to be globally unique; drop that index so uniqueness is per user instead.
            exec("DROP INDEX IF EXISTS tags_name")
            // The backfill runs between dropping the global name index and creating the per-user
            // one. Neither uniqueness rule is in force while owners are being filled in.
            TagOwnershipBackfill.runOnce()
            // Rows whose user_id is still NULL never collide in this unique index. Unowned tags
            // may therefore share a name.
            exec("CREATE UNIQUE INDEX IF NOT EXISTS tags_user_name ON tags(user_id, \"name\")")

            // Retire `users.username`: the row id becomes the identifier and `display_name` the label.
            // Only runs while the legacy `username` column still exists: add the replacement columns,
            // move the data over, then drop the old columns and their indexes.
            if (hasColumn("users", "username")) {
                logger.info("Database migration: retiring users.username in favour of the row id")

                // Each replacement column is added only if absent, so this block still completes
                // when some of them already exist.
                if (!hasColumn("users", "display_name")) {
                    exec("ALTER TABLE users ADD COLUMN display_name TEXT")
                }
                if (!hasColumn("users", "import_folder")) {
                    exec("ALTER TABLE users ADD COLUMN import_folder TEXT")
                }
                if (!hasColumn("audit_logs", "user_id")) {
                    exec(
                        "ALTER TABLE audit_logs ADD COLUMN user_id INTEGER REFERENCES users(id) ON DELETE SET NULL"
                    )
                }
                if (!hasColumn("audit_logs", "actor_name")) {
                    exec("ALTER TABLE audit_logs ADD COLUMN actor_name TEXT")
                }
                // The data copy runs after the replacement columns exist and before the old ones
                // are dropped. Moving it below the drops would leave nothing to copy from.
                UsernameRetirement.runOnce(rootDir)
                // SQLite refuses to drop a column that an index still uses, so both username
                // indexes must go before the DROP COLUMN statements below.
                exec("DROP INDEX IF EXISTS users_username")
                exec("DROP INDEX IF EXISTS idx_audit_logs_username")
                // Once this column is gone, the hasColumn check above is false on later starts, so
                // the whole retirement block runs at most once per database.
                exec("ALTER TABLE users DROP COLUMN username")
                exec("ALTER TABLE audit_logs DROP COLUMN username")
                logger.info("Database migration: users.username retired")
            }
            // An import folder belongs to at most one profile. NULLs do not collide, so profiles
            // without an import folder are unaffected.
            exec("CREATE UNIQUE INDEX IF NOT EXISTS users_import_folder ON users(import_folder)")
            // Create indices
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
        // The path is logged in absolute form, because a relative dbPath depends on the working
        // directory.
        logger.info("SQLite database successfully initialized at: {}", File(dbPath).absolutePath)
    }

    /**
     * One SQLite pool with its own transaction mode and size, in WAL mode with foreign keys
     * enforced and a 5 second busy timeout.
     */
    private fun pool(
        dbPath: String,
        role: String,
        mode: SQLiteConfig.TransactionMode,
        maxConnections: Int
    ): HikariDataSource {
        val sqliteConfig = SQLiteConfig().apply {
            transactionMode = mode
            enforceForeignKeys(true)
            // WAL is what lets the read pool keep reading while the write connection commits.
            setJournalMode(SQLiteConfig.JournalMode.WAL)
            // A connection waits up to 5000 ms (5 s) for a lock before failing with a busy error.
            setBusyTimeout(5000)
            // With WAL, NORMAL syncs at checkpoints rather than on every commit. Commits survive a
            // process crash, but the most recent ones can be lost on power failure.
            setSynchronous(SQLiteConfig.SynchronousMode.NORMAL)
            // A negative cache size is in KiB, so -64000 is about 62.5 MiB of page cache per
            // connection. With 9 connections across both pools, that is up to roughly 560 MiB in
            // total.
            setCacheSize(-64000)
            // Memory-mapped I/O is capped at 268435456 bytes, which is 256 × 1024 × 1024 = 256
            // MiB.
            setPragma(SQLiteConfig.Pragma.MMAP_SIZE, "268435456")
            setTempStore(SQLiteConfig.TempStore.MEMORY)
        }
        val dataSource = SQLiteDataSource(sqliteConfig)
        dataSource.url = "jdbc:sqlite:$dbPath"
        val config = HikariConfig()
        config.dataSource = dataSource
        // The role suffix tells the two pools apart in Hikari's logs and metrics.
        config.poolName = "photobackup-sqlite-$role"
        config.maximumPoolSize = maxConnections
        // For the write pool, minimum and maximum are both 1, so its single connection stays open
        // for the life of the pool.
        config.minimumIdle = 1
        // Connections idle in autocommit mode, and Exposed opens explicit transactions on top of
        // them.
        config.isAutoCommit = true
        return HikariDataSource(config)
    }

    fun validateDisplayName(displayName: String): String? = UserRepository.validateDisplayName(displayName)

    /** Creates a profile. See [UserRepository.registerUser]. */
    fun registerUser(displayName: String): UserDto? = UserRepository.registerUser(displayName)

    fun getAllUsers(): List<UserDto> = UserRepository.getAllUsers()

    fun getUser(userIdVal: Int): UserDto? = UserRepository.getUser(userIdVal)

    fun userExists(userIdVal: Int): Boolean = UserRepository.userExists(userIdVal)

    /** Renames a profile. See [UserRepository.updateDisplayName]. */
    fun updateDisplayName(userIdVal: Int, newDisplayName: String): ProfileUpdateOutcome =
        UserRepository.updateDisplayName(userIdVal, newDisplayName)

    /** Deletes a profile. See [UserRepository.deleteProfile]. */
    fun deleteProfile(userIdVal: Int, rootDir: File, operatorId: Int?): ProfileDeleteOutcome =
        UserRepository.deleteProfile(userIdVal, rootDir, operatorId)

    /** Read-only, so it takes the read pool. */
    fun isDisplayNameTaken(name: String, exceptId: Int? = null): Boolean = readTransaction {
        UserRepository.isDisplayNameTaken(name, exceptId)
    }

    /** Formats an ISO timestamp for display. See [UserRepository.formatCaptureTime]. */
    fun formatCaptureTime(isoString: String?): String = UserRepository.formatCaptureTime(isoString)

    /** Inserts an audit log entry. */
    fun logAction(
        userIdVal: Int?,
        actionVal: String,
        detailsVal: String,
        photoIdVal: Int? = null
    ): AuditLogDto = UserRepository.logAction(userIdVal, actionVal, detailsVal, photoIdVal)

    /**
     * At most 100 entries per page unless the caller passes another limit. A null cursor starts
     * from the beginning.
     */
    fun getAuditLogs(limit: Int = 100, cursor: String? = null, userIdVal: Int? = null): AuditLogSlice =
        UserRepository.getAuditLogs(limit, cursor, userIdVal)

    /** Data-retention purge. See [UserRepository.purgeExpiredAuditLogs]. */
    fun purgeExpiredAuditLogs(retentionDays: Long): Int =
        UserRepository.purgeExpiredAuditLogs(retentionDays)

    fun checkHashes(hashes: List<String>, userIdVal: Int? = null): List<String> =
        PhotoRepository.checkHashes(hashes, userIdVal)

    fun insertPhoto(
        userIdVal: Int, filenameVal: String, filepathVal: String, fileSizeVal: Long,
        sha256Val: String, captureTimeVal: String?,
        latitudeVal: Double?, longitudeVal: Double?, locationNameVal: String?,
        cameraModelVal: String?, isVideoVal: Boolean, altSha256Val: String? = null,
        originalFilenameVal: String? = null
    ): PhotoDto = PhotoRepository.insertPhoto(
        userIdVal, filenameVal, filepathVal, fileSizeVal, sha256Val, captureTimeVal,
        latitudeVal, longitudeVal, locationNameVal, cameraModelVal, isVideoVal,
        altSha256Val, originalFilenameVal
    )

    fun findPhotoByEitherHash(userIdVal: Int, hashes: List<String>): PhotoDto? =
        PhotoRepository.findByEitherHash(userIdVal, hashes)

    fun getPhotoIds(userIdVal: Int): List<Int> = PhotoRepository.getPhotoIds(userIdVal)

    /** Ids of the photos matching every given filter. */
    fun projectIds(
        userIdVal: Int?,
        year: Int? = null,
        month: String? = null,
        day: String? = null,
        tagVal: String? = null,
        mediaTypeVal: String? = null,
        albumId: Int? = null,
        startDateVal: String? = null,
        endDateVal: String? = null,
        contributorVal: Int? = null,
        viewerId: Int? = null,
        sortOrderVal: String? = null,
    ): List<Int> = PhotoFeedRepository.projectIds(
        userIdVal, year, month, day, tagVal, mediaTypeVal, albumId,
        startDateVal, endDateVal, contributorVal, viewerId, sortOrderVal
    )

    fun getPhotoById(photoIdVal: Int, viewerId: Int?): PhotoDto? = PhotoRepository.getPhotoById(photoIdVal, viewerId)

    /** Photo metadata lookup. See [PhotoRepository.getPhotoRecord]. */
    fun getPhotoRecord(photoIdVal: Int, viewerId: Int?): PhotoDto? =
        PhotoRepository.getPhotoRecord(photoIdVal, viewerId)

    /** Where a photo's file is stored. See [PhotoRepository.fileLocation]. */
    fun photoFileLocation(photoIdVal: Int): PhotoFileLocation? =
        PhotoRepository.fileLocation(photoIdVal)

    /** Change counter for a user's library. See [LibraryGenerationRepository.get]. */
    fun getLibraryGeneration(userIdVal: Int): Long = LibraryGenerationRepository.get(userIdVal)

    /** Returns the distinct capture years. */
    fun getYears(userIdVal: Int): List<Int> = PhotoFeedRepository.getYears(userIdVal)

    /** Returns the distinct capture months within the given [year]. */
    fun getMonths(userIdVal: Int, year: Int): List<String> = PhotoFeedRepository.getMonths(userIdVal, year)

    /** Returns the distinct capture days within the given [month] of [year]. */
    fun getDays(userIdVal: Int, year: Int, month: String): List<String> = PhotoFeedRepository.getDays(userIdVal, year, month)

    fun getPhotoByFilename(userIdVal: Int, filenameVal: String, viewerId: Int? = null): PhotoDto? =
        PhotoRepository.getPhotoByFilename(userIdVal, filenameVal, viewerId)

    /** One page of the feed with the given filters, plus the cursor for the next page. */
    fun getPhotos(
        userIdVal: Int?,
        year: Int? = null,
        month: String? = null,
        day: String? = null,
        tagVal: String? = null,
        mediaTypeVal: String? = null,
        albumId: Int? = null,
        limit: Int,
        cursor: String? = null,
        startDateVal: String? = null,
        endDateVal: String? = null,
        sortOrderVal: String? = null,
        contributorVal: Int? = null,
        viewerId: Int? = null,
    ): Pair<List<PhotoDto>, String?> = PhotoFeedRepository.getPhotos(
        userIdVal, year, month, day, tagVal,
        mediaTypeVal, albumId, limit, cursor, startDateVal,
        endDateVal, sortOrderVal, contributorVal, viewerId
    )

    /** Number of photos matching the given filters. */
    fun getPhotosCount(
        userIdVal: Int?,
        year: Int? = null,
        month: String? = null,
        day: String? = null,
        tagVal: String? = null,
        mediaTypeVal: String? = null,
        albumId: Int? = null,
        startDateVal: String? = null,
        endDateVal: String? = null,
        contributorVal: Int? = null,
        viewerId: Int? = null,
    ): Long = PhotoFeedRepository.getPhotosCount(
        userIdVal, year, month, day, tagVal, mediaTypeVal, albumId,
        startDateVal, endDateVal, contributorVal, viewerId
    )

    /** Updates a photo's capture time. See [PhotoRepository.updatePhotoDateTime]. */
    fun updatePhotoDateTime(photoIdVal: Int, newCaptureTime: String, rootDir: File, operatorId: Int?): PhotoDto? =
        PhotoRepository.updatePhotoDateTime(photoIdVal, newCaptureTime, rootDir, operatorId)

    fun createAlbum(userIdVal: Int, albumName: String): AlbumDto? = AlbumRepository.createAlbum(userIdVal, albumName)

    fun getAlbumName(albumIdVal: Int): String? = AlbumRepository.getAlbumName(albumIdVal)

    fun getAlbums(
        userIdVal: Int? = null, viewerId: Int? = null, limit: Int = 50, afterId: Int? = null
    ): Pair<List<AlbumDto>, Boolean> = AlbumRepository.getAlbums(userIdVal, viewerId, limit, afterId)

    fun getAlbum(albumIdVal: Int, viewerId: Int? = null): AlbumDto? = AlbumRepository.getAlbum(albumIdVal, viewerId)

    /** Who has contributed photos to an album. */
    fun getAlbumContributors(albumIdVal: Int): List<AlbumContributor> =
        AlbumRepository.getAlbumContributors(albumIdVal)

    fun updateAlbum(albumIdVal: Int, newName: String?, newCoverPhotoId: Int?): AlbumUpdateOutcome =
        AlbumRepository.updateAlbum(albumIdVal, newName, newCoverPhotoId)

    fun addPhotosToAlbum(albumIdVal: Int, photoIds: List<Int>): Int =
        AlbumRepository.addPhotosToAlbum(albumIdVal, photoIds)

    fun deleteAlbum(albumIdVal: Int, operatorId: Int?): Boolean = AlbumRepository.deleteAlbum(albumIdVal, operatorId)

    fun tvAlbums(): List<TvAlbumDto> = TvRepository.albumSummaries()

    fun tvAlbum(albumIdVal: Int): TvAlbumDto? = TvRepository.albumSummary(albumIdVal)

    /**
     * Pages through an album by offset rather than by cursor.
     */
    fun tvAlbumMedia(albumIdVal: Int, limit: Int, offset: Int): List<TvMediaDto> =
        TvRepository.albumMedia(albumIdVal, limit, offset)

    fun tvAlbumMediaCount(albumIdVal: Int): Long = TvRepository.albumMediaCount(albumIdVal)

    /**
     * Returns at most [limit] items.
     */
    fun tvShuffle(limit: Int): List<TvMediaDto> = TvRepository.shuffledMedia(limit)

    fun tvAlbumMediaFile(photoIdVal: Int): TvMediaFile? = TvRepository.albumMediaFile(photoIdVal)

    fun removePhotoFromAlbum(albumIdVal: Int, photoIdVal: Int, operatorId: Int?): Boolean {
        return AlbumRepository.removePhotoFromAlbum(albumIdVal, photoIdVal, operatorId)
    }

    fun getAllTags(userIdVal: Int): List<String> = TagRepository.getAllTags(userIdVal)

    /** Whether [name], trimmed and case-folded, is one of [TagRepository.RESERVED_TAGS]. */
    fun isReservedTag(name: String): Boolean = name.trim().lowercase() in TagRepository.RESERVED_TAGS

    /**
     * Adds [tagName] to a photo on behalf of [operatorId] (the authenticated caller), or null for an
     * internal/system call.
     *
     * @param audit false for batch syncs, which write one summary row instead of one per item.
     */
    fun addTagToPhoto(
        photoIdVal: Int,
        tagName: String,
        operatorId: Int?,
        audit: Boolean = true,
    ): Boolean = TagRepository.addTagToPhoto(photoIdVal, tagName, operatorId, audit)

    /** Removes [tagName] from a photo. */
    fun removeTagFromPhoto(photoIdVal: Int, tagName: String, operatorId: Int?): Boolean = TagRepository.removeTagFromPhoto(photoIdVal, tagName, operatorId)

    fun getTagsForPhoto(photoIdVal: Int, viewerId: Int?): List<String> = TagRepository.getTagsForPhoto(photoIdVal, viewerId)

    /** Startup cleanup of legacy auto-generated tags. */
    fun purgeLegacyAutoTags(): LegacyTagPurgeSummary? = LegacyTagPurge.runOnce()

    fun renameTag(oldName: String, newName: String, operatorId: Int?): TagUpdateOutcome =
        TagRepository.renameTag(oldName, newName, operatorId)

    /** Deletes the tag [tagName]. See [TagRepository.deleteTag]. */
    fun deleteTag(tagName: String, operatorId: Int?): Boolean = TagRepository.deleteTag(tagName, operatorId)

    // ─── Trash ───────────────────────────────────────────────────────────────

    fun moveToTrash(photoIdVal: Int, operatorId: Int?): Boolean =
        TrashRepository.moveToTrash(photoIdVal, operatorId)

    fun restoreFromTrash(photoIdVal: Int, operatorId: Int?): Boolean =
        TrashRepository.restoreFromTrash(photoIdVal, operatorId)

    fun getTrashPhotos(userIdVal: Int): List<PhotoDto> =
        TrashRepository.getTrashPhotos(userIdVal)

    /** Permanently deletes a photo. See [TrashRepository.permanentlyDeletePhoto]. */
    fun permanentlyDeletePhoto(photoIdVal: Int, rootDir: File, operatorId: Int?): Boolean =
        TrashRepository.permanentlyDeletePhoto(photoIdVal, rootDir, operatorId)

    fun emptyTrash(userIdVal: Int, rootDir: File, operatorId: Int?): Int =
        TrashRepository.emptyTrash(userIdVal, rootDir, operatorId)

    /**
     * Trashed photos are purged after 30 days unless the caller passes another retention period.
     */
    fun purgeExpiredTrash(rootDir: File, retentionDays: Long = 30L): Int =
        TrashRepository.purgeExpiredTrash(rootDir, retentionDays)

}
