package com.pelraria.hybriddash.comfort

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Door-lock disclaimer, lifetime unlock and the trips used by the earlier local trial, kept in
 * SharedPreferences.
 */
@Singleton
class DoorLockTrialPreferences @Inject constructor(@ApplicationContext context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var disclaimerAccepted: Boolean
        get() = prefs.getBoolean(KEY_DISCLAIMER_ACCEPTED, false)
        set(value) {
            prefs.edit { putBoolean(KEY_DISCLAIMER_ACCEPTED, value) }
        }

    var isLifetimePurchased: Boolean
        get() = prefs.getBoolean(KEY_LIFETIME_PURCHASED, false)
        set(value) {
            prefs.edit { putBoolean(KEY_LIFETIME_PURCHASED, value) }
        }

    /** Trips counted by the earlier local trial; 0 when never counted. */
    val trialTripsUsed: Int
        get() = prefs.getInt(KEY_TRIAL_TRIPS_USED, 0)

    private companion object {
        const val PREFS_NAME = "door_lock_trial"
        const val KEY_DISCLAIMER_ACCEPTED = "disclaimer_accepted"
        const val KEY_LIFETIME_PURCHASED = "lifetime_purchased"
        const val KEY_TRIAL_TRIPS_USED = "trial_trips_used"
    }
}
