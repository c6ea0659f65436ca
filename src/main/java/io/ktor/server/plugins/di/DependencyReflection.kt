package io.ktor.server.plugins.di

import kotlin.reflect.KClass

/**
 * Provides a way to create instances of dependencies based on their [DependencyKey]s.
 */
public interface DependencyReflection {
    /**
     * Creates an instance of the given [kClass].
     *
     * @param kClass The KClass representing the type to be created.
     * @param init A suspending function that can be used to retrieve other dependencies
     *             required to construct an instance of [kClass].
     * @return An instance of type [T], or `null` if it cannot be created.
     */
    public suspend fun <T : Any> create(kClass: KClass<T>, init: suspend (DependencyKey) -> Any?): T?
}
