/*
 * Builds the Compose screens for buying, activating and managing the app license. Every view reads
 * the same LicenseViewModel flows: info holds the license and vehicle state, busy marks a running
 * request, and message holds the latest outcome. PurchaseAccessContent is shared by the
 * full-screen activation page and the settings section. It shows LicenseStatus and, until a
 * purchase or stored key exists, a checkout link and a key form that can be shown or hidden. The
 * key form calls activate or releaseAndRetry. The settings section adds release actions. The
 * single message flow carries either an Activation or a Release outcome, and each view shows only
 * its own kind.
 */
package com.pelraria.hybriddash.ui.license

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.comfort.DoorLockPaywallViewModel
import com.pelraria.hybriddash.core.license.AccessStage
import com.pelraria.hybriddash.core.license.ActivationResult
import com.pelraria.hybriddash.core.license.PurchaseProduct
import com.pelraria.hybriddash.core.license.VehicleFingerprint
import com.pelraria.hybriddash.core.license.accessStage
import com.pelraria.hybriddash.ui.theme.ChrButton
import com.pelraria.hybriddash.ui.theme.ChrPalette
import com.pelraria.hybriddash.ui.theme.Section
import com.pelraria.hybriddash.ui.theme.SectionCard
import com.pelraria.hybriddash.ui.theme.labelSmall
import com.pelraria.hybriddash.ui.theme.numericMedium

@Composable
fun LicenseActivationScreen(onOpenSettings: () -> Unit, viewModel: LicenseViewModel = hiltViewModel()) {
    // Modifier order matters here. The background is applied before safeDrawingPadding, so it also
    // fills the area behind the system bars. The 24dp padding comes after verticalScroll, so it is
    // inside the scrolling content and scrolls with it.
    Column(Modifier.fillMaxSize().background(ChrPalette.deepBackground).safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(stringResource(R.string.license_settings_title), color = ChrPalette.textPrimary, style = numericMedium)
        SectionCard {
            // The same viewModel instance is passed down, so the status text and the key form read
            // the same flows.
            PurchaseAccessContent(viewModel)
        }
        Text(stringResource(R.string.dashboard_settings_link), color = ChrPalette.electricFlow, style = labelSmall, modifier = Modifier.clickable(onClick = onOpenSettings))
    }
}

