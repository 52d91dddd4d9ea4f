/*
 * Hosts the app's Compose UI and routes the extras that the notification, the 2x1 widget and NFC
 * send into one shared MainViewModel. BrirenorMeApp keeps a set of local flags that pick a single
 * full-screen page. Privacy consent gates everything: first a loading spinner, then the consent
 * screen, then detail pages or a two-tab scaffold with a docked check-in button. Once consent is
 * given, the check-in sheet, the success dialog and the notification-permission prompt are drawn
 * on top of that page. The running-session overlay is driven by applyPoopSessionOverlayPolicy,
 * which runs when the sheet or the timer changes and in onStart and onStop. It reads the sheet
 * flag that the composable pushes into the view model, so that flag must be set before the policy
 * runs.
 */
package me.brirenor.app

import android.Manifest
import android.app.LocaleManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.launch
import me.brirenor.app.overlay.PoopSessionOverlayController
import me.brirenor.app.reminder.NotificationPermissionHelper
import me.brirenor.app.session.CheckinActiveSessionStore
import me.brirenor.app.ui.components.CheckinFAB
import me.brirenor.app.ui.components.CheckinSuccessDialog
import me.brirenor.app.ui.components.checkinFabSize
import me.brirenor.app.ui.screens.CheckinBottomSheet
import me.brirenor.app.ui.screens.HomeScreen
import me.brirenor.app.ui.screens.LanguageSettingsScreen
import me.brirenor.app.ui.screens.NfcScreen
import me.brirenor.app.ui.screens.PrivacyConsentScreen
import me.brirenor.app.ui.screens.PrivacyPolicyScreen
import me.brirenor.app.ui.screens.ProfileScreen
import me.brirenor.app.ui.screens.ReminderScreen
import me.brirenor.app.ui.screens.SettingsScreen
import me.brirenor.app.ui.screens.ShareScreen
import me.brirenor.app.ui.theme.BrirenorMeTheme
import me.brirenor.app.ui.theme.coffee
import me.brirenor.app.ui.theme.lightBrown
import me.brirenor.app.ui.theme.screenCanvas
import me.brirenor.app.ui.theme.softGreen
import me.brirenor.app.ui.theme.warmYellow
import me.brirenor.app.viewmodel.MainViewModel

/** 根据计时会话与签到面板状态启动或停止计时悬浮窗 */
internal fun applyPoopSessionOverlayPolicy(
    activity: ComponentActivity,
    viewModel: MainViewModel,
    respectCheckinSheetVisibility: Boolean = true,
) {
    val appContext = activity.applicationContext
    // Runs before any read, so isRunning and currentDurationSec below query the store after
    // migration.
    CheckinActiveSessionStore.migrateIfNeeded(appContext)
    if (!CheckinActiveSessionStore.isRunning(appContext)) {
        // With no running session the overlay is stopped and nothing else happens; stop is called
        // whether or not an overlay is showing.
        PoopSessionOverlayController.stop(activity)
        return
    }
    // With the flag true (the default, used by onStart and by the composable), an open check-in
    // sheet and the overlay never show together; onStop passes false so the overlay appears even
    // if the sheet was open.
    if (respectCheckinSheetVisibility && viewModel.checkinSheetVisible.value) {
        PoopSessionOverlayController.stop(activity)
        return
    }
    try {
        // The elapsed seconds are read at the moment of starting, so the overlay begins from the
        // session's current duration and not from zero.
        val durationSec = CheckinActiveSessionStore.currentDurationSec(appContext)
        PoopSessionOverlayController.start(activity, durationSec)
    } catch (e: Throwable) {
        // 后台不允许启动前台服务时静默忽略
        val foregroundStartNotAllowed =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                e.javaClass.name == "android.app.ForegroundServiceStartNotAllowedException"
        // Only IllegalStateException and the platform's foreground-start refusal (matched by class
        // name on API 31+) are swallowed, so the overlay simply doesn't appear; any other
        // throwable propagates to the caller.
        if (!foregroundStartNotAllowed && e !is IllegalStateException) throw e
    }
}

