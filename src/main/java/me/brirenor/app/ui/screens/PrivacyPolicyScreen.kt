/*
 * Shows a scrollable privacy policy page, with all text read from string resources: a top bar
 * holding only a back chevron, then a bold title, an effective-date line and the full policy text.
 * The chevron calls the caller's onNavigateBack, so the navigation itself happens outside this
 * screen. Colors come straight from the palette constants, not from MaterialTheme.
 */
package me.brirenor.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.brirenor.app.R
import me.brirenor.app.ui.theme.Coffee
import me.brirenor.app.ui.theme.Cream
import me.brirenor.app.ui.theme.LightBrown
import me.brirenor.app.ui.theme.ScreenCanvas

@Composable
fun PrivacyPolicyScreen(
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Registered but disabled, so system back keeps its default behaviour.
    BackHandler(enabled = false, onBack = { onNavigateBack() })

    // The body is painted with ScreenCanvas and the top bar with Cream, so the bar stands apart
    // from the content.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The label reuses the settings back string, so screen readers announce
                        // this button the same way.
                        Icon(
                            imageVector = Icons.Outlined.ChevronLeft,
                            contentDescription = stringResource(R.string.settings_back),
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Cream,
                ),
            )
        },
        containerColor = ScreenCanvas,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The Column applies innerPadding before verticalScroll, so the scroll area starts
            // below the top bar. The 20/16 dp padding comes after it, so that inset scrolls with
            // the text.
            Text(
                text = stringResource(R.string.privacy_policy),
                color = Coffee,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = stringResource(R.string.privacy_effective_date),
                color = LightBrown,
                fontSize = 13.sp,
            )
            // The whole policy is a single string, and verticalScroll lets it run past the screen
            // height.
            Text(
                text = stringResource(R.string.privacy_policy_full),
                color = Coffee,
                fontSize = 14.sp,
                lineHeight = 22.sp,
            )
        }
    }
}