@Composable
private fun LicenseForm(viewModel: LicenseViewModel) {
    // These flows are collected in a lifecycle-aware way: updates stop while the lifecycle is
    // below STARTED and resume afterwards.
    val info by viewModel.info.collectAsStateWithLifecycle()
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    // The typed key is saved across recreation and kept only in this composable. That is why
    // activate and releaseAndRetry receive it as an argument.
    var key by rememberSaveable { mutableStateOf("") }
    Text(
        when (info.currentVehicleSource) {
            VehicleFingerprint.Source.VIN -> stringResource(R.string.license_vehicle_vin)
            VehicleFingerprint.Source.ADAPTER -> stringResource(R.string.license_vehicle_adapter)
            null -> stringResource(R.string.license_identifying)
        },
        color = ChrPalette.textSecondary,
        style = labelSmall,
    )
    OutlinedTextField(
        value = key,
        onValueChange = { key = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.license_key_label)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Done,
        ),
    )
    Button(
        onClick = { viewModel.activate(key) },
        enabled = !busy && !key.isBlank() && info.currentVehicleSource != null,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // While a request runs, the label switches to the activating text. The button is disabled
        // during that time.
        Text(stringResource(if (busy) R.string.purchase_activating else R.string.license_activate_button))
    }
    // The safe cast lets only Activation outcomes through. A Release outcome from the settings
    // section leaves this area empty.
    val result = message as? LicenseMessage.Activation
    if (result != null) {
        Text(
            activationMessage(result.result),
            color = if (result.result == ActivationResult.SUCCESS) ChrPalette.textPrimary else ChrPalette.thermalFlow,
            style = labelSmall,
        )
        // When the activation limit is hit, offer to free a stored activation and try again.
        if (result.result == ActivationResult.LIMIT_REACHED && info.activatedVehicles > 0) {
            Spacer(Modifier.height(4.dp))
            ChrButton(
                text = stringResource(R.string.license_release_and_retry),
                onClick = { viewModel.releaseAndRetry(key) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
fun LicenseStatus(viewModel: LicenseViewModel = hiltViewModel()) {
    val info by viewModel.info.collectAsStateWithLifecycle()
    // The stage is derived from info by the accessStage extension. It is recomputed on every
    // recomposition when info changes.
    val stage = info.accessStage()
    Text(
        when (stage) {
            // SETUP covers two cases. With no vehicle source yet, the text asks for a vehicle;
            // otherwise it shows the online-setup text.
            AccessStage.SETUP -> if (info.currentVehicleSource == null) stringResource(R.string.license_result_no_vehicle) else stringResource(R.string.access_setup_online)
            // A missing trialRemaining is shown as 0, so the string always gets a number.
            AccessStage.TRIAL -> stringResource(R.string.access_remaining, info.trialRemaining ?: 0)
            AccessStage.ASSIGNED -> stringResource(R.string.access_trial_assigned)
            AccessStage.FINAL_JOURNEY -> stringResource(R.string.purchase_final_journey)
            AccessStage.EXPIRED -> stringResource(R.string.purchase_trial_ended)
            AccessStage.LICENSED -> stringResource(R.string.access_unlocked)
        },
        color = ChrPalette.textSecondary,
        style = labelSmall,
    )
    // This retry button depends only on trialNeedsInternet, not on the stage shown above, so it
    // can appear next to any stage text.
    if (info.trialNeedsInternet) {
        Button(onClick = viewModel::retryTrial) {
            Text(stringResource(R.string.access_retry))
        }
    }
}

@Composable
private fun PlayPurchaseButtons(viewModel: DoorLockPaywallViewModel = hiltViewModel()) {
    val context = LocalContext.current
    val price by viewModel.formattedPrice.collectAsStateWithLifecycle()
    Button(
        onClick = {
            if (!viewModel.purchase(context as? Activity)) {
                Toast.makeText(context, R.string.door_lock_billing_unavailable, Toast.LENGTH_LONG).show()
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Before the price is loaded, a label without a price is shown.
        if (price == null) Text(stringResource(R.string.door_lock_paywall_buy_button_no_price))
        else Text(stringResource(R.string.door_lock_paywall_buy_button, price))
    }
    TextButton(onClick = viewModel::restore) {
        Text(stringResource(R.string.door_lock_paywall_restore_button))
    }
}

@Composable
private fun PurchaseAccessContent(viewModel: LicenseViewModel) {
    val info by viewModel.info.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Both flags are saveable, so the revealed form and the post-checkout hint stay in place when
    // the activity is recreated.
    var revealKey by rememberSaveable { mutableStateOf(false) }
    var purchaseStarted by rememberSaveable { mutableStateOf(false) }
    LicenseStatus(viewModel)
    // The purchase controls appear only while nothing has been purchased and no key is stored. If
    // either is true, only the status text is left.
    if (!info.purchased && info.maskedKey == null) {
        Text(stringResource(R.string.purchase_lifetime), color = ChrPalette.textPrimary, style = labelSmall)
        Button(
            onClick = {
                // Opens the external checkout; the key form is revealed for when the user returns.
                val product = PurchaseProduct.HYBRIDDASH
                try {
                    // This opens the checkout URL in whatever app handles ACTION_VIEW. If no such
                    // app exists, startActivity throws, and the two flags below stay unchanged.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(product.checkoutUrl)))
                    // The flags are set only after the launch succeeds, so a failed launch never
                    // opens the form with the after-checkout wording.
                    purchaseStarted = true
                    revealKey = true
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, R.string.purchase_browser_unavailable, Toast.LENGTH_LONG).show()
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.purchase_unlock))
        }
        Text(stringResource(R.string.purchase_return_hint), color = ChrPalette.textSecondary, style = labelSmall)
        // Lets the user open the key form without a checkout, for example when they already own a
        // key.
        TextButton(onClick = { revealKey = !revealKey }) {
            Text(stringResource(if (revealKey) R.string.purchase_hide_key else R.string.purchase_have_key))
        }
        if (revealKey) {
            Text(
                stringResource(if (purchaseStarted) R.string.purchase_after_checkout else R.string.license_intro),
                color = ChrPalette.textSecondary,
                style = labelSmall,
            )
            LicenseForm(viewModel)
        }
    }
}

@Composable
fun LicenseSettingsSection(viewModel: LicenseViewModel = hiltViewModel()) {
    // When the view model reports the license feature is unavailable, the section draws nothing.
    // It returns before any flow is collected.
    if (!viewModel.isAvailable) return
    val info by viewModel.info.collectAsStateWithLifecycle()
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    Section(stringResource(R.string.license_settings_title)) {
        SectionCard {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The purchase controls are placed first, followed by the key, count and release
                // controls that belong only to settings.
                PurchaseAccessContent(viewModel)
                // The nullable key is copied into a local value so it can be smart-cast. The
                // delegated info property is read again on each access.
                val key = info.maskedKey
                Text(
                    if (key != null) stringResource(R.string.license_settings_key, key)
                    else stringResource(R.string.license_settings_no_key),
                    color = ChrPalette.textPrimary,
                    style = labelSmall,
                )
                Text(
                    stringResource(R.string.license_settings_count, info.activatedVehicles),
                    color = ChrPalette.textSecondary,
                    style = labelSmall,
                )
                // At most one release action is shown. Releasing the current vehicle takes
                // priority over releasing a stored one, and with zero activations neither appears.
                if (info.currentVehicleActivated) {
                    ChrButton(
                        text = stringResource(R.string.license_settings_release),
                        onClick = viewModel::releaseCurrentVehicle,
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        stringResource(R.string.license_settings_release_desc),
                        color = ChrPalette.textSecondary,
                        style = labelSmall,
                    )
                } else if (info.activatedVehicles > 0) {
                    ChrButton(
                        text = stringResource(R.string.license_settings_release_stored),
                        onClick = viewModel::releaseStoredVehicle,
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        stringResource(R.string.license_settings_release_stored_desc),
                        color = ChrPalette.textSecondary,
                        style = labelSmall,
                    )
                }
                // Only Release outcomes are shown here; Activation outcomes belong to the key
                // form.
                val result = message as? LicenseMessage.Release
                if (result != null) {
                    Text(
                        stringResource(
                            if (result.success) R.string.license_settings_released
                            else R.string.license_settings_release_failed
                        ),
                        color = if (result.success) ChrPalette.textPrimary else ChrPalette.thermalFlow,
                        style = labelSmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun activationMessage(result: ActivationResult) = when (result) {
    ActivationResult.SUCCESS -> stringResource(R.string.license_result_success)
    ActivationResult.INVALID_KEY -> stringResource(R.string.license_result_invalid)
    // The limit message is the only one with a format argument: the support contact below.
    ActivationResult.LIMIT_REACHED -> stringResource(R.string.license_result_limit, SUPPORT_EMAIL)
    ActivationResult.WRONG_PRODUCT -> stringResource(R.string.license_result_wrong_product)
    ActivationResult.NO_VEHICLE -> stringResource(R.string.license_result_no_vehicle)
    ActivationResult.NETWORK_ERROR -> stringResource(R.string.license_result_network)
    ActivationResult.TAMPERED -> stringResource(R.string.license_result_tampered)
}

/**
 * This contact is used only in the limit-reached message.
 */
private const val SUPPORT_EMAIL = "support@app-support.example"
