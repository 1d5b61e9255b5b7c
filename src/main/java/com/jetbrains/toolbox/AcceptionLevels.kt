/*
 * Three outcomes a level of acceptance can take: accepted, skipped or declined.
 */
package com.jetbrains.toolbox

enum class AcceptionLevels { ACCEPTED, SKIPPED, DECLINED }