/**
 * Root composable: observes the view model's flows and decides with local flags which page and
 * which overlays are on screen.
 */
@Composable
fun BrirenorMeApp(viewModel: MainViewModel) {
    val currentTab by viewModel.currentTab.collectAsState()
    val openCheckinSignal by viewModel.openCheckinSignal.collectAsState()
    val reminderSettings by viewModel.reminderSettings.collectAsState()
    // Tri-state: null while still loading shows a spinner, false shows the consent screen, and
    // true unlocks the rest of the app.
    val policy by viewModel.privacyPolicyAccepted.collectAsState()
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var showPolicy by remember { mutableStateOf(false) }
    // Saveable, unlike the plain remember flags around it, so an open check-in sheet survives
    // activity recreation while detail pages fall back to the tabs.
    var showCheckin by rememberSaveable { mutableStateOf(false) }
    val isTimerRunning by viewModel.isTimerRunning.collectAsState()
    val checkinSuccess by viewModel.showCheckinSuccess.collectAsState()
    val earnedPoints by viewModel.earnedPoints.collectAsState()
    val earnedStreak by viewModel.streakAfterCheckin.collectAsState()
    val todayRecords by viewModel.todayRecords.collectAsState()
    val userProfile by viewModel.userProfile.collectAsState()

    // 同步签到面板可见性，并据此更新计时悬浮窗
    LaunchedEffect(showCheckin, isTimerRunning) {
        // Must come before the policy call, because applyPoopSessionOverlayPolicy reads
        // viewModel.checkinSheetVisible; reversing the order would decide on the previous sheet
        // state.
        viewModel.setCheckinSheetVisible(showCheckin)
        // If the context is not a ComponentActivity, the effect ends after syncing the flag and
        // leaves the overlay untouched.
        val activity = ctx as? ComponentActivity ?: return@LaunchedEffect
        applyPoopSessionOverlayPolicy(activity, viewModel, respectCheckinSheetVisibility = true)
    }

    LaunchedEffect(openCheckinSignal) {
        // The signal works as a counter: its initial 0 opens nothing, and each change to a new
        // positive value (1, then 2) relaunches this effect and opens the sheet again.
        if (openCheckinSignal > 0) showCheckin = true
    }

    var showNfc by remember { mutableStateOf(false) }
    var showReminder by remember { mutableStateOf(false) }
    var showShare by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showLanguageSettings by remember { mutableStateOf(false) }
    var showNotifPermAsk by remember { mutableStateOf(false) }
    // Once true, ON_START stops prompting for notification permission; plain remember resets it
    // when the activity is recreated, so the prompt can return after that.
    var notifPermAskedThisSession by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    // Both outcomes close the prompt. A grant reschedules reminder alarms in the composition's
    // scope, and a denial suppresses further prompts for this session.
    val requestNotifPerm =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            showNotifPermAsk = false
            if (granted) {
                scope.launch {
                    refreshPostNotifReminderAlarms(viewModel)
                }
            } else {
                notifPermAskedThisSession = true
            }
        }

    // Keyed on reminderSettings.enabled so the observer is re-added when reminders are toggled; an
    // observer added to an already started lifecycle receives ON_START at once, so enabling
    // reminders triggers the check immediately.
    DisposableEffect(lifecycleOwner, reminderSettings.enabled) {
        // The lambda captures reminderSettings.enabled and notifPermAskedThisSession as they are
        // when the effect starts; the enabled key makes a toggle rebuild it with the new value.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                scope.launch {
                    // Runs on every ON_START, whether or not reminders are enabled.
                    refreshObserverReminderAlarms(viewModel)
                }
                // Prompts only when reminders are on, the helper reports that reminder
                // notifications cannot show, and the user hasn't declined or dismissed the prompt
                // this session.
                if (!notifPermAskedThisSession &&
                    reminderSettings.enabled &&
                    !NotificationPermissionHelper.canShowReminderNotifications(ctx)
                ) {
                    showNotifPermAsk = true
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps a key change from leaving two observers that
        // would both refresh alarms.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Box(Modifier.fillMaxSize()) {
        // Branch order sets priority when several flags are true. The policy page comes first, so
        // the consent screen can open it before consent. Then come loading and consent, then NFC,
        // reminder, share, language and settings, and the tabs last.
        when {
            showPolicy -> PrivacyPolicyScreen(onNavigateBack = { showPolicy = false })
            policy == null -> Box(
                Modifier
                    .fillMaxSize()
                    .background(screenCanvas),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = softGreen) }

            policy == false -> Box(Modifier.fillMaxSize().background(screenCanvas)) {
                PrivacyConsentScreen(
                    onAgree = { viewModel.acceptPrivacyPolicy() },
                    onViewPolicy = { showPolicy = true },
                    modifier = Modifier.fillMaxSize(),
                )
            }

            showNfc -> NfcScreen(viewModel = viewModel, onBack = { showNfc = false })

            showReminder -> ReminderScreen(viewModel = viewModel, onBack = { showReminder = false })

            showShare -> ShareScreen(viewModel = viewModel, onNavigateBack = { showShare = false })

            // The language page only shows inside settings; its back returns to settings, while
            // settings' back clears both flags so the language page can't reappear later.
            showSettings && showLanguageSettings -> LanguageSettingsScreen(
                viewModel = viewModel,
                onBack = { showLanguageSettings = false },
            )

            showSettings -> SettingsScreen(
                viewModel = viewModel,
                onBack = {
                    showLanguageSettings = false
                    showSettings = false
                },
                onPrivacyPolicy = { showPolicy = true },
                onLanguage = { showLanguageSettings = true },
            )

            else -> Scaffold(
                modifier = Modifier.fillMaxSize(),
                bottomBar = {
                    DockedBottomBarWithFab(
                        currentTab = currentTab,
                        onTabChange = { viewModel.switchTab(it) },
                        checkinEnabled = !isTimerRunning,
                        onCheckinClick = {
                            viewModel.prepareCheckinFromManual()
                            showCheckin = true
                        },
                    )
                },
                containerColor = screenCanvas,
            ) { innerPadding ->
                // 首页内容延伸到顶部，不保留顶部内边距
                val layoutDir = LocalLayoutDirection.current
                // The home tab drops only the top inset so its content reaches the top of the
                // screen; bottom and side padding still keep it clear of the bar.
                val pad =
                    if (currentTab == 0) {
                        PaddingValues(
                            start = innerPadding.calculateStartPadding(layoutDir),
                            top = 0.dp,
                            end = innerPadding.calculateEndPadding(layoutDir),
                            bottom = innerPadding.calculateBottomPadding(),
                        )
                    } else {
                        innerPadding
                    }
                Box(
                    modifier = Modifier.padding(pad),
                ) {
                    // Only tabs 0 and 1 render anything; any other value leaves the padded box
                    // empty.
                    when (currentTab) {
                        0 -> HomeScreen(
                            viewModel = viewModel,
                            onStartCheckin = {
                                viewModel.prepareCheckinFromManual()
                                showCheckin = true
                            },
                        )

                        1 -> ProfileScreen(
                            viewModel = viewModel,
                            onReminder = { showReminder = true },
                            onNfc = { showNfc = true },
                            onShare = { showShare = true },
                            onSettings = { showSettings = true },
                        )
                    }
                }
            }
        }

        // These overlays come after the page in the same Box, so they draw above it, and none of
        // them can show before consent.
        if (policy == true) {
            if (showCheckin) {
                CheckinBottomSheet(
                    viewModel = viewModel,
                    onDismiss = { showCheckin = false },
                )
            }
            if (checkinSuccess) {
                // Dismissing the success dialog also closes the check-in sheet, so the user
                // returns straight to the page underneath.
                CheckinSuccessDialog(
                    earnedPoints = earnedPoints,
                    streak = earnedStreak,
                    todayRecords = todayRecords,
                    nickname = userProfile.nickname,
                    onDismiss = {
                        viewModel.hideCheckinSuccess()
                        showCheckin = false
                    },
                )
            }

            if (showNotifPermAsk) {
                AlertDialog(
                    onDismissRequest = {
                        notifPermAskedThisSession = true
                        showNotifPermAsk = false
                    },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                val activity = ctx as? ComponentActivity ?: return@TextButton
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                    ContextCompat.checkSelfPermission(
                                        activity,
                                        Manifest.permission.POST_NOTIFICATIONS,
                                    ) != PackageManager.PERMISSION_GRANTED
                                ) {
                                    // On API 33+ with the runtime permission missing, the system
                                    // dialog is shown, and the result lands in requestNotifPerm's
                                    // callback, which closes this prompt.
                                    requestNotifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
                                } else {
                                    // Reached below API 33 or when the permission is granted but
                                    // notifications are still blocked; it opens this app's
                                    // notification settings page instead.
                                    val intent =
                                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                                            putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                                        }
                                    // A failure to start the settings activity is ignored, so the
                                    // button cannot crash the app.
                                    runCatching { activity.startActivity(intent) }
                                    // The next ON_START asks again while notifications stay blocked.
                                    showNotifPermAsk = false
                                }
                            },
                        ) { Text(stringResource(R.string.notification_permission_go)) }
                    },
                    dismissButton = {
                        TextButton(
                            onClick = {
                                notifPermAskedThisSession = true
                                showNotifPermAsk = false
                            },
                        ) { Text(stringResource(R.string.guide_dismiss)) }
                    },
                    title = { Text(stringResource(R.string.notification_permission_title)) },
                    text = { Text(stringResource(R.string.notification_permission_body)) },
                )
            }
        }
    }
}

