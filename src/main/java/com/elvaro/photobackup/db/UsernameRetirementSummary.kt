package com.elvaro.photobackup.db

/**
 * runOnce stores this class's toString(), cut to 500 characters, in the maintenance_tasks row.
 */
data class UsernameRetirementSummary(
  val profiles: Int,
  val auditEntriesAttributed: Int,
  /**
   * Audit entries whose username matches no profile; they keep a NULL
   * `user_id`, with the username kept as `actor_name`.
   */
  val auditEntriesOrphaned: Int,
  val generationsCarried: Int,
  val directoriesRenamed: Int,
  /** Username-named directories left in place, because the id-named target
   * already existed or the rename failed. */
  val directoriesSkipped: Int,
)
