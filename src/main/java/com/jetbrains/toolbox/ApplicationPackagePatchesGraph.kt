/*
 * Finds, for a remote feed item, the chain of patches with the smallest download that turns an
 * installed build into the item's build. For each distinct application type among the local items,
 * the constructor builds one OptimalPatches. That object keeps the valid installed builds, runs a
 * cheapest-path search over the valid patches of the type, and records the best incoming patch for
 * each build it reaches. select walks those records back to an installed build and keeps the chain
 * only if it is small enough compared with the full package.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem

class ApplicationPackagePatchesGraph(localItems: List<LocalFeedItem>, patches: List<RemotePatchItem>) {
  /**
   * Filled once in init, with one entry per application type seen among the local items; a type
   * with no local item has no entry, so select returns null for it.
   */
  private val myApplicationTypeToPatches: MutableMap<String, OptimalPatches> = mutableMapOf()

  fun select(item: RemoteFeedItem): InstallPatchSequence? {
    val applicationType = item.applicationType
    val patches = myApplicationTypeToPatches[applicationType] ?: return null
    return patches.selectBestUpdate(item)
  }

  init {
    val visitedAppTypes: MutableSet<String> = mutableSetOf()
    for (item in localItems) {
      val applicationType = item.applicationType
      if (visitedAppTypes.contains(applicationType)) {
        continue
      }
      visitedAppTypes.add(applicationType)
      myApplicationTypeToPatches[applicationType] =
        OptimalPatches(applicationType, localItems, patches)
    }
  }

  private class OptimalPatches(
    applicationType: String,
    localItems: List<LocalFeedItem>,
    patches: List<RemotePatchItem>
  ) {
    private val myBuild_to_local: MutableMap<String, LocalFeedItem> = mutableMapOf()
    private val myBuildTo_to_buildFrom: MutableMap<String, RemotePatchItem> = mutableMapOf()

    /**
     * Picks the pending patch with the smallest dist[buildFrom] + size, skipping patches whose
     * source build is not reached yet, and removes it from the list; returns null once no pending
     * patch starts at a reached build.
     */
    private fun removeMin(dist: Map<String, Long>, patches: MutableList<RemotePatchItem>): RemotePatchItem? {
      var result: RemotePatchItem? = null
      var minDistance = 0L
      for (patch in patches) {
        val fromDistance = dist[patch.buildFrom] ?: continue
        val distance = fromDistance + patch.size
        if (result == null || distance < minDistance) {
          minDistance = distance
          result = patch
        }
      }

      if (result == null) {
        return null
      }

      patches.remove(result)
      return result
    }

    fun selectBestUpdate(item: RemoteFeedItem): InstallPatchSequence? {
      val result = findPatches(item)
      if (result == null) {
        return null
      }
      val patchesSumSize = result.getDownloadSize()
      // every patch in the chain lowers the accepted download size by a quarter of the full package
      return if (patchesSumSize < item.`package`.size * (1.0 - 0.25 * result.getPatches().size)) {
        result
      } else {
        null
      }
    }

    /**
     * Walks backward from the item's build and prepends each patch, so the list runs from the
     * installed base to the target; returns null if the walk stops at a build that is neither
     * installed nor reached by a patch.
     */
    private fun findPatches(item: RemoteFeedItem): InstallPatchSequence? {
      var build = item.build
      val path = ArrayList<RemotePatchItem>()
      while (true) {
        val baseItem = myBuild_to_local[build]
        if (baseItem != null) {
          return InstallPatchSequence(baseItem, path)
        }

        val patch = myBuildTo_to_buildFrom[build]
        if (patch != null) {
          path.add(0, patch)
          build = patch.buildFrom
        } else {
          return null
        }
      }
    }

    init {
      for (item in localItems) {
        if (applicationType != item.applicationType) {
          continue
        }
        if (!ApplicationPackagePatcher.isValidBaseItem(item)) {
          continue
        }
        myBuild_to_local[item.build] = item
      }

      if (!myBuild_to_local.isEmpty()) {
        val validPatches = ArrayList<RemotePatchItem>()
        for (patch in patches) {
          if (applicationType != patch.applicationType) {
            continue
          }
          if (!ApplicationPackagePatcher.isValidPatchItem(patch)) {
            continue
          }
          validPatches.add(patch)
        }

        // cheapest patch chains (by download size) starting from any installed build
        val dist = mutableMapOf<String, Long>()
        for (localItem in myBuild_to_local.values) {
          dist[localItem.build] = 0L
        }
        while (true) {
          val patch = removeMin(dist, validPatches) ?: break
          val fromDistance = dist[patch.buildFrom]!!
          val buildTo = patch.buildTo
          val distance = fromDistance + patch.size
          // A build with no distance yet gets distance + 1, so the check below always records it;
          // installed builds start at 0 and are not replaced while sizes are non-negative.
          val toDistance = if (!dist.containsKey(buildTo)) {
            distance + 1L
          } else {
            dist[buildTo]!!
          }
          if (toDistance > distance) {
            dist[buildTo] = distance
            myBuildTo_to_buildFrom[buildTo] = patch
          }
        }
      }
    }
  }
}
