/*
 * Schedules OBD requests across a fixed list of poll targets, one pollCycle call at a time, and
 * returns the latest response for every key plus the set refreshed in that cycle. dueThisCycle
 * picks FAST and HIGH targets directly and feeds MEDIUM, LOW, quarantined and abandoned targets
 * through a deduplicated secondary queue that releases one or two per cycle. requestFor configures
 * the receive filter and header (or uses STPX when streaming) before sending, and feeds latency to
 * the rate controller. recordOutcome tracks misses and refusals, and those counts demote or
 * abandon targets in later cycles.
 */
package com.pelraria.hybriddash.obd.scheduler

import com.pelraria.hybriddash.obd.IsoTpFrameAssembler
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.ObdTransport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PollingScheduler(
    private val transport: ObdTransport,
    private val targets: List<PollTarget>,
    private val rateController: AdaptivePollRateController = AdaptivePollRateController(),
    private val clock: () -> Long = System::currentTimeMillis,
) {

    companion object {
        const val BASE_MEDIUM_DIVISOR = 5L
        const val BASE_LOW_DIVISOR = 50L

        /**
         * Once this many milliseconds have passed since the cycle start, the remaining due targets
         * are deferred instead of sent.
         */
        const val CYCLE_TIME_BUDGET_MILLIS = 1_200L

        const val QUARANTINE_AFTER_MISSES = 5

        const val DEFAULT_BROADCAST_HEADER = "7DF"
        const val AUTO_RECEIVE_COMMAND = "ATAR"
        const val ABANDON_AFTER_REFUSALS = 8
        const val ABANDONED_RETRY_DIVISOR = 600L

        const val SECONDARY_BUDGET_PER_CYCLE = 2

        /**
         * For example, header "7E0", command "0100" and 1 frame give "STPX h:7E0, d:0100, r:1",
         * which carries the header inline without an ATSH.
         */
        fun buildStpxCommand(header: String, command: String, expectedFrames: Int): String =
            "STPX h:$header, d:$command, r:$expectedFrames"
    }

    private val hasFastTargets = targets.any { it.priority == PollPriority.FAST }

    private suspend fun ensureAtHeader(target: PollTarget) {
        // A target without its own header uses the broadcast header, and ATSH is sent only when it
        // differs from the cached one.
        val desired = target.targetHeader ?: DEFAULT_BROADCAST_HEADER
        if (desired == currentConfiguredHeader) return
        if (isConfigurationAccepted(transport.sendCommand("ATSH $desired"))) {
            currentConfiguredHeader = desired
        }
    }

    private suspend fun ensureReceiveFilter(target: PollTarget) {
        val desired = target.responseId
        // The filter starts as already configured with a null filter, so a target without a
        // responseId sends nothing until invalidation clears filterConfigured.
        if (desired == currentConfiguredFilter && filterConfigured) return
        val response = if (desired == null) transport.sendCommand(AUTO_RECEIVE_COMMAND)
        else transport.sendCommand("ATCRA $desired")
        if (isConfigurationAccepted(response)) {
            currentConfiguredFilter = desired
            filterConfigured = true
        }
    }

    /**
     * NoData also counts as acceptance, so the cached header or filter is updated on either Ok or
     * NoData.
     */
    private fun isConfigurationAccepted(response: ObdResponse): Boolean =
        response is ObdResponse.Ok || response is ObdResponse.NoData

    /**
     * At 4 Hz this gives 1000 / 4 = 250 ms between cycle starts.
     */
    val cycleIntervalMillis: Long
        get() = 1_000L / rateController.currentHz

    private var cycleCount: Long = 0
    private var lastCycleStartMillis: Long? = null

    /**
     * These are volatile, so a reset from invalidateBusConfiguration on another thread is seen by
     * the next ensure call.
     */
    @Volatile private var currentConfiguredHeader: String? = DEFAULT_BROADCAST_HEADER
    @Volatile private var currentConfiguredFilter: String? = null

    @Volatile private var filterConfigured = true

    private var seenInitializationCount = transport.initializationCount

    /**
     * Nulling the cache forces the next request to resend ATSH and the filter command, even for
     * the default header.
     */
    fun invalidateBusConfiguration() {
        currentConfiguredHeader = null
        currentConfiguredFilter = null
        filterConfigured = false
    }

    private val lastResponses = mutableMapOf<String, ObdResponse>()

    /**
     * pendingSecondaryCommands mirrors the queue's keys so the same target is never queued twice.
     */
    private val pendingSecondary = ArrayDeque<PollTarget>()
    private val pendingSecondaryCommands = mutableSetOf<String>()

    private val deferredHigh = linkedSetOf<String>()

    private val consecutiveMisses = mutableMapOf<String, Int>()
    private val quarantined = mutableSetOf<String>()

    private val consecutiveRefusals = mutableMapOf<String, Int>()
    private val everAnswered = mutableSetOf<String>()
    private val abandoned = mutableSetOf<String>()

    private val _diagnostics = MutableStateFlow(
        PollingDiagnostics(
            targetHz = rateController.currentHz,
            measuredHz = null,
            mediumStretch = rateController.currentMediumStretch,
            isDegraded = rateController.isDegraded,
            stPathActive = false,
        ),
    )
    val diagnostics: StateFlow<PollingDiagnostics> = _diagnostics.asStateFlow()

    data class PollCycleResult(
        val responses: Map<String, ObdResponse>,

        val freshCommands: Set<String>,
    )

    suspend fun pollCycle(): PollCycleResult {
        val startMillis = clock()

        val previousStart = lastCycleStartMillis
        // With starts at 1000 and 1250 ms, measured is 1000 / 250 = 4.0 Hz. It is null on the
        // first cycle or when the clock did not advance.
        val measured = if (previousStart == null || startMillis - previousStart <= 0) null
        else 1_000.0 / (startMillis - previousStart)
        lastCycleStartMillis = startMillis
        cycleCount++

        val streaming = (transport as? StCapableTransport)?.stSupported?.value == true
        val fresh = mutableSetOf<String>()

        val due = dueThisCycle()
        // groupBy keeps first-appearance key order, so targets sharing a header run back to back
        // and ATSH changes less often. The fast-then-high ordering holds only within each header
        // group.
        val perHeader = due.groupBy { it.targetHeader }
        var budgetExhausted = false
        for (headerTargets in perHeader.values) {
            for (target in headerTargets) {
                // Once the time budget runs out, every remaining target is pushed to the next cycle.
                if (budgetExhausted || clock() - startMillis >= CYCLE_TIME_BUDGET_MILLIS) {
                    budgetExhausted = true
                    deferToNextCycle(target)
                } else {
                    val response = requestFor(target, streaming)
                    lastResponses[target.responseKey] = response
                    recordOutcome(target, response)
                    fresh += target.responseKey
                }
            }
        }

        _diagnostics.value = PollingDiagnostics(
            targetHz = rateController.currentHz,
            measuredHz = measured,
            mediumStretch = rateController.currentMediumStretch,
            isDegraded = rateController.isDegraded,
            stPathActive = streaming,
            quarantinedCommands = quarantined.toSet(),
            abandonedCommands = abandoned.toSet(),
        )
        // The map holds every key ever answered, not only this cycle's, which is why freshCommands
        // is returned alongside it.
        return PollCycleResult(lastResponses.toMap(), fresh)
    }

    private fun dueThisCycle(): List<PollTarget> {
        val fast = ArrayList<PollTarget>()
        val high = ArrayList<PollTarget>(targets.size)
        var highSlot = 0
        for (target in targets) {
            if (target.responseKey in abandoned) {
                // An abandoned target is queued for a retry only on every 600th cycle and
                // otherwise skipped.
                if (cycleCount % ABANDONED_RETRY_DIVISOR == 0L &&
                    pendingSecondaryCommands.add(target.responseKey)
                ) pendingSecondary.addLast(target)
                continue
            }
            when (val effective = effectivePriority(target)) {
                PollPriority.FAST -> fast.add(target)
                PollPriority.HIGH -> {
                    val slotNumber = highSlot++

                    // With fast targets present, high targets alternate between even and odd cycles.
                    val due = if (!hasFastTargets) true
                    else slotNumber % 2 == (cycleCount % 2L).toInt()
                    // Deferred HIGH targets are added whatever their slot parity. For example, on
                    // cycle 3 with fast targets present, slots 1 and 3 are due.
                    if (due || target.responseKey in deferredHigh) high.add(target)
                }
                PollPriority.MEDIUM, PollPriority.LOW -> {
                    if (isDue(effective) && pendingSecondaryCommands.add(target.responseKey)) {
                        pendingSecondary.addLast(target)
                    }
                }
            }
        }
        if (deferredHigh.isNotEmpty()) {
            // Deferred HIGH targets are moved to the front, and the deferral set is cleared
            // whether or not each one was due again.
            if (high.size > 1) high.sortBy { if (it.responseKey in deferredHigh) 0 else 1 }
            deferredHigh.clear()
        }

        // Secondary targets are appended after the HIGH ones, so they run last and are the first
        // to be deferred when the budget runs out.
        val budget = if (hasFastTargets) 1 else SECONDARY_BUDGET_PER_CYCLE
        repeat(budget) {
            val popped = pendingSecondary.removeFirstOrNull() ?: return@repeat
            pendingSecondaryCommands.remove(popped.responseKey)
            high.add(popped)
        }
        return fast + high
    }

    private fun deferToNextCycle(target: PollTarget) {
        when (effectivePriority(target)) {
            // A FAST target is dropped because it is due again in every cycle anyway.
            PollPriority.FAST -> Unit
            PollPriority.HIGH -> deferredHigh += target.responseKey
            PollPriority.MEDIUM ->
                if (pendingSecondaryCommands.add(target.responseKey)) pendingSecondary.addFirst(target)
            PollPriority.LOW -> {
                if (pendingSecondaryCommands.add(target.responseKey)) pendingSecondary.addFirst(target)
            }
        }
    }

    private fun effectivePriority(target: PollTarget): PollPriority =
        if (target.responseKey in quarantined) PollPriority.LOW else target.priority

    private fun recordOutcome(target: PollTarget, response: ObdResponse) {
        val key = target.responseKey
        // An Error with exactly this message records nothing, so neither misses nor refusals grow
        // while it is returned.
        if (response is ObdResponse.Error &&
            response.message == "trasporto non connesso"
        ) return

        val negative = response is ObdResponse.Ok && target.responseId != null &&
            IsoTpFrameAssembler.isNegativeResponse(response.raw, target.responseId)
        // An Ok that isNegativeResponse flags for the target's responseId counts as a refusal, not
        // as an answer.
        val answered = response is ObdResponse.Ok && !negative

        if (answered) {
            consecutiveMisses.remove(key)
            quarantined.remove(key)
            consecutiveRefusals.remove(key)
            everAnswered += key
            abandoned.remove(key)
        } else {
            val misses = (consecutiveMisses[key] ?: 0) + 1
            consecutiveMisses[key] = misses
            // Timeouts, errors, NoData and negative replies all count as misses, so the fifth one
            // in a row quarantines the target.
            if (misses >= QUARANTINE_AFTER_MISSES) quarantined += key

            if (response is ObdResponse.NoData || negative) {
                val refusals = (consecutiveRefusals[key] ?: 0) + 1
                consecutiveRefusals[key] = refusals
                // Only NoData and negative replies count toward abandonment, and a key that has
                // ever answered is never abandoned.
                if (refusals >= ABANDON_AFTER_REFUSALS && key !in everAnswered) {
                    abandoned += key
                }
            }
        }
    }

    private fun isDue(priority: PollPriority): Boolean = when (priority) {
        PollPriority.FAST, PollPriority.HIGH -> true
        // With stretch 2, MEDIUM is due when cycleCount % 10 == 0. The check uses cycle numbers,
        // so the intervals stretch with the rate.
        PollPriority.MEDIUM -> cycleCount % (BASE_MEDIUM_DIVISOR * rateController.currentMediumStretch) == 0L
        PollPriority.LOW -> cycleCount % BASE_LOW_DIVISOR == 0L
    }

    private suspend fun requestFor(target: PollTarget, streaming: Boolean): ObdResponse {
        val requestStartMillis = clock()

        val initCount = transport.initializationCount
        // A changed initialization count means the adapter was reset, so the cached configuration
        // and abandonment history are discarded.
        if (initCount != seenInitializationCount) {
            seenInitializationCount = initCount
            invalidateBusConfiguration()
            abandoned.clear()
            consecutiveRefusals.clear()
            everAnswered.clear()
        }
        ensureReceiveFilter(target)
        val response: ObdResponse
        if (target.targetHeader != null && streaming) {
            val command = buildStpxCommand(target.targetHeader, target.command, target.expectedFrames)
            response = transport.sendCommand(command)
        } else {
            // ATSH is only needed on the plain path. A streamed request leaves the cached header
            // unchanged.
            ensureAtHeader(target)
            response = transport.sendCommand(target.command)
        }
        val latency = clock() - requestStartMillis
        // The sample records the request's latency and whether it timed out.
        rateController.recordSample(clock(), latency, response is ObdResponse.Timeout)
        // Only errors on the STPX path are reported as ST failures.
        if (streaming && target.targetHeader != null && response is ObdResponse.Error) {
            (transport as? StCapableTransport)?.reportStFailure()
        }
        return response
    }
}
