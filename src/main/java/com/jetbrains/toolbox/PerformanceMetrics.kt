package com.jetbrains.toolbox

import com.jetbrains.toolbox.analytics.EventData

interface PerformanceMetrics {

    /**
     * Update the current metrics data.
     */
    fun updatePerformanceData(cpuOnly:Boolean = false)

    /**
     * dump the current memory data if supported or null if not.
     */
    fun dumpMemory(): EventData?

    /**
     * dump the current cpu data if supported or null if not.
     */
    fun dumpCpuPerformance(): EventData?

    /**
     * log information about the current performance metrics
     */
    fun logMetrics()
}
