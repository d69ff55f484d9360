/*
 * Estimates the time offset between two (time, value) series by sliding the candidate across a
 * range of lags and keeping the lag whose overlap correlates best. findBestLagSeconds sorts both
 * series and rebases them to start at zero, then scans lags in fixed steps. For each lag,
 * correlationAtLag shifts the candidate and samples both series on a one-second grid using
 * interpolateAt. It then scores the samples with CorrelationAnalyzer.pearsonCorrelation.
 */
package com.pelraria.hybriddash.core.discovery

import kotlin.math.max
import kotlin.math.min

private const val DEFAULT_STEP_SECONDS = 1.0
private const val MIN_OVERLAP_SECONDS = 10.0
private const val MIN_SAMPLE_COUNT = 5
private const val SAMPLE_STEP_SECONDS = 1.0

object TimeSeriesAligner {
    /**
     * Returns the lag (in seconds, applied to the candidate) that best correlates the two series,
     * or null when no lag gives a usable correlation.
     */
    fun findBestLagSeconds(
        referenceSeries: List<Pair<Double, Double>>,
        candidateSeries: List<Pair<Double, Double>>,
        maxLagSeconds: Double,
        stepSeconds: Double = DEFAULT_STEP_SECONDS
    ): Double? {
        // Each series needs at least two points, so smaller inputs yield null before any lag is
        // tried.
        if (referenceSeries.size < 2 || candidateSeries.size < 2) return null

        // Rebasing each series to its own first timestamp makes a lag relative to the series'
        // starts. For example, series starting at 100 s and 130 s both begin at 0.
        val sortedReference = referenceSeries.sortedBy { it.first }
        val referenceOrigin = sortedReference.first().first
        val relativeReference = sortedReference.map { (time, value) ->
            (time - referenceOrigin) to value
        }
        val sortedCandidate = candidateSeries.sortedBy { it.first }
        val candidateOrigin = sortedCandidate.first().first
        val relativeCandidate = sortedCandidate.map { (time, value) ->
            (time - candidateOrigin) to value
        }

        var bestLag: Double? = null
        var bestScore = Double.NEGATIVE_INFINITY
        // With maxLagSeconds 3 and step 1, the lags tried are -3 through 3, seven in all.
        var lag = -maxLagSeconds
        while (lag <= maxLagSeconds) {
            val score = correlationAtLag(relativeReference, relativeCandidate, lag)
            // The strict comparison keeps the earliest, most negative lag on ties. bestLag stays
            // null if every lag is rejected.
            if (score != null && score > bestScore) {
                bestScore = score
                bestLag = lag
            }
            lag += stepSeconds
        }
        return bestLag
    }

    /**
     * Correlation of both series over their overlap, with the candidate shifted by [lagSeconds];
     * null when the overlap is too short, has too few samples or either side is constant.
     */
    private fun correlationAtLag(
        reference: List<Pair<Double, Double>>,
        candidate: List<Pair<Double, Double>>,
        lagSeconds: Double
    ): Double? {
        val shiftedCandidate = candidate.map { (time, value) -> (time + lagSeconds) to value }
        // For example, reference 0–60 s and candidate 0–50 s shifted by 5 s give an overlap of
        // 5..55, which is 50 s.
        val start = max(reference.first().first, shiftedCandidate.first().first)
        val end = min(reference.last().first, shiftedCandidate.last().first)
        if (end - start < MIN_OVERLAP_SECONDS) return null

        // The grid includes both ends, so a 50 s overlap gives 51 sample times.
        val times = generateSequence(start) { it + SAMPLE_STEP_SECONDS }
            .takeWhile { it <= end }
            .toList()
        if (times.size < MIN_SAMPLE_COUNT) return null

        val referenceValues = times.map { time -> interpolateAt(reference, time) }
        val candidateValues = times.map { time -> interpolateAt(shiftedCandidate, time) }
        // A side with only one distinct value has no variance, so its correlation is rejected.
        if (referenceValues.distinct().size < 2 || candidateValues.distinct().size < 2) return null
        return CorrelationAnalyzer.pearsonCorrelation(referenceValues, candidateValues)
    }

    fun interpolateAt(series: List<Pair<Double, Double>>, timeSeconds: Double): Double {
        // Times outside the series clamp to the end values. This requires a non-empty series
        // sorted by time.
        if (timeSeconds <= series.first().first) return series.first().second
        if (timeSeconds >= series.last().first) return series.last().second

        for (index in 0 until series.lastIndex) {
            val (leftTime, leftValue) = series[index]
            val (rightTime, rightValue) = series[index + 1]
            if (leftTime <= timeSeconds && timeSeconds <= rightTime) {
                // Duplicate timestamps would divide by zero, so the left value is returned
                // instead.
                if (rightTime == leftTime) return leftValue
                // For example, points (10, 2) and (12, 6) at time 11 give fraction 0.5 and value
                // 4.
                val fraction = (timeSeconds - leftTime) / (rightTime - leftTime)
                return leftValue + (rightValue - leftValue) * fraction
            }
        }
        return series.last().second
    }
}
