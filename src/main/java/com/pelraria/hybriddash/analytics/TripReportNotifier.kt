/*
 * Turns a finished TripReport into a high-priority Android notification that opens MainActivity
 * for that session when tapped. show returns early without the notification permission, registers
 * the channel, builds the tap intent, formats every figure with Italian number formatting through
 * the given DisplayUnits, and posts one notification per session ID. localizeTripType maps stored
 * trip-type keywords to localized labels for both the short and the expanded text.
 */
package com.pelraria.hybriddash.analytics

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.pelraria.hybriddash.MainActivity
import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.core.DisplayUnits

import java.util.Locale

object TripReportNotifier {
    private const val CHANNEL_ID = "TRIP_REPORTS"
    private const val NOTIFICATION_ID_BASE = 1001

    fun show(
        context: Context,
        report: TripReport,
        sessionId: Long,
        units: DisplayUnits,
        titlePrefix: String = "",
    ) {
        // On Android 13 and later, a missing POST_NOTIFICATIONS grant makes the call return
        // silently, with no notification and no error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return
        }

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.trip_report_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        )
        // The channel is registered on every call so that it exists before notify. Registering an
        // existing ID again does not reset the importance the user chose.
        manager.createNotificationChannel(channel)

        // Prepariamo l'Intent per aprire MainActivity con l'ID della sessione
        val intent = Intent(context, MainActivity::class.java).apply {
            // Clearing the task makes the tap open a fresh MainActivity that receives this
            // intent's extras.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("SESSION_ID", sessionId)
        }
        // The session is the request code, so each notification keeps its own extras.
        val pendingIntent = PendingIntent.getActivity(
            context, sessionId.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The duration splits into whole minutes and leftover seconds, so 125 seconds gives 2 and
        // 5.
        val durationMin = report.durationSeconds / 60
        val durationSec = report.durationSeconds % 60
        val dist = units.distance
        // Formats with one decimal and an Italian comma, so 12.34 becomes "12,3". A null value
        // becomes "--".
        val decimalValue: (Double?) -> String = { value -> value?.let { String.format(Locale.ITALY, "%.1f", it) } ?: "--" }
        val intValue: (Int?) -> String = { value -> value?.toString() ?: "--" }

        val title = titlePrefix + context.getString(
            R.string.trip_report_title,
            decimalValue(dist.fromKm(report.distanceKm)),
            durationMin,
            durationSec,
            dist.label
        )
        // The average speed goes through the same distance conversion as the trip distance.
        val displayMedia = dist.fromKm(report.vMedia)
        val translatedType = localizeTripType(context, report.tipoPercorso)
        
        // Logica Testo Breve (visibile poco)
        val shortText = context.getString(R.string.trip_report_summary, translatedType, decimalValue(displayMedia), dist.speedLabel)

        // Logica Testo Esteso (visibile scorrendo)
        val displayEv = decimalValue(report.evTimePct)
        val displayEvDist = decimalValue(report.evDistPct)
        val startSoc = decimalValue(report.socStart)
        val maxSoc = decimalValue(report.socMax)
        val endSoc = decimalValue(report.socEnd)
        // A non-negative change gets an explicit plus sign: 3.24 becomes "+3,2", -1.5 becomes
        // "-1,5" and null becomes "--".
        val deltaSoc = if (report.deltaSoc != null && report.deltaSoc >= 0) "+${decimalValue(report.deltaSoc)}" else decimalValue(report.deltaSoc)
        val warning12v = if (report.warning12v) context.getString(R.string.trip_report_warning_12v) else ""
        // When there is no fuel economy figure, the consumption shows "--" rather than being
        // formatted.
        val consumption = report.kmPerL?.let { units.consumption.formatAverage(it, Locale.ITALY) } ?: "--"

        // The 18 arguments fill the string resource's placeholders by position, so their order
        // must match the resource in every language. Fuel is shown with three decimals.
        val bigText = context.getString(
            R.string.trip_report_big_text,
            translatedType,
            decimalValue(displayMedia),
            dist.speedFromKmh(report.vMax),
            displayEv,
            displayEvDist,
            startSoc,
            maxSoc,
            endSoc,
            deltaSoc,
            report.maxRpm.toString(),
            intValue(report.coolantStart),
            intValue(report.coolantEnd),
            consumption,
            String.format(Locale.ITALY, "%.3f", report.fuelLiters),
            decimalValue(report.v12End),
            warning12v,
            units.consumption.fullLabel,
            dist.speedLabel
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(shortText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // Each non-negative session gets its own ID, so session 7 posts as 1008 and does not
        // replace other trips. Any negative session shares ID 1001.
        val id = if (sessionId >= 0) NOTIFICATION_ID_BASE + sessionId.toInt() else NOTIFICATION_ID_BASE
        manager.notify(id, notification)
    }
}

/**
 * Matching ignores case and accepts both Italian and English keywords. An unrecognised value is
 * returned unchanged, in its original case.
 */
fun localizeTripType(context: Context, tipoPercorso: String): String {
    return when (tipoPercorso.lowercase()) {
        "urbano", "urban" -> context.getString(R.string.trip_type_urban)
        "extraurbano", "suburban", "extra-urban" -> context.getString(R.string.trip_type_suburban)
        "autostrada", "motorway", "highway" -> context.getString(R.string.trip_type_highway)
        else -> tipoPercorso // Fallback per valori sconosciuti
    }
}
