/*
 * Stores project lists with their modification times per key in a concurrent map; subclasses may
 * override update.
 */
package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap

open class ProjectCache {
    protected var cache: ConcurrentHashMap<String, ProjectCacheItem> = ConcurrentHashMap()

    fun cached(key: String) = cache.containsKey(key)

    open fun update(key: String, value: ProjectCacheItem) {
        cache[key] = value
    }

    fun getProjects(key: String): List<Project> {
        // Copies get new open-item lists, so editing a returned list leaves the cached project
        // unchanged; unknown keys give an empty list.
        return cache[key]?.projects?.map { project ->
            project.copy(openItems = project.openItems().toMutableList())
        }
            ?: listOf()
    }

    /**
     * MIN_VALUE for an unknown key compares older than any real time.
     */
    fun lastModified(key: String): Long =
        cache[key]?.lastModified ?: Long.MIN_VALUE
}
