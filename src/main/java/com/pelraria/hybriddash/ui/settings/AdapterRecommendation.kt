/*
 * Builds a settings section recommending an OBD2 adapter: a title, a description, a full-width
 * button that opens a tagged product-search link, and an affiliate disclosure. All visible text
 * comes from string resources. The context is captured during composition and used later by the
 * click handler.
 */
package com.pelraria.hybriddash.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.ui.theme.ChamferedShape
import com.pelraria.hybriddash.ui.theme.ChrPalette
import com.pelraria.hybriddash.ui.theme.labelSmall

/**
 * The search query already carries a query parameter, so the tag is joined with an ampersand
 * rather than a question mark.
 */
private const val AMAZON_ADAPTER_SEARCH =
    "https://www.amazon.it/s?k=vlinker+fd+plus+obd2+bluetooth"
/**
 * Appended as the tag parameter when the button builds its link.
 */
private const val AMAZON_ASSOCIATE_TAG = "ASSOCIATE_TAG_PLACEHOLDER"

/**
 * Affiliate recommendation for the VLinker FD+ OBD2 adapter. Tapping the button opens the
 * Amazon search URL tagged with the Associate ID, in a chamfered orange button.
 */
@Composable
fun AdapterRecommendationSection() {
    // Read here because composition locals can't be read inside the onClick lambda, which captures
    // this context instead.
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(R.string.adapter_banner_title),
            style = labelSmall,
            fontWeight = FontWeight.Medium,
            color = ChrPalette.textPrimary,
        )
        Text(
            text = stringResource(R.string.adapter_banner_desc),
            style = labelSmall.copy(fontSize = 11.sp),
            color = ChrPalette.textSecondary,
            lineHeight = 15.sp,
        )
        // Clicking starts an ACTION_VIEW intent on the joined link, so the system chooses the app
        // that opens it.
        Button(
            onClick = {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(AMAZON_ADAPTER_SEARCH + "&tag=" + AMAZON_ASSOCIATE_TAG),
                )
                context.startActivity(intent)
            },
            modifier = Modifier.fillMaxWidth().height(40.dp),
            shape = ChamferedShape(cut = 4.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9900), contentColor = Color.Black),
        ) {
            Text(stringResource(R.string.adapter_banner_button), fontWeight = FontWeight.Bold)
        }
        // The disclosure uses the smallest text in the section, 10sp versus 11sp for the
        // description.
        Text(
            text = stringResource(R.string.adapter_banner_affiliate_disclosure),
            style = labelSmall.copy(fontSize = 10.sp),
            color = ChrPalette.textSecondary,
        )
    }
}
