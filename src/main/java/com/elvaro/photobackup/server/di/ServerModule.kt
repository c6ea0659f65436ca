/*
 * Builds the Koin module that wires the server's object graph. The given DatabaseProvider is
 * registered as a singleton, Exposed-backed repositories are bound to their interfaces, and
 * default service implementations plus a few object singletons are layered on top. Each get() is
 * resolved by Koin from the constructor parameter's type when that singleton is first requested,
 * not when the module is loaded. Every binding here is single, so all consumers within one Koin
 * context share one instance of each type.
 */
package com.elvaro.photobackup.server.di

import com.elvaro.photobackup.server.db.AlbumRepository
import com.elvaro.photobackup.server.db.AuditLogRepository
import com.elvaro.photobackup.server.db.DatabaseProvider
import com.elvaro.photobackup.server.db.ExposedAlbumRepository
import com.elvaro.photobackup.server.db.ExposedAuditLogRepository
import com.elvaro.photobackup.server.db.ExposedLibraryGenerationRepository
import com.elvaro.photobackup.server.db.ExposedPhotoFeedRepository
import com.elvaro.photobackup.server.db.ExposedPhotoRepository
import com.elvaro.photobackup.server.db.ExposedTagRepository
import com.elvaro.photobackup.server.db.ExposedTrashRepository
import com.elvaro.photobackup.server.db.ExposedTvRepository
import com.elvaro.photobackup.server.db.ExposedUserRepository
import com.elvaro.photobackup.server.db.LibraryGenerationRepository
import com.elvaro.photobackup.server.db.PhotoFeedRepository
import com.elvaro.photobackup.server.db.PhotoRepository
import com.elvaro.photobackup.server.db.TagRepository
import com.elvaro.photobackup.server.db.TrashRepository
import com.elvaro.photobackup.server.db.TvRepository
import com.elvaro.photobackup.server.db.UserRepository
import com.elvaro.photobackup.server.service.AlbumService
import com.elvaro.photobackup.server.service.DefaultAlbumService
import com.elvaro.photobackup.server.service.DefaultFolderScanner
import com.elvaro.photobackup.server.service.DefaultMediaService
import com.elvaro.photobackup.server.service.DefaultPhotoImporter
import com.elvaro.photobackup.server.service.DefaultProfileService
import com.elvaro.photobackup.server.service.DefaultTagService
import com.elvaro.photobackup.server.service.DefaultTrashService
import com.elvaro.photobackup.server.service.DiscoveryService
import com.elvaro.photobackup.server.service.FolderScanner
import com.elvaro.photobackup.server.service.MediaService
import com.elvaro.photobackup.server.service.PhotoImporter
import com.elvaro.photobackup.server.service.ProfileService
import com.elvaro.photobackup.server.service.ScanJobRegistry
import com.elvaro.photobackup.server.service.ScreenCacheManager
import com.elvaro.photobackup.server.service.ServerIdentity
import com.elvaro.photobackup.server.service.TagService
import com.elvaro.photobackup.server.service.TrashService

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The provider is passed in rather than built here, so the caller decides how and when the
 * database is opened; Koin only hands back that same instance wherever a DatabaseProvider is
 * resolved.
 */
fun serverModule(databaseProvider: DatabaseProvider): Module = module {
    single { databaseProvider }

    // Koin resolves dependencies by type at creation time, so the order of these declarations does
    // not affect wiring. A type with no binding fails only when a singleton that needs it is first
    // resolved.
    single<AuditLogRepository> { ExposedAuditLogRepository(get()) }
    single<UserRepository> { ExposedUserRepository(get()) }
    single<TagRepository> { ExposedTagRepository(get()) }
    single<AlbumRepository> { ExposedAlbumRepository(get(), get()) }
    single<LibraryGenerationRepository> { ExposedLibraryGenerationRepository(get()) }
    single<TrashRepository> { ExposedTrashRepository(get(), get()) }
    // Each get() fills one constructor parameter by its declared type. Adding a parameter to
    // ExposedPhotoRepository therefore needs one more get() here, or the call no longer compiles.
    single<PhotoRepository> { ExposedPhotoRepository(get(), get(), get()) }
    single<PhotoFeedRepository> { ExposedPhotoFeedRepository(get(), get()) }
    single<TvRepository> { ExposedTvRepository(get()) }

    single<ProfileService> { DefaultProfileService(get(), get(), get()) }
    single<TrashService> { DefaultTrashService(get(), get(), get(), get(), get(), get()) }
    single<MediaService> { DefaultMediaService(get(), get(), get(), get(), get()) }
    single<AlbumService> { DefaultAlbumService(get(), get(), get(), get(), get()) }
    single<TagService> { DefaultTagService(get(), get(), get(), get()) }
    // These four are Kotlin objects registered as they are, so injecting one yields the same
    // instance as referring to the object directly; Koin neither creates nor disposes them.
    single<ScreenCacheManager> { ScreenCacheManager }
    single<ServerIdentity> { ServerIdentity }
    single<DiscoveryService> { DiscoveryService }
    single<ScanJobRegistry> { ScanJobRegistry }

    // Binding the importer and scanner starts no work; each instance is only built when something
    // first injects it.
    single<PhotoImporter> { DefaultPhotoImporter(get(), get()) }
    single<FolderScanner> { DefaultFolderScanner(get(), get(), get(), get()) }
}
