/*
 * Mirrors the onboarding part of persisted storage into read-only state flows and writes every
 * change back through the storage flow. Initial values come from the current storage snapshot, and
 * a coroutine on the IO dispatcher then keeps four of the flows in step with later storage
 * emissions. Save methods update storage rather than these flows, so a read right after a save can
 * still show the old value until the collector runs. The set of unprocessed informational steps
 * lives only in memory and is never written to storage.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.InformationalOnboardingSteps
import com.jetbrains.toolbox.manager.Onboarding
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

internal class OnboardingManagerImpl(
    private val storageManager: StorageManager
) : OnboardingManager, CoroutineScope {

    /**
     * The supervisor job keeps one failing child coroutine from cancelling the others in this
     * scope.
     */
    override val coroutineContext = Dispatchers.IO + SupervisorJob()

    private val _currentTechnicalStep = MutableStateFlow(storageManager.storage.value.onboarding.currentTechnicalStep)
    override val currentTechnicalStep = _currentTechnicalStep.asStateFlow()

    private val _processedInformationalSteps = MutableStateFlow(storageManager.storage.value.onboarding.processedInformationalSteps)
    override val processedInformationalSteps = _processedInformationalSteps.asStateFlow()

    /**
     * Starts empty on each construction because it has no stored counterpart.
     */
    private val _unprocessedInformationalSteps = MutableStateFlow(setOf<InformationalOnboardingSteps>())
    override val unprocessedInformationalSteps = _unprocessedInformationalSteps.asStateFlow()

    private val _technicalOnboardingFinished = MutableStateFlow(storageManager.storage.value.onboarding.isTechnicalOnboardingFinished)
    override val technicalOnboardingFinished = _technicalOnboardingFinished.asStateFlow()

    private val _informationalOnboardingFinished = MutableStateFlow(storageManager.storage.value.onboarding.isInformationalOnboardingFinished)
    override val informationalOnboardingFinished = _informationalOnboardingFinished.asStateFlow()

    // Launched after the state flows exist, since the collector writes into them.
    init {
        launch {
            // Each emission overwrites all four mirrored flows from one onboarding snapshot, so
            // they stay consistent with each other.
            storageManager.storage.collectLatest { storage ->
                with(storage.onboarding) {
                    _currentTechnicalStep.value = currentTechnicalStep
                    _processedInformationalSteps.value = processedInformationalSteps
                    _technicalOnboardingFinished.value = isTechnicalOnboardingFinished
                    _informationalOnboardingFinished.value = isInformationalOnboardingFinished
                }
            }
        }
    }

    override fun saveCurrentTechnicalStep(stepIndex: Int) {
        // update reapplies the lambda if storage changed meanwhile, so the copy builds on the
        // latest value.
        storageManager.storage.update { current ->
            current.copy(onboarding = current.onboarding.copy(currentTechnicalStep = stepIndex))
        }
    }

    override fun saveProcessedInformationalStep(step: InformationalOnboardingSteps) {
        // An id already in the mirrored set is ignored, and in that case the step also stays
        // registered as unprocessed.
        if (!processedInformationalSteps.value.contains(step.id)) {
            storageManager.storage.update { current ->
                current.copy(onboarding = current.onboarding.copy(
                    processedInformationalSteps = current.onboarding.processedInformationalSteps + step.id
                ))
            }

            unregisterInformationalStep(step)
        }
    }

    override fun registerUnprocessedInformationalStep(step: InformationalOnboardingSteps) {
        // A step that is already present returns the same set, so the flow value is unchanged.
        _unprocessedInformationalSteps.update { current ->
            if (current.contains(step)) {
                current
            } else {
                current + step
            }
        }
    }

    override fun reset() {
        // The in-memory set is cleared here; the stored flows reach their empty values only once
        // the collector sees the replaced onboarding record.
        _unprocessedInformationalSteps.value = setOf()
        storageManager.storage.update { current ->
            current.copy(onboarding = Onboarding.empty)
        }
    }

    private fun unregisterInformationalStep(step: InformationalOnboardingSteps) {
        _unprocessedInformationalSteps.update { current ->
            if (current.contains(step)) {
                current - step
            } else {
                current
            }
        }
    }
}
