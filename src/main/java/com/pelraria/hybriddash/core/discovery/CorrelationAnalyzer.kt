package com.pelraria.hybriddash.core.discovery

import com.pelraria.hybriddash.obd.FrameAssemblyResult
import com.pelraria.hybriddash.obd.IsoTpFrameAssembler
import kotlin.math.abs
import kotlin.math.sqrt

// Trova i byte di un PID che correlano con un valore noto di riferimento.
//
// Solo calcolo, nessun effetto. Generico e data-driven: non conosce le formule
// dei PID analizzati. Le lunghezze delle risposte vengono dai byte, non assunte.
object CorrelationAnalyzer {

    private const val DEFAULT_MIN_SAMPLES = 5

    fun analyze(
        entries: List<DiscoveryLogEntry>,
        echoByteCount: Int = 0,
        minSamples: Int = DEFAULT_MIN_SAMPLES,
        referenceValue: (DiscoveryLogEntry) -> Double?,
    ): List<CorrelationCandidate> {
        // Byte della sola risposta (scartati i primi `echoByteCount` byte di eco).
        val responses = entries.map { entry ->
            val assembled = IsoTpFrameAssembler.assemble(entry.rawResponseHex)
            // Incomplete or malformed frames become null and are skipped, while staying aligned by
            // index with entries.
            if (assembled is FrameAssemblyResult.Complete) assembled.dataBytes.drop(echoByteCount) else null
        }

        // With no complete response there is nothing to correlate, so the result is an empty list.
        val maxOffsets = responses.filterNotNull().maxOfOrNull { it.size } ?: return emptyList()
        val candidates = mutableListOf<CorrelationCandidate>()

        // Offsets go up to the longest response, so short responses simply add no sample at the
        // higher offsets.
        for (offset in 0 until maxOffsets) {
            val samples = mutableListOf<Pair<Double, Double>>() // (byte, riferimento)
            entries.forEachIndexed { i, entry ->
                val bytes = responses[i] ?: return@forEachIndexed
                if (offset >= bytes.size) return@forEachIndexed
                val ref = referenceValue(entry) ?: return@forEachIndexed
                samples.add(bytes[offset].toDouble() to ref)
            }
            // Each offset has its own sample count, because entries can lack a reference or be too
            // short.
            if (samples.size < minSamples) continue

            val xs = samples.map { it.first }
            // Un byte con un solo valore in tutto il log non dice nulla.
            if (xs.distinct().size < 2) continue

            val ys = samples.map { it.second }
            // Neither function can throw here: the samples are not empty and xs has a nonzero
            // variance.
            val r = pearsonCorrelation(xs, ys)
            val (slope, intercept) = linearRegression(xs, ys)
            candidates.add(CorrelationCandidate(offset, r, slope, intercept, samples.size))
        }

        // Prima i byte piu' correlati (r alto in valore assoluto). Ordinamento
        // deterministico: a parita' resta l'ordine per offset crescente.
        return candidates.sortedByDescending { abs(it.correlation) }
    }

    // Coefficiente di Pearson. Se una delle due serie e' costante la varianza e' 0
    // e la correlazione e' indefinita: restituiamo 0 (nessuna correlazione).
    fun pearsonCorrelation(x: List<Double>, y: List<Double>): Double {
        // Example: x = [1,2,3] and y = [2,4,6] give r = 1.0.
        require(x.size == y.size && x.isNotEmpty())
        val meanX = x.average()
        val meanY = y.average()
        val cov = x.indices.sumOf { (x[it] - meanX) * (y[it] - meanY) }
        val varX = x.sumOf { (it - meanX) * (it - meanX) }
        val varY = y.sumOf { (it - meanY) * (it - meanY) }
        val denom = sqrt(varX * varY)
        return if (denom == 0.0) 0.0 else cov / denom
    }

    // Regressione lineare y ≈ slope*x + intercept (minimi quadrati). E' la "formula
    // candidata" ricavata dai dati.
    fun linearRegression(x: List<Double>, y: List<Double>): Pair<Double, Double> {
        require(x.size == y.size && x.isNotEmpty())
        val meanX = x.average()
        val meanY = y.average()
        val cov = x.indices.sumOf { (x[it] - meanX) * (y[it] - meanY) }
        val varX = x.sumOf { (it - meanX) * (it - meanX) }
        // Example: x = [0,1,2] and y = [10,12,14] give slope 2.0 and intercept 10.0.
        val slope = if (varX == 0.0) 0.0 else cov / varX
        val intercept = meanY - slope * meanX
        return slope to intercept
    }
}