/**
 * Bottom bar: a white Surface with three equal-weight slots (home, an empty centre, profile) and a
 * check-in FAB centred on top of the empty slot.
 */
@Composable
internal fun DockedBottomBarWithFab(
    currentTab: Int,
    onTabChange: (Int) -> Unit,
    checkinEnabled: Boolean,
    onCheckinClick: () -> Unit,
) {
    Box(Modifier.fillMaxWidth()) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 4.dp,
        ) {
            Row(
                modifier =
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(top = 8.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                BottomNavTab(
                    label = stringResource(R.string.tab_home),
                    icon = Icons.Filled.Home,
                    selected = currentTab == 0,
                    onClick = { onTabChange(0) },
                    modifier = Modifier.weight(1f),
                )
                // Keeps the centre third free for the FAB, which sits above this spot but is laid
                // out outside the Row.
                Spacer(Modifier.weight(1f))
                BottomNavTab(
                    label = stringResource(R.string.tab_profile),
                    icon = Icons.Filled.Person,
                    selected = currentTab == 1,
                    onClick = { onTabChange(1) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // Declared after the Surface so it draws above the bar; TopCenter alignment plus the
        // negative offset lift it over the bar's top edge.
        CheckinFAB(
            enabled = checkinEnabled,
            onClick = onCheckinClick,
            modifier =
            Modifier
                .align(Alignment.TopCenter)
                .offset(y = BottomBarFabTopOffset),
        )
    }
}

/** FAB 相对底部栏上沿的纵向偏移：超出 58.dp 的部分居中，再整体上移 5.dp */
private val BottomBarFabTopOffset: Dp = (-5).dp - (checkinFabSize - 58.dp) / 2

/**
 * Theme colours copied into file-level values once, when the file is initialised.
 */
private val Coffee = coffee
private val LightBrown = lightBrown
private val WarmYellow = warmYellow

/**
 * One tab: an icon in a pill (tinted yellow at 35% alpha when selected) above a one-line label;
 * click ripples are turned off by passing a null indication.
 */
@Composable
private fun BottomNavTab(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val iconTint = if (selected) Coffee else LightBrown
    val labelColor = if (selected) Coffee else LightBrown
    Column(
        modifier =
        modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box(
            Modifier
                .height(32.dp)
                .clip(RoundedCornerShape(50))
                .background(
                    if (selected) {
                        WarmYellow.copy(alpha = 0.35f)
                    } else {
                        Color.Transparent
                    },
                ).padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label doubles as the icon's content description, so accessibility services
            // announce the tab name.
            Icon(icon, contentDescription = label, Modifier.size(22.dp), tint = iconTint)
        }
        Text(
            label,
            fontSize = 11.sp,
            color = labelColor,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

/**
 * The app's only activity. An AppCompatActivity, so AppCompatDelegate's language choice reaches
 * the app's resources. Handles the extras that the notification, the 2x1 widget and NFC send.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Scoped to this activity and kept across configuration changes, so the composable and the
     * intent handling share one instance.
     */
    private val viewModel: MainViewModel by viewModels()

    // The per-app language (LocaleManager on API 33+) reaches the resources even where no framework
    // applies it to the activity, as under Robolectric.
    override fun attachBaseContext(newBase: Context) {
        // Below API 33 there is no LocaleManager here, so locales stays null and the base context
        // is used unchanged.
        val locales = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) newBase.getSystemService(LocaleManager::class.java)?.applicationLocales else null
        if (locales == null || locales.isEmpty) return super.attachBaseContext(newBase)
        // Builds a copy of the current configuration with the chosen locales, so the base
        // context's own configuration object is not modified.
        super.attachBaseContext(newBase.createConfigurationContext(Configuration(newBase.resources.configuration).apply { setLocales(locales) }))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { BrirenorMeTheme { BrirenorMeApp(viewModel) } }
        // A recreated activity keeps its intent; its extras were already handled.
        if (savedInstanceState == null) handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest one, then processes
        // its extras just as onCreate does for the first intent.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // In the foreground an open check-in sheet hides the overlay, while a running session with
        // the sheet closed keeps it showing.
        applyPoopSessionOverlayPolicy(this, viewModel)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the timer state from the store each time the activity resumes.
        viewModel.syncTimerStateFromStore()
    }

    override fun onStop() {
        // In the background the running session shows outside the app, whatever the sheet does.
        if (!isChangingConfigurations) {
            applyPoopSessionOverlayPolicy(this, viewModel, respectCheckinSheetVisibility = false)
        }
        super.onStop()
    }

    /**
     * The three checks are independent, so one intent can toggle the timer, open the widget
     * check-in and report an NFC tag, in that order.
     */
    private fun handleIntent(intent: Intent) {
        if (intent.getBooleanExtra(EXTRA_TOGGLE_FROM_NOTIFICATION, false)) {
            viewModel.toggleTimer()
        }
        if (intent.getBooleanExtra(EXTRA_FROM_QUICK_WIDGET_STOP, false)) {
            // A missing duration extra is read as 0 seconds.
            viewModel.openCheckinFromQuick2x1Widget(intent.getIntExtra(EXTRA_QUICK_WIDGET_DURATION_SEC, 0))
        }
        // Only the three NFC discovery actions are handled; other actions skip tag parsing.
        if (intent.action in NFC_ACTIONS) {
            @Suppress("DEPRECATION")
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            // The Tag's id is preferred and the raw EXTRA_ID is the fallback; with neither present
            // the method returns without calling the view model.
            val id = tag?.id ?: intent.getByteArrayExtra(NfcAdapter.EXTRA_ID) ?: return
            // Each byte becomes two upper-case hex digits, treated as unsigned: bytes 0x04 and
            // 0xA1 (−95 as a signed Byte) give "04A1".
            viewModel.onNfcTagDetected(id.joinToString("") { "%02X".format(it) })
        }
    }

    companion object {
        /**
         * Public so the notification, the widget and this activity read and write the same extra
         * names.
         */
        const val EXTRA_TOGGLE_FROM_NOTIFICATION = "extra_poop_timer_toggle_from_notification"
        const val EXTRA_FROM_QUICK_WIDGET_STOP = "extra_from_quick_2x1_widget_stop"
        const val EXTRA_QUICK_WIDGET_DURATION_SEC = "extra_quick_widget_duration_sec"
        private val NFC_ACTIONS = setOf(
            NfcAdapter.ACTION_TAG_DISCOVERED,
            NfcAdapter.ACTION_TECH_DISCOVERED,
            NfcAdapter.ACTION_NDEF_DISCOVERED,
        )
    }
}
