package me.brirenor.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.brirenor.app.R
import me.brirenor.app.ui.theme.lightBrown
import me.brirenor.app.ui.theme.softGreen

/** Diameter of the check-in FAB; the bottom bar works out the FAB's offset from it. */
val checkinFabSize: Dp = 64.dp

/**
 * Round check-in button in the middle of the bottom bar. While a session runs the caller passes
 * [enabled] false: the button is greyed out and ignores taps.
 */
@Composable
fun CheckinFAB(enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.size(checkinFabSize),
        shape = CircleShape,
        color = if (enabled) softGreen else lightBrown.copy(alpha = 0.35f),
        contentColor = Color.White,
        shadowElevation = if (enabled) 6.dp else 0.dp,
        border = BorderStroke(4.dp, Color.White),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = stringResource(R.string.fab_main_cd_open_checkin),
                modifier = Modifier.size(32.dp),
            )
        }
    }
}
