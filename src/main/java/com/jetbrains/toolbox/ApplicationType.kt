/*
 * Application types are plain strings under their own name.
 */
package com.jetbrains.toolbox

typealias ApplicationType = String
