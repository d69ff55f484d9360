package com.pelraria.hybriddash.ui.discovery

import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.core.DiscoverySession
import com.pelraria.hybriddash.core.discovery.PassiveMonitorLogWriter
import com.pelraria.hybriddash.ui.common.UiText

/**
 * Collector body of [DiscoveryViewModel.startPassiveMonitor]: echo every captured frame and
 * stream it straight to [writer], then finalize the session and UI state even if the
 * collection throws.
 */
internal suspend fun runPassiveMonitor(
    session: DiscoverySession,
    durationSeconds: Int,
    model: DiscoveryViewModel,
    writer: PassiveMonitorLogWriter,
) {
    try {
        // The duration is converted from seconds to milliseconds, so 30 becomes 30000.
        val supported = session.passiveMonitor(durationSeconds * 1000L) { timestampMs, frame ->
            writer.append(timestampMs, frame)
            model.passiveFrameCount += 1
            model.lastPassiveFrame = frame
        }
        model.statusMessage = when {
            !supported -> UiText.Res(R.string.discovery_status_passive_unsupported)
            // The unsupported status takes precedence over the no-frames status.
            model.passiveFrameCount == 0 -> UiText.Res(R.string.discovery_status_no_frames)
            else -> null
        }
    } finally {
        // These steps run in finally, so the writer is closed and the session ended even when
        // collection throws.
        writer.close()
        model.passiveLogWriter = null
        model.isPassiveMonitoring = false
        model.repository.endDiscoverySession()
    }
}
