/*
 * Lists graphics APIs. AVAILABLE is recomputed on each access, is ordered per OS, and puts
 * Software last on every OS.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.OS

enum class GraphicsApi {
    OpenGL, Vulkan, Metal, Direct3D, Software;

    companion object {
        val AVAILABLE: List<GraphicsApi>
            get() = when {
                OS.isWindows -> listOf(Direct3D, OpenGL, Vulkan, Software)
                OS.isMac -> listOf(Metal, OpenGL, Software)
                else -> listOf(OpenGL, Vulkan, Software)
            }
    }
}
