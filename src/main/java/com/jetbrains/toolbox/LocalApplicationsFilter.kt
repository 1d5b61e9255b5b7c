/*
 * Decides whether a remote build fits a channel's update filter, by quality and, when one is set,
 * by major version. A filter is read from channel settings or built from an installed item. It is
 * then changed through its two mutators and written back into settings with
 * updateFilterSettingsJSON.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.UpdateFilter

class LocalApplicationsFilter private constructor(
    private val applicationType: String,
    private var quality: ApplicationQuality?,
    private var majorVersion: ApplicationMajorVersion?,
) {
    /**
     * Copies the three fields, so later changes to the copy leave the source filter as it was.
     */
    constructor(other: LocalApplicationsFilter) : this(other.applicationType, other.quality, other.majorVersion)

    fun accept(item: RemoteFeedItem): AcceptionLevels {
        val quality = quality
        return when {
            // Quality is checked before version. An item with order 2 against a filter at order 1
            // is DECLINED even if its major version would have caused a SKIPPED result.
            quality != null && item.qualityOrder() > quality.order -> AcceptionLevels.DECLINED
            majorVersion != null && item.majorVersion.name != majorVersion?.name -> AcceptionLevels.SKIPPED
            else -> AcceptionLevels.ACCEPTED
        }
    }

    fun quality(): ApplicationQuality? = quality

    fun majorVersion(): ApplicationMajorVersion? = majorVersion

    fun updateQuality(quality: ApplicationQuality) {
        this.quality = quality
    }

    fun toggleVersionFilter(majorVersion: ApplicationMajorVersion) {
        // Acts as a toggle: the argument is stored only when no version is set, and otherwise the
        // version filter is cleared whatever was passed.
        this.majorVersion = if (this.majorVersion == null) majorVersion else null
    }

    /**
     * A null quality is written out as ApplicationQuality.default, so the stored settings always
     * hold a quality.
     */
    fun updateFilterSettingsJSON(settings: ChannelSettings): ChannelSettings =
        settings.copy(filter = UpdateFilter(applicationType, quality ?: ApplicationQuality.default, majorVersion))

    companion object {
        fun fromSettingsJSON(settings: ChannelSettings?): LocalApplicationsFilter {
            val filter = settings?.filter ?: errorResult("No update filter in the channel settings")
            return LocalApplicationsFilter(filter.applicationType, filter.quality, filter.majorVersion)
        }

        fun fromFeedItem(item: LocalFeedItem): LocalApplicationsFilter =
            LocalApplicationsFilter(item.applicationType, item.feedItem.quality, null)
    }
}
