/*
 * Serializable per-user state that persists across runs; every field has a default, so missing
 * keys still decode.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.Onboarding
import kotlinx.serialization.Serializable

@Serializable
data class Storage(
    val firstRunDate: String? = null,
    val onboarding: Onboarding = Onboarding(),
    val lastStartedVersion: String? = null,
    val acceptedLicenseAgreementHashes: Set<String> = emptySet(),
    val dataloreConnected: Boolean = false,
    val addedServiceNameToAccountTokens: Boolean = false,
    val skipUpdatePreviewFeedUntil: Long = 0,
)
