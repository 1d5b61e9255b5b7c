/*
 * Holds a project list together with a Long lastModified value as data.
 */
package com.jetbrains.toolbox

data class ProjectCacheItem(val projects: List<Project>, val lastModified: Long)
