/*
 * Lists the language choices as rows with radio buttons; a row is selected when the view model's
 * stored language equals its tag. Tapping a row or its radio runs the same handler, which stores
 * the tag, applies it through AppLocaleHelper and recreates the activity, in that order, inside
 * one coroutine on the screen's scope.
 */
package me.brirenor.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import me.brirenor.app.R
import me.brirenor.app.locale.AppLocaleHelper
import me.brirenor.app.ui.findComponentActivity
import me.brirenor.app.ui.theme.coffee
import me.brirenor.app.ui.theme.cream
import me.brirenor.app.ui.theme.softGreen
import me.brirenor.app.viewmodel.MainViewModel

/**
 * The order here is the display order; each pair maps a tag to its label string, and the tag is
 * also what gets stored and compared.
 */
private val LanguageChoices = listOf(
    AppLocaleHelper.TAG_SYSTEM to R.string.language_follow_system,
    AppLocaleHelper.TAG_ZH to R.string.language_chinese,
    AppLocaleHelper.TAG_EN to R.string.language_english,
)

/** Follow the system, Chinese or English: the choice is stored, then applied to the app. */
@Composable
fun LanguageSettingsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // The system back gesture leaves through the same onBack as the top bar.
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    // If no activity is found, the choice is still stored and applied, but the recreate step is
    // skipped.
    val activity = LocalContext.current.findComponentActivity()
    val appLanguage by viewModel.appLanguage.collectAsState()

    SubPageScaffold(stringResource(R.string.language_settings_title), onBack) {
        SettingsCard {
            // The divider goes only between rows, never above the first.
            LanguageChoices.forEachIndexed { index, (tag, label) ->
                if (index > 0) HorizontalDivider(color = cream)
                // Stored first, so the choice is kept across the recreation. The activity is
                // recreated here too, for hosts where no framework relaunches it on a per-app
                // locale change (Robolectric); MainActivity then builds its resources in it.
                val choose = {
                    scope.launch {
                        viewModel.setAppLanguage(tag)
                        AppLocaleHelper.apply(tag)
                        activity?.recreate()
                    }
                    Unit
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = choose)
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(label), Modifier.weight(1f), color = coffee, fontSize = 15.sp)
                    // Choosing the language already selected still stores it, applies it and
                    // recreates the activity.
                    RadioButton(
                        selected = appLanguage == tag,
                        onClick = choose,
                        colors = RadioButtonDefaults.colors(selectedColor = softGreen),
                    )
                }
            }
        }
    }
}
