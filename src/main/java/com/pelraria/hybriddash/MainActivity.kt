package com.pelraria.hybriddash

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.pelraria.hybriddash.core.DisplayPreferences
import com.pelraria.hybriddash.core.service.ObdForegroundService
import com.pelraria.hybriddash.ui.calibration.CalibrationScreen
import com.pelraria.hybriddash.ui.dashboard.DashboardScreen
import com.pelraria.hybriddash.ui.discovery.DiscoveryScreen
import com.pelraria.hybriddash.ui.discovery.GuidedDiscoveryScreen
import com.pelraria.hybriddash.ui.settings.DoorLockPaywallHost
import com.pelraria.hybriddash.ui.settings.SettingsScreen
import com.pelraria.hybriddash.ui.theme.HybridDashTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var displayPreferences: DisplayPreferences

    // Launcher per permesso notifiche (Android 13+): il risultato viene ignorato.
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Avvia il ForegroundService OBD; eventuali errori di avvio vengono ignorati.
        try {
            startForegroundService(Intent(this, ObdForegroundService::class.java))
        } catch (e: Exception) {
        }
        // POST_NOTIFICATIONS va richiesto a runtime da Android 13
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Edge-to-edge.
        enableEdgeToEdge()
        // Impedisce al display del telefono di spegnersi mentre la dashboard è aperta.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Immersive sticky: le barre di sistema nascoste riappaiono temporaneamente con uno swipe
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // This only sets how hidden bars behave. Hiding them happens in the LaunchedEffect below,
        // once the screen is known.
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        setContent {
            val style by displayPreferences.phoneStyleFlow.collectAsState()
            // Sotto-navigazione phone come stato nella composable root.
            var screen by remember { mutableStateOf(PhoneScreen.DASHBOARD) }

            // Barre di sistema nascoste solo sulla dashboard
            LaunchedEffect(screen) {
                val bars = WindowInsetsCompat.Type.systemBars()
                if (screen == PhoneScreen.DASHBOARD) {
                    insetsController.hide(bars)
                } else {
                    insetsController.show(bars)
                }
            }

            // A style emitted by the flow re-themes every screen without resetting the current
            // screen.
            HybridDashTheme(style = style) {
                // Enabled on every screen but the dashboard, where the system default handles back
                // and leaves the activity.
                BackHandler(enabled = screen != PhoneScreen.DASHBOARD) {
                    // Each screen steps back as its onBack does: guided discovery to discovery,
                    // calibration to settings, and discovery and settings to the dashboard.
                    screen = when (screen) {
                        PhoneScreen.DISCOVERY_GUIDATA -> PhoneScreen.DISCOVERY
                        PhoneScreen.CALIBRATION -> PhoneScreen.SETTINGS
                        else -> PhoneScreen.DASHBOARD
                    }
                }
                when (screen) {
                    PhoneScreen.DASHBOARD -> DashboardScreen(
                        onOpenSettings = { screen = PhoneScreen.SETTINGS },
                        onOpenDiscovery = { screen = PhoneScreen.DISCOVERY },
                    )
                    PhoneScreen.DISCOVERY -> DiscoveryScreen(
                        onBack = { screen = PhoneScreen.DASHBOARD },
                        onOpenGuided = { screen = PhoneScreen.DISCOVERY_GUIDATA },
                    )
                    PhoneScreen.DISCOVERY_GUIDATA -> GuidedDiscoveryScreen(
                        onBack = { screen = PhoneScreen.DISCOVERY },
                    )
                    PhoneScreen.SETTINGS -> SettingsScreen(
                        onBack = { screen = PhoneScreen.DASHBOARD },
                        onOpenCalibration = { screen = PhoneScreen.CALIBRATION },
                    )
                    PhoneScreen.CALIBRATION -> CalibrationScreen(
                        onBack = { screen = PhoneScreen.SETTINGS },
                    )
                }
                // Paywall condiviso da tutte le schermate
                DoorLockPaywallHost()
            }
        }
    }
}
