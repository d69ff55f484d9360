/*
 * Shows the door-lock dialogs in the settings UI: a disclaimer that can only be accepted after a
 * checkbox is ticked, and a paywall offering purchase, restore and dismiss. Both dialogs are
 * stateless apart from the checkbox. Every button only calls back to its caller, and neither
 * dialog removes itself. DoorLockPaywallHost ties the paywall to DoorLockPaywallViewModel. It
 * collects the pending flag and the price from the view model, composes the dialog only while the
 * flag is true, and sends each button to the matching view model call.
 */
package com.pelraria.hybriddash.ui.settings

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.comfort.DoorLockPaywallViewModel
import com.pelraria.hybriddash.ui.theme.ChamferedShape
import com.pelraria.hybriddash.ui.theme.ChrPalette
import com.pelraria.hybriddash.ui.theme.labelSmall

/**
 * onAccept can only fire once the checkbox is ticked. A back press, a tap outside the dialog and
 * the cancel button all call onDismiss. The caller must stop composing this dialog to close it.
 */
@Composable
fun DoorLockDisclaimerDialog(
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Held with remember rather than rememberSaveable, so the tick starts false every time the
    // dialog enters composition. It is also lost if the activity is recreated.
    var checked by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = stringResource(R.string.door_lock_disclaimer_title),
                style = labelSmall.copy(fontWeight = FontWeight.Bold),
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                // The whole column scrolls, checkbox included. A long body stays readable on small
                // screens, but the checkbox may then have to be scrolled into view.
                Text(
                    text = stringResource(R.string.door_lock_disclaimer_body),
                    color = ChrPalette.textSecondary,
                    style = labelSmall.copy(fontSize = 12.sp, lineHeight = 16.sp),
                )
                Spacer(Modifier.height(16.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Writes the same state the confirm button reads for enabled. Ticking the box
                    // enables Accept and unticking it disables Accept again.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { checked = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = ChrPalette.grAccent,
                            uncheckedColor = ChrPalette.textSecondary,
                            checkmarkColor = Color.White,
                        ),
                    )
                    Text(
                        text = stringResource(R.string.door_lock_disclaimer_checkbox),
                        color = ChrPalette.textPrimary,
                        style = labelSmall.copy(fontSize = 12.sp),
                        modifier = Modifier.padding(start = 6.dp),
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onAccept,
                enabled = checked,
                shape = ChamferedShape(4.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ChrPalette.grAccent,
                    contentColor = Color.White,
                    disabledContainerColor = ChrPalette.surfaceLit,
                    disabledContentColor = ChrPalette.textSecondary,
                ),
            ) { Text(stringResource(R.string.door_lock_disclaimer_accept_button)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Uses the paywall's dismiss string resource, so both dialogs show the same cancel
                // label.
                Text(
                    text = stringResource(R.string.door_lock_paywall_dismiss_button),
                    style = labelSmall,
                )
            }
        },
        shape = ChamferedShape(16.dp),
        containerColor = ChrPalette.surface,
    )
}

/**
 * Holds no state of its own. Purchase and restore only invoke their callbacks and do not close the
 * dialog, so visibility stays with whoever composes it.
 */
@Composable
fun DoorLockPaywallDialog(
    formattedPrice: String?,
    onDismiss: () -> Unit,
    onPurchase: () -> Unit,
    onRestore: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = stringResource(R.string.door_lock_paywall_title),
                style = labelSmall.copy(fontWeight = FontWeight.Bold),
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = stringResource(R.string.door_lock_paywall_subtitle),
                    color = ChrPalette.textSecondary,
                    style = labelSmall.copy(fontSize = 12.sp, lineHeight = 16.sp),
                )
            }
        },
        confirmButton = {
            Column(
                verticalArrangement = Arrangement.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The confirm slot holds a column, so all three actions are stacked there and the
                // dismissButton slot is left unused.
                Button(
                    onClick = onPurchase,
                    modifier = Modifier.fillMaxWidth(),
                    shape = ChamferedShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ChrPalette.grAccent,
                        contentColor = Color.White,
                    ),
                ) {
                    // The price can be null or blank before the store has answered; the fallback
                    // label keeps the purchase button usable without showing a price.
                    val label = if (!formattedPrice.isNullOrBlank())
                        // Inside this branch formattedPrice is smart-cast to non-null and is
                        // passed as the format argument of the buy-button string.
                        stringResource(R.string.door_lock_paywall_buy_button, formattedPrice)
                    else
                        stringResource(R.string.door_lock_paywall_buy_button_no_price)
                    Text(
                        text = label,
                        style = labelSmall,
                        fontWeight = FontWeight.Bold,
                    )
                }

                // SpaceBetween pushes restore to the start edge and dismiss to the end edge of the
                // full-width row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = onRestore) {
                        Text(
                            text = stringResource(R.string.door_lock_paywall_restore_button),
                            style = labelSmall,
                        )
                    }
                    TextButton(onClick = onDismiss) {
                        Text(
                            text = stringResource(R.string.door_lock_paywall_dismiss_button),
                            style = labelSmall,
                        )
                    }
                }
            }
        },
        shape = ChamferedShape(16.dp),
        containerColor = ChrPalette.surface,
    )
}

/**
 * Host component that reacts to the purchase flow and shows the paywall dialog
 * on top of the current screen. No-op when nothing is pending.
 */
@Composable
fun DoorLockPaywallHost(
    viewModel: DoorLockPaywallViewModel = hiltViewModel(),
) {
    // Visibility comes from this flow. With the default lifecycle state, collection pauses while
    // the screen is below STARTED, so an update made in the background is seen once the screen is
    // visible again.
    val pending by viewModel.paywallPending.collectAsStateWithLifecycle()
    // May be null or blank. It is passed through unchanged, and the dialog falls back to the label
    // without a price.
    val price by viewModel.formattedPrice.collectAsStateWithLifecycle()
    // Read before the early return, so the composition local is read on every recomposition,
    // whether or not the dialog shows.
    val context = LocalContext.current

    // When nothing is pending, nothing is composed. Closing the dialog therefore depends on the
    // view model setting paywallPending to false after dismiss or purchase.
    if (!pending) return

    // Purchase is handled here rather than by a method reference. The safe cast passes null when
    // the composition's context is not an Activity, and purchase returns whether the billing flow
    // started. Example: a null Activity or unavailable billing gives false, which produces the
    // toast below while the dialog stays open.
    DoorLockPaywallDialog(
        formattedPrice = price,
        onDismiss = viewModel::dismiss,
        onPurchase = {
            val started = viewModel.purchase(context as? Activity)
            if (!started) {
                // LENGTH_LONG is used for the billing-unavailable message. The paywall remains
                // composed because pending has not changed, so the user can retry or dismiss.
                Toast.makeText(
                    context,
                    context.getString(R.string.door_lock_billing_unavailable),
                    Toast.LENGTH_LONG,
                ).show()
            }
        },
        onRestore = viewModel::restore,
    )
}
