package com.elvaro.photobackup.db

import java.io.File
import java.time.Instant
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.slf4j.LoggerFactory

/**
 * One-shot migration that moves profiles from usernames to numeric ids:
 *
 *  1. Every `users` row gets its original username as display name and a
 *     slugified import folder.
 *  2. `audit_logs` gets `actor_name` copied from the username, and `user_id`
 *     is backfilled where a profile with that username exists (other entries
 *     keep NULL).
 *  3. A username-keyed `library_generations` is rebuilt keyed by user id, with
 *     the counters of known profiles carried over.
 *  4. Directories named after a username under root/storage,
 *     root/storage/.thumbnails and root/storage/.screen are renamed to the
 *     profile's id.
 *
 * Everything runs in one write transaction, and the `maintenance_tasks` stamp
 * is written at its end, so a finished run is skipped on later calls.
 */
object UsernameRetirement {
  private val logger = LoggerFactory.getLogger(UsernameRetirement::class.java)

  const val TASK_NAME = "username_retirement"

  /**
   * Returns what the run did, or null if [TASK_NAME] was stamped earlier.
   */
  fun runOnce(rootDir: File): UsernameRetirementSummary? = writeTransaction {
    val alreadyApplied = MaintenanceTasks.selectAll()
      .where { MaintenanceTasks.name eq TASK_NAME }
      .any()
    if (alreadyApplied) {
      logger.debug("{}: already applied, skipping", TASK_NAME)
      return@writeTransaction null
    }

    val profiles = mutableListOf<Pair<Int, String>>()
    // Ordering by id keeps updates and directory renames in a stable order.
    exec("SELECT id, username FROM users ORDER BY id") { rs ->
      while (rs.next()) profiles += rs.getInt("id") to rs.getString("username")
    }
    logger.info("{}: retiring usernames for {} profile(s)", TASK_NAME, profiles.size)

    for ((id, name) in profiles) {
      val slug = UserRepository.slugifyImportFolder(name)
      // A name that slugifies to nothing falls back to a per-id folder name.
      val folder = slug.ifEmpty { "profile-$id" }
      // Values are inlined; sqlQuote doubles their single quotes.
      exec("UPDATE users SET display_name = '${sqlQuote(name)}', import_folder = '${sqlQuote(folder)}' WHERE id = $id")
    }

    // Keep the username as actor name and link entries to the profile that
    // still carries that username.
    exec(
      """
      UPDATE audit_logs
         SET actor_name = username,
             user_id = (SELECT u.id FROM users u WHERE u.username = audit_logs.username)
      """.trimIndent(),
    )

    var attributed = 0
    var orphaned = 0
    // These counts cover every audit_logs row, because the update above sets user_id on all of
    // them.
    exec("SELECT COUNT(*) AS c FROM audit_logs WHERE user_id IS NOT NULL") { rs -> if (rs.next()) attributed = rs.getInt("c") }
    exec("SELECT COUNT(*) AS c FROM audit_logs WHERE user_id IS NULL") { rs -> if (rs.next()) orphaned = rs.getInt("c") }

    val generationsCarried = rebuildLibraryGenerations(profiles)
    val (renamed, skipped) = renameProfileDirectories(rootDir, profiles)

    val summary = UsernameRetirementSummary(
      profiles = profiles.size,
      auditEntriesAttributed = attributed,
      auditEntriesOrphaned = orphaned,
      generationsCarried = generationsCarried,
      directoriesRenamed = renamed,
      directoriesSkipped = skipped,
    )
    MaintenanceTasks.insert {
      it[MaintenanceTasks.name] = TASK_NAME
      it[ranAt] = Instant.now().toString()
      // At most 500 characters of the summary text are stored.
      it[MaintenanceTasks.summary] = summary.toString().take(500)
    }
    logger.info("{}: complete — {}", TASK_NAME, summary)
    summary
  }

  /**
   * Example: O'Neil becomes O''Neil, which SQL reads back as O'Neil.
   */
  private fun sqlQuote(value: String) = value.replace("'", "''")

  /**
   * Rebuilds a username-keyed library_generations as a table keyed by user id.
   * Counters of rows whose username belongs to a profile are carried over; all
   * other rows are dropped. Returns the number of carried counters.
   */
  private fun JdbcTransaction.rebuildLibraryGenerations(profiles: List<Pair<Int, String>>): Int {
    // An id-keyed or missing table has no username column, so nothing is dropped or rebuilt.
    if (!hasColumn("library_generations", "username")) {
      logger.info("{}: library_generations is already id-keyed or absent, nothing to carry", TASK_NAME)
      return 0
    }
    val carried = mutableListOf<Pair<Int, Long>>()
    // If two profiles shared a username, the later, higher id wins, since profiles are ordered by
    // id.
    val byName = profiles.associate { (id, name) -> name to id }
    exec("SELECT username, generation FROM library_generations") { rs ->
      while (rs.next()) byName[rs.getString("username")]?.let { carried += it to rs.getLong("generation") }
    }
    // Counters are already held in memory, and the drop and recreate run inside the same write
    // transaction; rows whose username matches no profile are not carried.
    exec("DROP TABLE library_generations")
    exec("CREATE TABLE library_generations (\n    user_id INTEGER PRIMARY KEY REFERENCES users(id) ON DELETE CASCADE,\n    generation INTEGER DEFAULT 0 NOT NULL\n)")
    for ((id, generation) in carried) {
      exec("INSERT INTO library_generations (user_id, generation) VALUES ($id, $generation)")
    }
    return carried.size
  }

  /**
   * Renames happen on disk and are not undone if the transaction later rolls back; a rerun then
   * finds no source directory and counts nothing for it.
   */
  private fun renameProfileDirectories(rootDir: File, profiles: List<Pair<Int, String>>): Pair<Int, Int> {
    var renamed = 0
    var skipped = 0
    for ((id, name) in profiles) {
      for (subtree in listOf("storage", "storage/.thumbnails", "storage/.screen")) {
        val from = File(rootDir, "$subtree/$name")
        val to = File(rootDir, "$subtree/$id")
        // A missing source, or a plain file by that name, is neither renamed nor counted as
        // skipped.
        if (!from.isDirectory) continue
        when {
          // An existing id-named directory is never overwritten or merged into.
          to.exists() -> {
            logger.warn("{}: {} already exists, leaving {} in place", TASK_NAME, to, from)
            skipped++
          }
          from.renameTo(to) -> {
            logger.info("{}: renamed {} -> {}", TASK_NAME, from, to)
            renamed++
          }
          else -> {
            // The directory is left under its old name.
            logger.error("{}: could not rename {} -> {}; media stays under the old name", TASK_NAME, from, to)
            skipped++
          }
        }
      }
    }
    return renamed to skipped
  }
}

fun JdbcTransaction.hasColumn(table: String, column: String): Boolean {
  var found = false
  exec("PRAGMA table_info($table)") { rs ->
    while (rs.next()) if (rs.getString("name") == column) found = true
  }
  return found
}
