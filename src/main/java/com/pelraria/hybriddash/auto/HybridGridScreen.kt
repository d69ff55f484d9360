package com.pelraria.hybriddash.auto

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.model.ItemList
import androidx.car.app.model.Template
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.pelraria.hybriddash.core.R
import com.pelraria.hybriddash.core.SceneIcon
import com.pelraria.hybriddash.core.SceneValue
import com.pelraria.hybriddash.core.service.ObdForegroundService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HybridGridScreen(
    carContext: CarContext,
    private val page: Int = 0
) : Screen(carContext) {

    private val entryPoint = AutoEntryPoint.from(carContext)

    /** Accesso a VehicleRepository per la signature di invalidazione. */
    internal val vehicleRepository = entryPoint.vehicleRepository()

    /** Preferenze di visualizzazione per il rendering degli slot. */
    private val displayPreferences = entryPoint.displayPreferences()

    private var refreshJob: Job? = null
    private var lastRenderedSignature: String? = null

    /**
     * Cache per le icone bitmap già istanziate.
     */
    private val bitmapIconCache = mutableMapOf<SceneIcon, CarIcon>()

    /** CarIcon per il pulsante di cambio pagina (ic_grid_view), creata una volta. */
    private var pageSwitchCarIcon: CarIcon? = null

    /**
     * Slot della prima pagina (primo, secondo, terzo, quarto, sesto, settimo)
     * seguiti da slot1..slot6 di gridPage2SlotsFlow.
     */
    private fun getAllSlots(): List<SceneValue> {
        val page1 = displayPreferences.slotsFlow.value
        val page2 = displayPreferences.gridPage2SlotsFlow.value
        return listOf(
            page1.primo, page1.secondo, page1.terzo,
            page1.quarto, page1.sesto, page1.settimo,
            page2.slot1, page2.slot2, page2.slot3,
            page2.slot4, page2.slot5, page2.slot6
        )
    }

    /** Slot attivi per la pagina corrente (HD: 8 nella prima pagina, 4 nella seconda; altri: 3). */
    private fun getActiveSlots(): List<SceneValue> {
        val all = getAllSlots()
        // On HD the 12 slots split 8 + 4 (indices 0..7 and 8..11). Otherwise they split into
        // groups of 3, for example page 2 gives indices 6..8.
        return if (isHighResolution()) {
            // Clamping keeps subList in range if the page index is larger than the current layout
            // allows.
            val hdPage = page.coerceIn(0, 1)
            if (hdPage == 0) all.subList(0, 8) else all.subList(8, 12)
        } else {
            val safePage = page.coerceIn(0, 3)
            all.subList(safePage * 3, (safePage + 1) * 3)
        }
    }

    /**
     * Determina se il display è ad alta risoluzione.
     */
    private fun isHighResolution(): Boolean {
        val metrics = carContext.resources.displayMetrics
        val config = carContext.resources.configuration
        // Either large pixel dimensions or at least 500 dp of height counts as HD.
        return (metrics.widthPixels >= 1200 && metrics.heightPixels >= 650)
                || config.screenHeightDp >= 500
    }

    /**
     * Numero totale di pagine in base alla risoluzione dello schermo.
     */
    private fun getMaxPages(): Int = if (isHighResolution()) 2 else 4

    /**
     * Calcola una "signature" testuale dei dati correnti usati per il rendering.
     * Invalida solo se i dati sono cambiati.
     */
    private fun computeSignature(): String {
        val s = vehicleRepository.snapshot.value
        val u = displayPreferences.unitsFlow.value
        // Includes each active slot's rendered tile value, so any change in a displayed value,
        // slot choice or units changes the signature and triggers a redraw.
        val slotsSignature = getActiveSlots().joinToString(";") { "${it.name}:${it.valoreTile(s, u)}" }
        // Resolution is part of the key because it changes which slots are active and how many
        // pages exist.
        return "$page|${s.trialExpired}|${s.licenseRequired}|$slotsSignature|${isHighResolution()}"
    }

    internal fun checkAndInvalidate() {
        val currentSignature = computeSignature()
        // The template is rebuilt only when the signature differs, which keeps the 1 s polling
        // from invalidating when nothing changed.
        if (currentSignature != lastRenderedSignature) {
            invalidate()
        }
    }

    init {
        lifecycle.addObserver(LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_START -> {
                    // Avvia il FGS: esegue solo sulla pagina 0.
                    if (page == 0) {
                        try {
                            val intent = Intent(carContext, ObdForegroundService::class.java)
                            carContext.startForegroundService(intent)
                        } catch (e: Exception) {
                            // Fallback: avvia il repository direttamente nel processo Auto
                            CoroutineScope(Dispatchers.Default).launch { vehicleRepository.start() }
                        }
                    }

                    // Polling di invalidazione (intervallo 1.0s)
                    refreshJob = CoroutineScope(Dispatchers.Main).launch {
                        while (isActive) {
                            checkAndInvalidate()
                            delay(1000)
                        }
                    }
                }
                Lifecycle.Event.ON_STOP -> {
                    refreshJob?.cancel()
                    refreshJob = null
                }
                Lifecycle.Event.ON_DESTROY -> {
                    // Solo la pagina 0 notifica la disconnessione
                    if (page == 0) {
                        CoroutineScope(Dispatchers.Default).launch { vehicleRepository.onCarDisconnected() }
                    }
                }
                else -> {}
            }
        })
    }

    override fun onGetTemplate(): Template {
        val s = vehicleRepository.snapshot.value
        val appName = carContext.applicationInfo.loadLabel(carContext.packageManager).toString()

        // Pagina 0 (Griglia Principale): App Icon nel pannello laterale superiore
        // Pagine successive (Sotto-griglie): Back arrow per tornare alla griglia principale
        val headerAction = if (page == 0) Action.APP_ICON else Action.BACK

        // A license or trial block replaces the whole grid with a single informational item, and
        // no page switching is offered.
        return if (s.trialExpired || s.licenseRequired) {
            val trialList = ItemList.Builder()
                .addItem(
                    GridItem.Builder()
                        .setTitle(carContext.getString(if (s.licenseRequired) R.string.auto_access_required_title else R.string.auto_trial_expired_title))
                        .setText(carContext.getString(R.string.auto_trial_expired_desc))
                        .setImage(CarIcon.APP_ICON, GridItem.IMAGE_TYPE_ICON)
                        .build()
                )
                .build()

            GridTemplate.Builder()
                .setTitle(appName)
                .setHeaderAction(headerAction)
                .setSingleList(trialList)
                .build()
        } else {
            val u = displayPreferences.unitsFlow.value

            // Se la risoluzione richiede meno pagine di quella corrente,
            // svuota lo stack e torna alla Page 0.
            val maxPages = getMaxPages()
            // If the resolution drops the page count, for example page 3 when only 2 pages exist,
            // the stack goes back to page 0. Any failure of popToRoot is ignored and this page is
            // still rendered with clamped slots.
            if (page >= maxPages) {
                try {
                    screenManager.popToRoot()
                } catch (_: Exception) {
                }
            }

            val slots = getActiveSlots()
            val gridList = ItemList.Builder()

            for (slot in slots) {
                val value = slot.valoreTile(s, u)

                val carIcon = carIconFor(slot.icona)

                val gridItemBuilder = GridItem.Builder()
                    .setTitle(slot.title(carContext))
                    .setImage(carIcon, GridItem.IMAGE_TYPE_ICON)
                    .setOnClickListener { advancePage() }

                // Empty values leave out the text line, so the tile shows only its title and icon.
                if (value.isNotEmpty()) {
                    gridItemBuilder.setText(value)
                }
                
                gridList.addItem(gridItemBuilder.build())
            }

            // Pannello laterale con pulsante per pagina successiva (cycle)
            val actionStrip = ActionStrip.Builder()
                .addAction(
                    Action.Builder()
                        .setIcon(getPageSwitchIcon())
                        .setOnClickListener { advancePage() }
                        .build()
                )
                .build()

            // Stored after the template is built, so the next poll compares against what is on
            // screen.
            lastRenderedSignature = computeSignature()

            val title = carContext.getString(R.string.auto_grid_page_title, appName, page + 1, maxPages)

            // ItemSize: medium per HD, large per gli altri display
            val itemSize = if (isHighResolution()) {
                GridTemplate.ITEM_SIZE_MEDIUM
            } else {
                GridTemplate.ITEM_SIZE_LARGE
            }

            GridTemplate.Builder()
                .setTitle(title)
                .setHeaderAction(headerAction)
                .setSingleList(gridList.build())
                .setActionStrip(actionStrip)
                .setItemSize(itemSize)
                .build()
        }
    }

    private fun advancePage() {
        val now = SystemClock.elapsedRealtime()
        // Taps closer than 300 ms to the last accepted switch are dropped, so a single tap
        // delivered twice cannot push two pages at once.
        if (now - lastPageSwitchMillis < PAGE_SWITCH_MIN_INTERVAL_MS) {
            return // Ignora doppia trasmissione
        }
        lastPageSwitchMillis = now

        val max = getMaxPages()
        // Pages are pushed one at a time, so the stack holds pages 0..page. From the last page,
        // popToRoot returns to page 0 rather than pushing again.
        if (page < max - 1) {
            screenManager.push(HybridGridScreen(carContext, page + 1))
        } else {
            // Ritorno alla home Page 0 quando si arriva all'ultima pagina
            screenManager.popToRoot()
        }
    }

    private fun createBitmapCarIcon(resId: Int): CarIcon {
        // If the drawable resource cannot be loaded, the app icon is used instead.
        val drawable = ContextCompat.getDrawable(carContext, resId) ?: return CarIcon.APP_ICON
        
        // 48dp scalati per la densità dello schermo, minimo 48px
        val densityScale = 48f * carContext.resources.displayMetrics.density
        // Example: at density 2.0 this is 96 px. The minimum keeps it at 48 px or more for
        // densities below 1.
        val targetPixels = densityScale.toInt().coerceAtLeast(48)
        
        val bitmap = Bitmap.createBitmap(targetPixels, targetPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        drawable.setBounds(0, 0, targetPixels, targetPixels)
        // The tint is applied before drawing, so the bitmap is white whatever color the resource
        // uses.
        drawable.setTint(Color.WHITE) // Tinta bianca
        drawable.draw(canvas)
        
        return CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).build()
    }

    private fun carIconFor(icon: SceneIcon): CarIcon {
        // One bitmap is built per SceneIcon and screen instance, then reused on every template
        // rebuild.
        return bitmapIconCache.getOrPut(icon) {
            val resId = when (icon) {
                SceneIcon.BATTERIA     -> R.drawable.ic_battery
                SceneIcon.ELETTRICO    -> R.drawable.ic_bolt
                SceneIcon.TERMOMETRO  -> R.drawable.ic_thermometer
                SceneIcon.CARBURANTE  -> R.drawable.ic_fuel
                SceneIcon.GIRI        -> R.drawable.ic_gauge
                SceneIcon.DISTANZA    -> R.drawable.ic_route
                SceneIcon.MOTORE      -> R.drawable.ic_engine
                // NESSUNA reuses the gauge drawable, so every slot still shows an image.
                SceneIcon.NESSUNA     -> R.drawable.ic_gauge
            }
            createBitmapCarIcon(resId)
        }
    }

    /** CarIcon per il pulsante di cambio pagina, creata una volta e riutilizzata. */
    private fun getPageSwitchIcon(): CarIcon {
        // Built lazily on first use and kept for the screen's lifetime.
        return pageSwitchCarIcon ?: createBitmapCarIcon(R.drawable.ic_grid_view).also {
            pageSwitchCarIcon = it
        }
    }

    private companion object {
        /** Timestamp dell'ultimo cambio pagina, condiviso tra le istanze. */
        var lastPageSwitchMillis = -4611686018427387904L

        /** Intervallo minimo tra due cambi pagina (ms). */
        const val PAGE_SWITCH_MIN_INTERVAL_MS = 300L
    }
}
