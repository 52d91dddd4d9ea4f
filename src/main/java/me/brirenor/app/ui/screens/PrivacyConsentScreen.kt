/*
 * Lays out the first-launch consent page as one centred, scrolling column: an emoji, the welcome
 * title, the consent text in a white card, a link to the full policy, the two choice buttons and a
 * closing hint. The screen keeps no state of its own. Viewing the policy and agreeing are passed
 * up through the two callbacks, while declining acts directly on the hosting activity.
 */
package me.brirenor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.brirenor.app.R
import me.brirenor.app.ui.findComponentActivity
import me.brirenor.app.ui.theme.coffee
import me.brirenor.app.ui.theme.lightBrown
import me.brirenor.app.ui.theme.softGreen

/**
 * First-launch consent. "Agree" stores the acceptance through [onAgree]; "Disagree" closes the
 * activity, as the decline hint says.
 */
@Composable
fun PrivacyConsentScreen(onAgree: () -> Unit, onViewPolicy: () -> Unit, modifier: Modifier = Modifier) {
    // The context is read here during composition because the decline click lambda runs outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // Modifier order matters here. The status bar inset is applied outside the scroll, so the
    // content never slides under the status bar. The padding comes after verticalScroll, so it
    // sits inside the scrolled content and scrolls with it.
    Column(
        modifier = modifier
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("💩", fontSize = 56.sp)
        Text(
            text = stringResource(R.string.consent_welcome),
            color = coffee,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Text(
                text = stringResource(R.string.consent_body),
                modifier = Modifier.padding(16.dp),
                color = coffee,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
        }
        // This only calls onViewPolicy. It records no consent, so the user can read the policy and
        // still choose either button afterwards.
        TextButton(onClick = onViewPolicy) {
            Text(stringResource(R.string.view_full_policy), color = softGreen, fontWeight = FontWeight.SemiBold)
        }
        // onAgree is passed straight through as the click handler. At 52dp this button is taller
        // than the 48dp decline button below it.
        Button(
            onClick = onAgree,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = softGreen),
        ) {
            Text(stringResource(R.string.consent_agree), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        // No callback runs on decline, so nothing is stored. If findComponentActivity yields null,
        // the safe call makes the tap do nothing.
        OutlinedButton(
            onClick = { context.findComponentActivity()?.finish() },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(14.dp),
        ) {
            Text(stringResource(R.string.consent_disagree), color = lightBrown)
        }
        // spacedBy already puts 16dp on each side of this spacer, so the hint ends up 16 + 4 + 16
        // = 36dp below the decline button.
        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.consent_decline_hint),
            color = lightBrown,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            textAlign = TextAlign.Center,
        )
    }
}
