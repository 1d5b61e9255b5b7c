/*
 * Keeps the onboarding progress in a serializable record and declares the manager that exposes it
 * as state flows. A technical step below zero means the technical onboarding is done. The
 * informational onboarding is done once every step's id is in the processed set.
 */
package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

@Serializable
data class Onboarding(
    val currentTechnicalStep: Int = -1,
    val processedInformationalSteps: Set<String> = InformationalOnboardingSteps.entries.map { it.id }.toSet(),
) {
    val isTechnicalOnboardingFinished: Boolean
        get() = currentTechnicalStep < 0

    val isInformationalOnboardingFinished: Boolean
        get() = InformationalOnboardingSteps.entries.all { it.id in processedInformationalSteps }

    companion object {
        /**
         * Starts at technical step 0 with nothing processed, unlike the defaults, which count as
         * finished.
         */
        val empty = Onboarding(0, emptySet())
    }
}

enum class InformationalOnboardingSteps(val id: String)

interface OnboardingManager {
    val currentTechnicalStep: StateFlow<Int>
    val processedInformationalSteps: StateFlow<Set<String>>
    val unprocessedInformationalSteps: StateFlow<Set<InformationalOnboardingSteps>>
    val technicalOnboardingFinished: StateFlow<Boolean>
    val informationalOnboardingFinished: StateFlow<Boolean>
    fun saveCurrentTechnicalStep(stepIndex: Int)
    fun saveProcessedInformationalStep(step: InformationalOnboardingSteps)
    fun registerUnprocessedInformationalStep(step: InformationalOnboardingSteps)
    fun reset()
}
