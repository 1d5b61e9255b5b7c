/*
 * Samples CPU load and heap and non-heap memory usage into bounded queues, then turns them into
 * analytics event data or log lines. updatePerformanceData must run repeatedly to fill the queues
 * before the dump and log methods have anything to report. The dump methods return null when no
 * value could be produced. Every label and the number format come from a string table that the
 * companion object decodes once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.analytics.EventData
import com.sun.management.OperatingSystemMXBean
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import java.lang.management.MemoryUsage
import java.util.Locale
import org.tinylog.kotlin.Logger

/**
 * Both monitors default to the platform MXBeans. The cast to the com.sun OperatingSystemMXBean is
 * what exposes systemCpuLoad and processCpuTime.
 */
class PerformanceMetricsImpl(
    private val cpuMonitor: OperatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean,
    private val memoryMonitor: MemoryMXBean = ManagementFactory.getMemoryMXBean()
) : PerformanceMetrics {
    /**
     * Holds raw systemCpuLoad samples, which can include NaN or -1.0, so each reader filters what
     * it averages.
     */
    private val myCpuValues = EvictingQueue<Double>(200)
    private val myHeapMemoryValues = EvictingQueue<MemoryUsage>()
    private val myNonHeapMemoryValues = EvictingQueue<MemoryUsage>()

    private fun averageHeap(): String = humanMemorySize(myHeapMemoryValues.elements.map { it.used }.average())
    private fun averageNonHeap(): String = humanMemorySize(myNonHeapMemoryValues.elements.map { it.used }.average())
    /**
     * Only NaN samples are dropped here, and an empty queue averages to NaN, which is then
     * formatted as is.
     */
    private fun averageCpu(): String = analyticsString(myCpuValues.elements.filterNot { it.isNaN() }.average())
    private fun systemLoadAverage(): Double = cpuMonitor.systemLoadAverage

    /**
     * For example, a processCpuTime of 2_500_000_000 becomes 2.5 before formatting.
     */
    private fun cpuTime() = analyticsString(cpuMonitor.processCpuTime / 1_000_000_000.0) // in ns, convert to s

    /**
     * When cpuOnly is true, only a CPU sample is recorded and both memory queues are left
     * unchanged.
     */
    override fun updatePerformanceData(cpuOnly: Boolean) {
        with(cpuMonitor) {
            myCpuValues.push(systemCpuLoad)
        }

        if(cpuOnly) {
            return
        }

        memoryMonitor.heapMemoryUsage?.let {
            myHeapMemoryValues.push(it)
        }


        memoryMonitor.nonHeapMemoryUsage?.let {
            myNonHeapMemoryValues.push(it)
        }
    }

    /**
     * Averaging an empty list yields NaN, which takeIf turns into null so no CPU key is added. A
     * processCpuTime of -1 marks the value as unavailable and is skipped.
     */
    override fun dumpCpuPerformance(): EventData? {
        val cpuTime = cpuMonitor.processCpuTime

        val values = mutableListOf<Pair<String, String>>()

        val average = myCpuValues.elements.filter { !it.isNaN() && it != -1.0 }
            .average().takeIf { !it.isNaN() }

        average?.let { values.add(strings[5] to analyticsString(it)) }
        if (cpuTime != -1L) {
            values.add(strings[8] to analyticsString(cpuTime / 1_000_000_000.0)) // in ns, convert to s
        }

        return if (values.isNotEmpty()) EventData(*values.toTypedArray()) else null
    }

    /**
     * An empty queue averages to NaN, which is mapped to null so the caller adds no entry.
     */
    private fun average(queue: EvictingQueue<MemoryUsage>): Double? {
        return queue.elements.map { it.used }.average().takeIf { !it.isNaN() }
    }

    /**
     * MemoryUsage reports -1 when the maximum is undefined, so those samples are excluded. The
     * result is null if none remain.
     */
    private fun max(queue: EvictingQueue<MemoryUsage>): Long? {
        return queue.elements.map { it.max }.filter { it != -1L }.maxOrNull()
    }

    /**
     * Adds up to four entries, the heap and non-heap averages and maxima, each only when its
     * helper returns a value.
     */
    override fun dumpMemory(): EventData? {
        val values = mutableListOf<Pair<String, String>>()


        average(myHeapMemoryValues)?.let { values.add(strings[11] to humanMemorySize(it, withSpace = false)) }
        average(myNonHeapMemoryValues)?.let { values.add(strings[13] to humanMemorySize(it, withSpace = false)) }
        max(myHeapMemoryValues)?.let { values.add(strings[23] to humanMemorySize(it, withSpace = false)) }
        max(myNonHeapMemoryValues)?.let { values.add(strings[21] to humanMemorySize(it, withSpace = false)) }



        return if (values.isNotEmpty()) EventData(*values.toTypedArray()) else null
    }

    /**
     * The third line is written only when both memory queues hold a sample, because it reads
     * element 0 of each.
     */
    override fun logMetrics() {
        Logger.info(
            """${strings[10]}${averageCpu()}${strings[12]}${cpuTime()}${strings[3]}${systemLoadAverage()}${strings[2]}""".trimIndent()
        )
        Logger.info("""${strings[0]}${averageHeap()}${strings[17]}${averageNonHeap()}${strings[14]}""".trimIndent())
        if(myHeapMemoryValues.elements.isNotEmpty() && myNonHeapMemoryValues.elements.isNotEmpty()) {
            Logger.info(
                """${strings[20]}${humanMemorySize(myHeapMemoryValues.elements[0].max)}${strings[22]}${humanMemorySize(myNonHeapMemoryValues.elements[0].max)}${strings[19]}""".trimIndent()
            )
        }
    }

    /**
     * The English locale keeps the decimal separator a dot whatever the system default is.
     */
    private fun analyticsString(value: Double): String {
        return String.format(Locale.ENGLISH, strings[6], value)
    }

    companion object {
        /**
         * Initialized with the companion object, before any instance method reads a label.
         */
        private val strings = decodeStrings()

        /**
         * A one-char segment gets an extra XOR with 71 before the general decode. Longer segments
         * pass through unchanged.
         */
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 71).toChar()
            }
            return chars
        }

        // XORs every char with the key combined with a rotating seven-entry table
        private fun decodeString(i: Int, chars: CharArray): String {
            // The table entry is picked by j % 7 and then XORed with the blob key. For example, j
            // = 9 gives 9 % 7 = 2, so entry 39 is used.
            for (j in chars.indices) {
                chars[j] = (chars[j].code xor ((if (j % 7 == 0) 72 else if (j % 7 == 1) 60 else if (j % 7 == 2) 39 else if (j % 7 == 3) 111 else if (j % 7 == 4) 50 else if (j % 7 == 5) 124 else 71) xor i)).toChar()
            }
            return String(chars).intern()
        }

        // Each blob holds segments where every segment after the first is preceded by a char giving its length
        private fun decodeStrings(): Array<String> {
            // The cast at the end assumes the two blobs fill all 24 slots.
            val strings = arrayOfNulls<String>(24)
            var count = 0
            for ((blob, firstLength, key) in listOf(Triple("\u0001]N\u0004D\u0001ylYU\u000ED\u0019\$)\u0018K\u000EW\u0008c\u0001&\u0001%\u0018lK\u000FKE\u000108]NKZ\u0017\"(\u0018B\u001DS\u000A\"+]\u0003\u0001&\u000A/HV*@\u001D1-_F\u0004i\u0016\u0011\u000D\u0001&\u0007/HV?_\u0015&\u0001&\u0012\u000FhvQ\u0016\u00195)JB\u000CSX/#YGK\u000B\$]B\u001Bw\u000E&>YD\u000E", 21, 4), Triple("\u0019a*` b_F2zf&l_\u0015\u000E[.4Z*`Jt7?`.f_\u0001\\\u0001_\u0001_\u0013\u0019a;d*s[R\$z| o\u0017]\$;bo\u0001_\u0001\\\u0011x\$7}=x\u0000\u0015,;joi_T1z\u000A[.4Z*`Jx \"\u000F\u0019a7s7!TZ/wz*`J\u0015\u0007]\$;b\u0002`B", 15, 125))) {
                var start = 0
                var length = firstLength
                while (true) {
                    // In the first blob the first segment is chars 0 to 20, since firstLength is
                    // 21. The char at index 21 then gives the next length, and start moves to 22.
                    strings[count++] = decodeString(key, toXorChars(blob.substring(start, start + length)))
                    start += length
                    // The loop stops once the cursor reaches the blob end, so the last segment
                    // must end exactly there.
                    if (start >= blob.length) break
                    length = blob[start].code
                    start++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }
    }
}
