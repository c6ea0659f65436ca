/*
 * Contract for profile work: checking a display name, creating a profile under a root directory,
 * renaming or deleting one by numeric id, with deletion taking an optional operator id.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.communication.model.UserDto
import com.elvaro.photobackup.server.db.ProfileDeleteOutcome
import com.elvaro.photobackup.server.db.ProfileUpdateOutcome
import java.io.File

interface ProfileService {

    fun validateDisplayName(displayName: String): String?

    fun createProfile(
        displayName: String,
        rootDir: File,
    ): UserDto

    fun renameProfile(
        userIdVal: Int,
        newDisplayName: String,
    ): ProfileUpdateOutcome

    fun deleteProfile(
        userIdVal: Int,
        rootDir: File,
        operatorId: Int?,
    ): ProfileDeleteOutcome
}
