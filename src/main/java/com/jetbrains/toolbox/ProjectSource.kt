package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/** Provides an observable stream of discovered projects. */
interface ProjectSource {
  val projects: StateFlow<List<Project>>
  fun findProjects(reason: ProjectsUpdateReason)
  fun forcedSearch()
}
