package com.elvaro.photobackup.server.service

/** Result of adding a single photo/video to an album. */
sealed interface AlbumPhotoAddOutcome {
    /** The item is (now) a member — newly added, or it already was. */
    data object Success : AlbumPhotoAddOutcome

    /** The album does not exist. */
    data object AlbumNotFound : AlbumPhotoAddOutcome

    /** The photo/video does not exist. */
    data object PhotoNotFound : AlbumPhotoAddOutcome
}
