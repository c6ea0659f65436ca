package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.TvAlbumDto
import com.elvaro.photobackup.communication.model.TvMediaDto

/**
 * Read-only queries for TV clients. Page through an album with albumMedia's limit and offset,
 * using albumMediaCount for the total; albumMediaFile returns null when nothing matches.
 */
interface TvRepository {
    /** Album summaries visible to TV users. */
    fun albumSummaries(): List<TvAlbumDto>

    /** Single album summary for metadata lookups. */
    fun albumSummary(albumIdVal: Int): TvAlbumDto?

    /** Paginated media within one album. */
    fun albumMedia(albumIdVal: Int, limit: Int, offset: Int): List<TvMediaDto>

    /** Random media, up to [limit] items. */
    fun shuffledMedia(limit: Int): List<TvMediaDto>

    /** Total media count in one album. */
    fun albumMediaCount(albumIdVal: Int): Long

    /** Resolve a TV-visible media photo by its primary id. */
    fun albumMediaFile(photoIdVal: Int): TvMediaFile?
}
