/*
 * Drives discovery polling using the model's state. With a non-empty ecu it first sends the
 * header, ATAR and 1003 setup, then cycles until the coroutine is cancelled. Each cycle stores the
 * encoded response, assembled bytes and byte highlights on the model, then appends a log entry
 * carrying speed, RPM and the pending marker. A disconnected reply, or a disallowed setup or main
 * command, ends the session.
 */
package com.pelraria.hybriddash.ui.discovery

import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.core.DiscoverySession
import com.pelraria.hybriddash.core.discovery.DiscoveryLogEntry
import com.pelraria.hybriddash.obd.DisallowedCommandException
import com.pelraria.hybriddash.obd.FrameAssemblyResult
import com.pelraria.hybriddash.obd.IsoTpFrameAssembler
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.ObdResponseCodec
import com.pelraria.hybriddash.obd.StandardPid
import com.pelraria.hybriddash.ui.common.UiText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * The polling loop [DiscoveryViewModel.startDiscovery] launches: sends the command once per
 * cycle, feeds every response through the byte change tracker, and also queries `010D` and
 * `010C` so each log entry carries speed and RPM alongside the raw response.
 */
internal suspend fun CoroutineScope.runDiscoverySession(
    ecu: String,
    session: DiscoverySession,
    model: DiscoveryViewModel,
    command: String,
) {
    try {
        if (ecu.isNotEmpty()) {
            session.sendRaw("ATSH $ecu")
            session.sendRaw("ATAR")
            session.sendRaw("1003")
        }

        while (isActive) {
            // Taken before the send, this one timestamp is shared by the change tracker and the
            // log entry.
            val timestampMs = System.currentTimeMillis()
            val rawResponse = session.sendRaw(command)
            if (rawResponse.isDisconnected()) {
                model.stopDiscovery()
                model.statusMessage = UiText.Res(R.string.discovery_status_connection_lost)
                return
            }
            val encoded = ObdResponseCodec.encode(rawResponse)
            model.lastRawResponse = encoded

            val assembled = IsoTpFrameAssembler.assemble(encoded)
            val bytes = (assembled as? FrameAssemblyResult.Complete)?.dataBytes
            model.lastParsedBytes = bytes
            // If assembly is not Complete, the highlights reset to empty and the tracker is not
            // updated.
            model.byteHighlights = bytes?.let { model.byteChangeTracker.update(timestampMs, it) } ?: emptyList()

            // runCatching turns a failed reference query into null, so speed or RPM stays null
            // without stopping the loop.
            val speedResponse = runCatching {
                session.sendRaw("010D")
            }.getOrNull()
            val rpmResponse = runCatching {
                session.sendRaw("010C")
            }.getOrNull()
            val speedKmh = speedResponse?.let { (it as? ObdResponse.Ok)?.raw }
                ?.let { StandardPid.decodeSpeedKmh(it) }
            val rpm = rpmResponse?.let { (it as? ObdResponse.Ok)?.raw }
                ?.let { StandardPid.decodeRpm(it) }

            val entry = DiscoveryLogEntry(
                timestampMs,
                encoded,
                speedKmh,
                rpm,
                model.pendingMarker,
            )
            // Cleared right after being copied, so the marker tags only this one entry.
            model.pendingMarker = false
            model.recordedEntries += entry
            // The list grows every cycle; only the file append below depends on isRecording.
            model.sampleCount = model.recordedEntries.size

            if (model.isRecording) {
                model.logWriter?.append(entry)
            }
        }
    } catch (e: DisallowedCommandException) {
        // A disallowed command ends the session and reports its message.
        model.repository.endDiscoverySession()
        model.statusMessage = e.message?.let { UiText.Raw(it) }
        model.isRunning = false
    }
}
