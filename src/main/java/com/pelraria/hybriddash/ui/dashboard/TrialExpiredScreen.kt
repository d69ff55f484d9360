/*
 * Draws a full-screen, scrollable purchase prompt: a title, a subtitle, a card of three feature
 * lines, a buy button, and a row with restore and settings actions. The screen keeps no state of
 * its own. The price comes in as an already formatted string, and every action goes back to the
 * caller through a callback. The buy button hands the hosting Activity to onPurchase and shows a
 * long toast when that call returns false. onPurchase has the same shape as
 * DashboardViewModel.purchase, and onRestore has the same shape as its restore.
 */
package com.pelraria.hybriddash.ui.dashboard

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.ui.theme.ChamferedShape
import com.pelraria.hybriddash.ui.theme.ChrPalette
import com.pelraria.hybriddash.ui.theme.labelSmall
import com.pelraria.hybriddash.ui.theme.numericMedium

/**
 * formattedPrice picks between two button labels. onPurchase must report whether the purchase
 * could start, because a false result is what triggers the toast.
 */
@Composable
fun TrialExpiredScreen(
    formattedPrice: String?,
    onOpenSettings: () -> Unit,
    onPurchase: (Activity?) -> Boolean,
    onRestore: () -> Unit,
) {
    // Read here during composition because the click lambda below is not composable and cannot
    // read LocalContext itself.
    val context = LocalContext.current
    // Modifier order matters here: the background comes before safeDrawingPadding, so it fills
    // behind the system bars. The scroll comes before the 24dp padding, so that padding scrolls
    // with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ChrPalette.deepBackground)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // With the column's 16dp spacing added, the title sits 32dp below the padded top edge.
        Spacer(Modifier.height(16.dp))

        Text(
            text = stringResource(R.string.door_lock_paywall_title),
            style = numericMedium,
            fontWeight = FontWeight.Bold,
            color = ChrPalette.textPrimary,
        )

        Text(
            text = stringResource(R.string.door_lock_paywall_subtitle),
            style = labelSmall.copy(fontSize = 13.sp, lineHeight = 18.sp),
            color = ChrPalette.textSecondary,
        )

        // The padding sits inside the chamfered surface background, so the feature text is inset
        // 16dp from the card's edges.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(ChrPalette.surface, ChamferedShape(12.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each resource id becomes one check-marked row, so adding a feature line only needs
            // another id in this list.
            listOf(
                R.string.door_lock_paywall_feature_1,
                R.string.door_lock_paywall_feature_2,
                R.string.door_lock_paywall_feature_3,
            ).forEach { resId ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The two trailing spaces separate the mark from the feature text without
                    // adding a spacer.
                    Text(
                        text = "✓  ",
                        color = ChrPalette.grAccent,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = stringResource(resId),
                        style = labelSmall.copy(fontSize = 13.sp),
                        color = ChrPalette.textPrimary,
                    )
                }
            }
        }

        // Together with the two 16dp column gaps, this leaves 40dp between the feature card and
        // the buy button.
        Spacer(Modifier.height(8.dp))

        // The cast gives null when the context is not an Activity, and that null is still passed
        // on. Only a false result gives feedback; a true result shows nothing here.
        Button(
            onClick = {
                val activity = context as? Activity
                val launched = onPurchase(activity)
                if (!launched) {
                    // getString is used instead of stringResource because this runs inside the
                    // click handler, outside composition.
                    Toast.makeText(
                        context,
                        context.getString(R.string.door_lock_billing_unavailable),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = ChamferedShape(6.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = ChrPalette.grAccent,
                contentColor = androidx.compose.ui.graphics.Color.White,
            ),
        ) {
            // formattedPrice is null or blank until a price is known; the button then uses a label
            // without a price rather than formatting a missing value.
            Text(
                text = if (!formattedPrice.isNullOrBlank()) {
                    // The formatted price is inserted into the button's format string as its
                    // argument.
                    stringResource(R.string.door_lock_paywall_buy_button, formattedPrice)
                } else {
                    stringResource(R.string.door_lock_paywall_buy_button_no_price)
                },
                fontWeight = FontWeight.Bold,
                style = labelSmall.copy(fontSize = 14.sp),
                modifier = Modifier.padding(vertical = 4.dp),
            )
        }

        // SpaceBetween pins restore to the start and settings to the end. Top alignment lines up
        // the two buttons of different heights by their top edges.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // onRestore returns nothing, so this screen shows no result for a restore.
            TextButton(onClick = onRestore) {
                Text(
                    stringResource(R.string.door_lock_paywall_restore_button),
                    color = ChrPalette.textSecondary,
                    style = labelSmall.copy(
                        fontSize = 13.sp,
                        textDecoration = TextDecoration.Underline,
                    ),
                )
            }
            OutlinedButton(
                onClick = onOpenSettings,
                shape = ChamferedShape(4.dp),
            ) {
                // Uses the primary text colour, while restore stays in the secondary colour.
                Text(
                    stringResource(R.string.trial_expired_screen_settings_button),
                    color = ChrPalette.textPrimary,
                    style = labelSmall.copy(fontSize = 13.sp),
                )
            }
        }
    }
}
