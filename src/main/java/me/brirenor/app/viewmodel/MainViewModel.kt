/*
 * Keeps the state for the app's main screens and turns taps, NFC scans, widget launches and
 * notification actions into repository writes and timer-controller calls. Stored data from the
 * user, check-in and NFC repositories is exposed as StateFlows, alongside derived flows for
 * totals, Bristol counts, the calendar month, the share summary and today's tasks. The running
 * timer's state is kept in CheckinActiveSessionStore. The ViewModel mirrors its duration and
 * running flag, and while the timer runs it re-reads them once a second. A check-in draft (Bristol
 * type, note, staged photo, source) builds up in private flows until completeCheckin saves a
 * record, awards points and resets the draft.
 */
package me.brirenor.app.viewmodel

import android.app.Application
import android.content.res.Resources
import android.graphics.Bitmap
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt
import me.brirenor.app.R
import me.brirenor.app.data.backup.BackupRepository
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.model.CheckinSource
import me.brirenor.app.data.model.NfcTag
import me.brirenor.app.data.model.NfcTagQuickAction
import me.brirenor.app.data.model.PointTask
import me.brirenor.app.data.model.ReminderSettings
import me.brirenor.app.data.model.TaskType
import me.brirenor.app.data.model.UserProfile
import me.brirenor.app.data.model.WeatherTheme
import me.brirenor.app.data.model.headerSecondaryDecorEmoji
import me.brirenor.app.data.repository.CheckinRepository
import me.brirenor.app.data.repository.NfcRepository
import me.brirenor.app.data.repository.UserRepository
import me.brirenor.app.data.weather.HeaderWeatherUi
import me.brirenor.app.data.weather.WeatherRepository
import me.brirenor.app.locale.withAppLocaleResources
import me.brirenor.app.overlay.PoopSessionOverlayController
import me.brirenor.app.overlay.PoopTimerActionBridge
import me.brirenor.app.reminder.ReminderScheduler
import me.brirenor.app.session.CheckinActiveSessionStore
import me.brirenor.app.session.CheckinTimerController
import me.brirenor.app.share.ShareMonthSummary
import me.brirenor.app.share.buildShareMonthSummary

/**
 * Built with the Application so repositories, the timer store and localized resources can all be
 * reached through getApplication.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    init {
        // Runs before the _duration and _isTimerRunning initializers further down, because Kotlin
        // runs initializers and init blocks in declaration order, so their first reads see the
        // migrated store.
        CheckinActiveSessionStore.migrateIfNeeded(application)
    }

    internal val userRepo = UserRepository(application)
    internal val checkinRepo = CheckinRepository(application)
    internal val nfcRepo = NfcRepository(application)
    private val backupRepo = BackupRepository(application)

    private val weatherRepo = WeatherRepository()

    /**
     * Each mirrored flow below keeps its upstream alive for 5 seconds after the last collector
     * leaves and shows the given default until the first stored value arrives.
     */
    val userProfile = userRepo.userProfile
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UserProfile())

    val todayLatestCheckin = checkinRepo.todayLatestCheckin
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val todayRecords = checkinRepo.todayRecords
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val weatherTheme = userRepo.weatherTheme
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), WeatherTheme.SUNNY)

    val weatherHeaderFollowsActual = userRepo.weatherHeaderFollowsActual
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    /**
     * Starts with placeholder labels in the app's chosen language and isLoading set, until
     * refreshHeaderWeather or applyHeaderWeatherDenied replaces it.
     */
    private val _headerWeather = MutableStateFlow(
        run {
            val loc: Resources = getApplication<Application>().withAppLocaleResources().resources
            HeaderWeatherUi(
                temperatureLabel = loc.getString(R.string.dash_placeholder),
                cityLabel = loc.getString(R.string.weather_locating),
                conditionEmoji = "",
                conditionLabel = loc.getString(R.string.weather_loading),
                isLoading = true
            )
        }
    )
    val headerWeather: StateFlow<HeaderWeatherUi> = _headerWeather.asStateFlow()

    val customBg = userRepo.customBg
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // Off until the stored settings load, as stored by default, so the start-up prompt never sees
    // reminders on that the user did not turn on.
    val reminderSettings = userRepo.reminderSettings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ReminderSettings(enabled = false))

    /**
     * Reads as "system" until the stored language loads.
     */
    val appLanguage = userRepo.appLanguage
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "system")

    val checkinPhotoPrivacyHintSkip = userRepo.checkinPhotoPrivacyHintSkip
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val nfcTags = nfcRepo.nfcTags
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Pairs the record count with the mean duration using integer division, or null when there are
     * no records: durations 10 and 25 give 2 to 17.
     */
    val recordAggregates: StateFlow<Pair<Int, Int?>> = checkinRepo.allRecords
        .map { records ->
            records.size to records.takeIf { it.isNotEmpty() }?.let { list -> list.sumOf { it.duration } / list.size }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0 to null)

    /**
     * Index i holds the count of records with Bristol type i + 1, so the list always has seven
     * entries; types outside 1..7 are not counted anywhere.
     */
    val bristolTypeCounts: StateFlow<List<Int>> = checkinRepo.allRecords
        .map { records -> List(7) { i -> records.count { it.bristolType == i + 1 } } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), List(7) { 0 })

    private val _displayMonth = MutableStateFlow(YearMonth.now())
    val displayMonth: StateFlow<YearMonth> = _displayMonth.asStateFlow()

    /**
     * Maps each day of the displayed month to the Bristol type of that day's record with the
     * greatest createdAt, and re-emits when records change or the month is paged.
     */
    val calendarLastBristolByDay: StateFlow<Map<Int, Int>> =
        combine(checkinRepo.allRecords, displayMonth) { list, month ->
            list.mapNotNull { r ->
                val d = runCatching { LocalDate.parse(r.date) }.getOrNull() ?: return@mapNotNull null
                // Records whose date fails to parse were dropped just above; this keeps only the
                // displayed year and month, so the same month of another year is excluded.
                if (d.year != month.year || d.monthValue != month.monthValue) return@mapNotNull null
                // If one day has records created at 100 and at 250, the type from the record
                // created at 250 wins.
                Triple(d.dayOfMonth, r.bristolType, r.createdAt)
            }
                .groupBy { it.first }
                .mapValues { (_, rows) -> rows.maxBy { it.third }.second }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /**
     * appLanguage is combined only so the summary is rebuilt with newly localized text when the
     * language changes; its value is ignored.
     */
    val shareMonthSummary: StateFlow<ShareMonthSummary> = combine(
        checkinRepo.allRecords,
        userRepo.userProfile,
        appLanguage
    ) { records, profile, _ ->
        buildShareMonthSummary(appLocalizedResources(), records, profile)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        buildShareMonthSummary(appLocalizedResources(), emptyList(), UserProfile())
    )

    /** 今日任务：每日打卡、连续打卡（每 7 天一轮）与健康分析；随语言切换重新生成文案 */
    val todayTasks: StateFlow<List<PointTask>> = combine(
        todayLatestCheckin,
        userProfile,
        appLanguage
    ) { latest, profile, _ ->
        val res = appLocalizedResources()
        val tasks = mutableListOf<PointTask>()
        // The flag turns true once today has any latest check-in; the 10 matches the base amount
        // completeCheckin adds.
        tasks.add(
            PointTask(
                "daily_checkin",
                res.getString(R.string.task_daily_title),
                res.getString(R.string.task_daily_desc),
                10,
                TaskType.DAILY_CHECKIN,
                latest != null
            )
        )
        // Worked streaks: 0 gives target 7, 7 days left, progress 0; 10 gives remainder 3, target
        // 14, 4 days left, 1 round; 14 gives target 21, 7 days left, and the round counts as
        // completed with progress 7 of 7.
        val streak = profile.currentStreak
        val remainder = streak % 7
        val nextTarget = when {
            streak == 0 -> 7
            // A streak sitting exactly on a multiple of 7 points to the next multiple, not to
            // itself.
            remainder == 0 -> streak + 7
            else -> (streak / 7 + 1) * 7
        }
        val daysLeft = (nextTarget - streak).coerceAtLeast(0)
        val rounds = streak / 7
        // Zero is excluded so a user with no streak is not shown a finished round.
        val roundCompleted = streak > 0 && remainder == 0
        tasks.add(
            PointTask(
                "continue_checkin",
                res.getString(R.string.task_streak_title),
                res.getString(R.string.task_streak_desc, streak, daysLeft, nextTarget),
                20,
                TaskType.CONTINUE_CHECKIN,
                roundCompleted,
                if (roundCompleted) 7 else remainder,
                7,
                res.getString(R.string.task_streak_rounds_fmt, rounds)
            )
        )
        // True only when today's latest check-in has a non-null aiAnalysis.
        tasks.add(
            PointTask(
                "ai_analysis",
                res.getString(R.string.task_ai_title),
                res.getString(R.string.task_ai_desc),
                2,
                TaskType.AI_ANALYSIS,
                latest?.aiAnalysis != null
            )
        )
        tasks
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Tab index; the NFC and widget flows select tab 0 before they open check-in.
     */
    private val _currentTab = MutableStateFlow(0)
    val currentTab: StateFlow<Int> = _currentTab.asStateFlow()

    // Weather selector state
    private val _showWeatherSelector = MutableStateFlow(false)
    val showWeatherSelector: StateFlow<Boolean> = _showWeatherSelector.asStateFlow()

    private val _showCheckinSuccess = MutableStateFlow(false)
    val showCheckinSuccess: StateFlow<Boolean> = _showCheckinSuccess.asStateFlow()

    // Checkin state
    private val _duration = MutableStateFlow(
        CheckinActiveSessionStore.currentDurationSec(application)
    )
    /**
     * Seconds of the current session as last read from the store, seeded at construction so a
     * session already in the store shows its time at once.
     */
    val duration: StateFlow<Int> = _duration.asStateFlow()

    private val _isTimerRunning = MutableStateFlow(
        CheckinActiveSessionStore.isRunning(application)
    )
    val isTimerRunning: StateFlow<Boolean> = _isTimerRunning.asStateFlow()

    /** 打卡 Sheet 是否可见 */
    private val _checkinSheetVisible = MutableStateFlow(false)
    val checkinSheetVisible: StateFlow<Boolean> = _checkinSheetVisible.asStateFlow()

    fun setCheckinSheetVisible(visible: Boolean) {
        _checkinSheetVisible.value = visible
    }

    /**
     * Handle to the once-a-second sync loop; at most one runs, since every start cancels the
     * previous one first.
     */
    private var checkinTimerTickJob: Job? = null

    private fun stopCheckinTimerTicks() {
        checkinTimerTickJob?.cancel()
        checkinTimerTickJob = null
    }

    /** 计时进行中时每秒从存储同步时长与运行状态 */
    private fun startCheckinTimerTicksIfRunning() {
        stopCheckinTimerTicks()
        if (!_isTimerRunning.value) return
        checkinTimerTickJob = viewModelScope.launch {
            // The loop ends as soon as a sync reads the store as stopped; the check after the
            // delay skips the sync if the timer stopped during the wait.
            while (_isTimerRunning.value) {
                delay(1000L)
                if (_isTimerRunning.value) syncViewModelFromStore()
            }
        }
    }

    /**
     * Every timer action below ends with this call so the flows never lag behind the store after a
     * change.
     */
    private fun syncViewModelFromStore() {
        val app = getApplication<Application>()
        _duration.value = CheckinActiveSessionStore.currentDurationSec(app)
        _isTimerRunning.value = CheckinActiveSessionStore.isRunning(app)
        CheckinTimerController.notifyBridge(app)
    }

    /** 从存储同步计时状态，并按运行状态启停每秒节拍 */
    fun syncTimerStateFromStore() {
        // For callers that need the flows re-read from the store; afterwards the tick loop is
        // started or stopped to match the running flag.
        syncViewModelFromStore()
        if (_isTimerRunning.value) {
            startCheckinTimerTicksIfRunning()
        } else {
            stopCheckinTimerTicks()
        }
    }

    /** 隐私政策是否已同意；加载前为 null。 */
    internal val _privacyPolicyAccepted = MutableStateFlow<Boolean?>(null)
    val privacyPolicyAccepted: StateFlow<Boolean?> = _privacyPolicyAccepted.asStateFlow()

    init {
        // The bridge holds this lambda, and so this ViewModel, until onCleared sets it back to
        // null.
        PoopTimerActionBridge.toggleTimerFromNotification = { toggleTimer() }
        CheckinTimerController.notifyBridge(application)
        // Resumes the tick loop when a session is already running in the store as the ViewModel is
        // created.
        if (_isTimerRunning.value) startCheckinTimerTicksIfRunning()
        viewModelScope.launch {
            userRepo.privacyPolicyAccepted.collect { accepted ->
                _privacyPolicyAccepted.value = accepted
            }
        }
        viewModelScope.launch {
            // Waits for the first stored settings and reapplies them at start-up, so the scheduler
            // matches what is saved.
            val settings = userRepo.reminderSettings.first()
            ReminderScheduler.applySettings(getApplication(), settings)
        }
        viewModelScope.launch {
            // Migration must finish before aggregates are computed from the records.
            checkinRepo.ensureMigrated()
            checkinRepo.computeAndPersistAggregates(userRepo)
        }
    }

    /**
     * Defaults to type 4, the value restored after every completed or discarded draft.
     */
    private val _selectedBristolType = MutableStateFlow(4)
    val selectedBristolType: StateFlow<Int> = _selectedBristolType.asStateFlow()

    private val _checkinNote = MutableStateFlow("")
    val checkinNote: StateFlow<String> = _checkinNote.asStateFlow()

    /** 未完成打卡前的拍照缓存路径，打卡完成时取出并置空 */
    private val _pendingCheckinPhotoAbsolutePath = MutableStateFlow<String?>(null)
    val pendingCheckinPhotoAbsolutePath: StateFlow<String?> = _pendingCheckinPhotoAbsolutePath.asStateFlow()

    private val _earnedPoints = MutableStateFlow(0)
    val earnedPoints: StateFlow<Int> = _earnedPoints.asStateFlow()

    /** 打卡完成后的连签天数 */
    private val _streakAfterCheckin = MutableStateFlow(0)
    val streakAfterCheckin: StateFlow<Int> = _streakAfterCheckin.asStateFlow()

    companion object {
        /** 打卡时长上限（秒） */
        private const val MAX_CHECKIN_DURATION_SECONDS = 2 * 3600
    }

    /**
     * Written by name into the saved record and reset to MANUAL after each save.
     */
    private val _pendingCheckinSource = MutableStateFlow(CheckinSource.MANUAL)

    /** 仅递增：通知界面打开打卡页 */
    private val _openCheckinSignal = MutableStateFlow(0)
    /**
     * A counter rather than a boolean because StateFlow drops equal values; each request yields a
     * new number, so repeated requests all reach the collector.
     */
    val openCheckinSignal: StateFlow<Int> = _openCheckinSignal.asStateFlow()

    fun acceptPrivacyPolicy() {
        viewModelScope.launch { userRepo.setPrivacyPolicyAccepted(true) }
    }

    /** 为 true 时，下一次 NFC 扫描的标签 ID 发往 [nfcPairingScannedTagId] */
    private val _nfcPairingAwaiting = MutableStateFlow(false)
    /**
     * With no collector an emitted id is dropped; the one-slot buffer lets emit return without
     * waiting on a slow collector.
     */
    private val _nfcPairingScannedTagId = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val nfcPairingScannedTagId: SharedFlow<String> = _nfcPairingScannedTagId.asSharedFlow()

    fun switchTab(index: Int) { _currentTab.value = index }

    /**
     * Paging the month re-keys calendarLastBristolByDay.
     */
    fun previousCalendarMonth() { _displayMonth.value = _displayMonth.value.minusMonths(1) }

    fun nextCalendarMonth() { _displayMonth.value = _displayMonth.value.plusMonths(1) }

    /** 打开打卡页前设定来源为手动 */
    fun prepareCheckinFromManual() {
        clearPendingCheckinPhoto()
        _pendingCheckinSource.value = CheckinSource.MANUAL
    }

    /** NFC 扫描后设定来源为 NFC */
    fun prepareCheckinFromNfc() {
        clearPendingCheckinPhoto()
        _pendingCheckinSource.value = CheckinSource.NFC
    }

    /** 供 2×1 小组件使用：清空草稿并设定来源 */
    fun prepareCheckinFromQuick2x1Widget() {
        clearPendingCheckinPhoto()
        _checkinNote.value = ""
        _pendingCheckinSource.value = CheckinSource.WIDGET_QUICK
    }

    /**
     * 桌面 2×1 小组件：以给定秒数预填并打开打卡页。
     */
    fun openCheckinFromQuick2x1Widget(durationSeconds: Int) {
        // The draft is cleared, the duration clamped and stored, and the type reset before the
        // signal fires, so the screen opens on the prefilled values.
        viewModelScope.launch {
            switchTab(0)
            prepareCheckinFromQuick2x1Widget()
            setDurationSeconds(durationSeconds)
            selectBristolType(4)
            requestOpenCheckinScreen()
        }
    }

    fun setPendingCheckinPhotoAbsolutePath(path: String?) {
        val prev = _pendingCheckinPhotoAbsolutePath.value
        // Replacing the path deletes the old staged file, while setting the same path again keeps
        // it; deletion errors are swallowed.
        if (prev != null && prev != path) {
            runCatching { File(prev).delete() }
        }
        _pendingCheckinPhotoAbsolutePath.value = path
    }

    fun clearPendingCheckinPhoto() {
        // Deletes the staged file, if any, so an abandoned photo does not stay on disk.
        _pendingCheckinPhotoAbsolutePath.value?.let { runCatching { File(it).delete() } }
        _pendingCheckinPhotoAbsolutePath.value = null
    }

    fun setCheckinPhotoPrivacyHintSkipForever(skip: Boolean) {
        viewModelScope.launch { userRepo.setCheckinPhotoPrivacyHintSkipForever(skip) }
    }

    fun requestOpenCheckinScreen() {
        _openCheckinSignal.value++
    }

    /** 为 true 时，下一次扫描的标签 ID 用于配对 */
    fun setNfcPairingAwaiting(awaiting: Boolean) {
        _nfcPairingAwaiting.value = awaiting
    }

    fun onNfcTagDetected(tagId: String) {
        // Blank or whitespace-only ids are ignored.
        val id = tagId.trim()
        if (id.isEmpty()) return
        viewModelScope.launch {
            // In pairing mode the scan goes to the pairing screen and no check-in opens; the flag
            // resets so only one scan is captured.
            if (_nfcPairingAwaiting.value) {
                _nfcPairingAwaiting.value = false
                _nfcPairingScannedTagId.emit(id)
                return@launch
            }
            switchTab(0)
            val tags = nfcRepo.nfcTags.first()
            // Stored ids match regardless of case; an unknown tag falls back to opening check-in
            // with source NFC.
            val tag = tags.firstOrNull { it.tagId.equals(id, ignoreCase = true) }
            if (tag == null) {
                prepareCheckinFromNfc()
                requestOpenCheckinScreen()
                return@launch
            }
            when (tag.quickAction) {
                NfcTagQuickAction.OPEN_CHECKIN -> {
                    prepareCheckinFromNfc()
                    requestOpenCheckinScreen()
                }
                NfcTagQuickAction.START_POOP_SESSION -> {
                    // startPoopSessionForSource already clears the draft, sets the NFC source and
                    // starts the timer.
                    startPoopSessionForSource(CheckinSource.NFC)
                    requestOpenCheckinScreen()
                }
                NfcTagQuickAction.END_POOP_CHECKIN -> {
                    prepareCheckinFromNfc()
                    // Ticks stop first so the loop cannot overwrite the captured duration before
                    // completeCheckin reads _duration.
                    stopCheckinTimerTicks()
                    CheckinTimerController.pauseForCapturedDuration(getApplication())
                    syncViewModelFromStore()
                    // A null stored type, or one outside 1..7, keeps the current selection.
                    tag.endSessionBristolType?.takeIf { it in 1..7 }?.let { selectBristolType(it) }
                    completeCheckin()
                }
            }
        }
    }

    /**
     * 底部 FAB：计时中或已有时长时切换计时，否则开始新的会话。
     */
    fun onMainCheckinFabClick() {
        val ctx = getApplication<Application>()
        when {
            // A running timer is toggled to pause, a paused one with time above zero is toggled to
            // resume, and only zero time starts a fresh session.
            CheckinActiveSessionStore.isRunning(ctx) -> toggleTimer()
            CheckinActiveSessionStore.currentDurationSec(ctx) > 0 -> toggleTimer()
            else -> startPoopSessionFromManual()
        }
    }

    /** 开始应用内计时（来源 MANUAL）。 */
    fun startPoopSessionFromManual() {
        startPoopSessionForSource(CheckinSource.MANUAL)
    }

    private fun startPoopSessionForSource(source: CheckinSource) {
        // The draft is cleared and ticks stopped before the store restarts; ticks restart only
        // after the sync sees the running state.
        clearPendingCheckinPhoto()
        _checkinNote.value = ""
        _pendingCheckinSource.value = source
        stopCheckinTimerTicks()
        CheckinTimerController.startFreshInApp(getApplication())
        syncViewModelFromStore()
        startCheckinTimerTicksIfRunning()
    }

    private val _dayDetailDateIso = MutableStateFlow<String?>(null)
    val dayDetailDateIso: StateFlow<String?> = _dayDetailDateIso.asStateFlow()

    /**
     * flatMapLatest drops the previous date's observation whenever the selected date changes; a
     * null or empty date yields an empty list.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val dayDetailRecords: StateFlow<List<CheckinRecord>> = _dayDetailDateIso
        .flatMapLatest { iso ->
            if (iso.isNullOrEmpty()) MutableStateFlow(emptyList<CheckinRecord>())
            else checkinRepo.observeForDate(iso)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun openDayDetail(date: LocalDate) {
        // Stored as yyyy-MM-dd text, the form passed to observeForDate.
        _dayDetailDateIso.value = date.format(DateTimeFormatter.ISO_LOCAL_DATE)
    }

    fun dismissDayDetail() {
        _dayDetailDateIso.value = null
    }

    /** 按记录 id 更新 Bristol、备注与健康贴士。 */
    fun updateCheckinRecordBristolAndNote(recordId: Long, bristolType: Int, note: String?) {
        viewModelScope.launch {
            // A whitespace-only note is saved as null, and the health tip is rebuilt from the new
            // type in the current app language.
            checkinRepo.ensureMigrated()
            val noteOrNull = note?.trim()?.takeIf { it.isNotEmpty() }
            val aiAnalysis = healthTipForBristolType(bristolType)
            checkinRepo.updateCheckinBristolNoteAndAi(
                id = recordId,
                bristolType = bristolType,
                note = noteOrNull,
                aiAnalysis = aiAnalysis,
            )
        }
    }

    // === Weather / Theme Actions ===
    fun showWeatherSelector() { _showWeatherSelector.value = true }
    fun hideWeatherSelector() { _showWeatherSelector.value = false }

    /**
     * 拉取天气；已开启「随天气」时写入关联主题。
     * 关闭后仅刷新展示文案与 emoji，不改主题。
     */
    fun refreshHeaderWeather() {
        viewModelScope.launch {
            // Clears any denied state while loading; the follow flag is read before fetching, so a
            // theme is written only if following was on when the refresh began.
            _headerWeather.value = _headerWeather.value.copy(isLoading = true, isDenied = false)
            val followActual = userRepo.weatherHeaderFollowsActual.first()
            val result = weatherRepo.refreshForContext(getApplication())
            _headerWeather.value = result.ui.copy(isLoading = false)
            // Nothing is written when the result carries no linked theme.
            result.linkedTheme?.let { theme ->
                if (followActual) {
                    userRepo.setWeatherTheme(theme)
                }
            }
        }
    }

    fun setWeatherHeaderFollowsActual(enabled: Boolean) {
        viewModelScope.launch {
            userRepo.setWeatherHeaderFollowsActual(enabled)
            // Turning following on fetches at once so the theme catches up; turning it off leaves
            // the header as it is.
            if (enabled) refreshHeaderWeather()
        }
    }

    fun applyHeaderWeatherDenied() {
        viewModelScope.launch {
            // Uses the stored theme's temperature and emoji so the header still shows something
            // when location is denied.
            val theme = userRepo.weatherTheme.first()
            _headerWeather.value = HeaderWeatherUi(
                temperatureLabel = theme.temp,
                cityLabel = getApplication<Application>().withAppLocaleResources().getString(R.string.weather_location_denied),
                conditionEmoji = theme.emoji,
                conditionSecondaryEmoji = theme.headerSecondaryDecorEmoji(),
                conditionLabel = "",
                isLoading = false,
                isDenied = true
            )
        }
    }

    fun setWeatherTheme(theme: WeatherTheme) {
        viewModelScope.launch {
            // A manual pick turns following off so a later weather refresh cannot overwrite it.
            userRepo.setWeatherHeaderFollowsActual(false)
            userRepo.setWeatherTheme(theme)
            _showWeatherSelector.value = false
        }
    }

    fun setCustomBg(base64: String) {
        viewModelScope.launch {
            // A custom background likewise turns following off before it is saved.
            userRepo.setWeatherHeaderFollowsActual(false)
            userRepo.setCustomBg(base64)
            _showWeatherSelector.value = false
        }
    }

    /**
     * JPEG at quality 80; Base64.DEFAULT output contains line breaks.
     */
    fun bitmapToBase64(bitmap: Bitmap): String {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
    }

    fun updateProfileNickname(name: String) {
        viewModelScope.launch { updateProfileNicknameCoroutine(name) }
    }

    fun updateProfileAvatarEmoji(emoji: String) {
        viewModelScope.launch { userRepo.updateAvatarEmoji(emoji) }
    }

    fun clearProfileAvatar() {
        viewModelScope.launch { userRepo.clearAvatar() }
    }

    /**
     * 缩放到最长边 512px 后编码保存为头像。
     */
    fun updateProfileAvatarFromBitmap(source: Bitmap) {
        // Scaling and encoding run on the Default dispatcher; the save switches back to Main.
        viewModelScope.launch(Dispatchers.Default) {
            val max = 512
            val scaled = scaleBitmapMaxSide(source, max)
            val b64 = bitmapToBase64(scaled)
            // Only a scaled copy is recycled; the caller's bitmap is never recycled here.
            if (scaled !== source) scaled.recycle()
            withContext(Dispatchers.Main) {
                updateProfileAvatarBase64Coroutine(b64)
            }
        }
    }

    /**
     * Bitmaps already within maxSide on both sides are returned as they are, not copied.
     */
    private fun scaleBitmapMaxSide(src: Bitmap, maxSide: Int): Bitmap {
        val w = src.width
        val h = src.height
        if (w <= maxSide && h <= maxSide) return src
        // Example: 2048 by 1024 gives scale 0.25 and 512 by 256; 4000 by 3 gives 512 by a rounded
        // 0.384, which is 0 and is raised to 1.
        val scale = maxSide.toFloat() / maxOf(w, h)
        val nw = maxOf(1, (w * scale).roundToInt())
        val nh = maxOf(1, (h * scale).roundToInt())
        return Bitmap.createScaledBitmap(src, nw, nh, true)
    }

    // === Checkin Actions ===
    fun selectBristolType(type: Int) {
        _selectedBristolType.value = type
    }

    fun setNote(note: String) {
        _checkinNote.value = note
    }

    fun toggleTimer() {
        // The store changes first; then the flows are re-read and the tick loop follows the new
        // running state.
        CheckinTimerController.toggleInApp(getApplication())
        syncViewModelFromStore()
        if (_isTimerRunning.value) {
            startCheckinTimerTicksIfRunning()
        } else {
            stopCheckinTimerTicks()
        }
    }

    fun resetTimer() {
        // Ticks stop before the reset so the loop cannot resync in the middle of it.
        stopCheckinTimerTicks()
        CheckinTimerController.resetCompletely(getApplication())
        syncViewModelFromStore()
    }

    /**
     * 放弃当前草稿：重置计时、删除暂存照片、清空备注与 Bristol 选择、来源复位为手动。
     */
    fun discardCheckinSession() {
        // The reset runs first so the timer is stopped before the draft fields are cleared.
        resetTimer()
        clearPendingCheckinPhoto()
        _checkinNote.value = ""
        _selectedBristolType.value = 4
        _pendingCheckinSource.value = CheckinSource.MANUAL
    }

    /** 设定停止状态下的时长（秒），限制在 0 到上限之间 */
    fun setDurationSeconds(totalSeconds: Int) {
        stopCheckinTimerTicks()
        // Clamped to 0..7200: 9000 becomes 7200 and -5 becomes 0.
        CheckinTimerController.setStoppedDuration(
            getApplication(),
            totalSeconds.coerceIn(0, MAX_CHECKIN_DURATION_SECONDS)
        )
        syncViewModelFromStore()
    }

    override fun onCleared() {
        // Unhooks the notification callback so it no longer reaches this cleared ViewModel.
        PoopTimerActionBridge.toggleTimerFromNotification = null
        super.onCleared()
    }

    fun completeCheckin() {
        viewModelScope.launch {
            // Stops the session overlay before saving.
            PoopSessionOverlayController.stop(getApplication<Application>())

            checkinRepo.ensureMigrated()

            val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
            // The path is captured and cleared before the insert, so a clear or replace during the
            // save cannot delete the file being moved.
            val pendingPhotoSnapshot = _pendingCheckinPhotoAbsolutePath.value
            _pendingCheckinPhotoAbsolutePath.value = null

            // Date is ISO text and time is HH:mm; photoPath stays null at insert, and the staged
            // photo is then moved using the new row id.
            val record = CheckinRecord(
                date = today,
                time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")),
                bristolType = _selectedBristolType.value,
                duration = _duration.value,
                note = _checkinNote.value.ifEmpty { null },
                aiAnalysis = healthTipForBristolType(_selectedBristolType.value),
                photoPath = null,
                source = _pendingCheckinSource.value.name
            )

            val newId = checkinRepo.insertCheckin(record)
            pendingPhotoSnapshot?.let { path ->
                withContext(Dispatchers.IO) {
                    moveCheckinPhoto(path, newId)
                }
            }
            _pendingCheckinSource.value = CheckinSource.MANUAL
            // Aggregates are recomputed before the profile is read, so the streak includes this
            // check-in.
            checkinRepo.computeAndPersistAggregates(userRepo)

            val updatedProfile = userRepo.userProfile.first()
            val streak = updatedProfile.currentStreak

            // Points
            var points = 10 + if (_selectedBristolType.value == 4) 2 else 0
            // Points are 10 base, plus 2 for type 4, plus 2 for a health tip, which
            // healthTipForBristolType always supplies; type 4 with streak 14 gives 10 + 2 + 2 + 20
            // = 34.
            if (record.aiAnalysis != null) points += 2
            // Multiples of 30 are checked first, so 210 earns 100 and not also 20; a streak of 0
            // earns no bonus.
            if (streak > 0) {
                if (streak % 30 == 0) points += 100
                else if (streak % 7 == 0) points += 20
            }
            userRepo.addPoints(points)

            // The dialog values are set before its flag, so it opens with this save's numbers.
            _streakAfterCheckin.value = streak
            _earnedPoints.value = points
            _showCheckinSuccess.value = true

            // Reset
            resetTimer()
            // The timer was reset just above; the photo and source were cleared earlier in this
            // coroutine.
            _checkinNote.value = ""
            _selectedBristolType.value = 4
        }
    }

    fun hideCheckinSuccess() {
        _showCheckinSuccess.value = false
    }

    /**
     * Types 1 and 2 share one tip and 6 and 7 another; anything outside 1..7 gets the default,
     * each resolved in the current app language.
     */
    private fun healthTipForBristolType(type: Int): String = when (type) {
        4 -> appLocalizedResources().getString(R.string.ai_analysis_4)
        3 -> appLocalizedResources().getString(R.string.ai_analysis_3)
        5 -> appLocalizedResources().getString(R.string.ai_analysis_5)
        6, 7 -> appLocalizedResources().getString(R.string.ai_analysis_soft)
        1, 2 -> appLocalizedResources().getString(R.string.ai_analysis_hard)
        else -> appLocalizedResources().getString(R.string.ai_analysis_default)
    }

    /**
     * Resources in the language the app has chosen, used for every text built here.
     */
    private fun appLocalizedResources(): Resources =
        getApplication<Application>().withAppLocaleResources().resources

    // === NFC Tag Actions ===
    fun addNfcTag(
        tagId: String,
        name: String,
        quickAction: NfcTagQuickAction = NfcTagQuickAction.START_POOP_SESSION,
        endSessionBristolType: Int? = null
    ) {
        // insertNfcTag trims the id and name and keeps the Bristol type only for END_POOP_CHECKIN.
        viewModelScope.launch { insertNfcTag(endSessionBristolType, tagId, name, quickAction) }
    }

    /**
     * The Bristol type is kept only for END_POOP_CHECKIN and only in 1..7, otherwise saved as
     * null, which matches what onNfcTagDetected accepts.
     */
    fun updateNfcTag(tag: NfcTag) {
        viewModelScope.launch {
            val endBristol =
                if (tag.quickAction == NfcTagQuickAction.END_POOP_CHECKIN) {
                    tag.endSessionBristolType?.takeIf { it in 1..7 }
                } else {
                    null
                }
            nfcRepo.updateNfcTag(tag.copy(endSessionBristolType = endBristol))
        }
    }

    fun deleteNfcTag(id: Long) {
        viewModelScope.launch { nfcRepo.deleteNfcTag(id) }
    }

    /**
     * Trims before the lookup, as onNfcTagDetected trims scanned ids.
     */
    suspend fun nfcHardwareIdExists(tagId: String): Boolean = nfcRepo.hasTagId(tagId.trim())

    // === Reminders ===
    fun updateReminderSettings(settings: ReminderSettings) {
        viewModelScope.launch {
            // Saves first, then reschedules with the same settings object.
            userRepo.updateReminderSettings(settings)
            ReminderScheduler.applySettings(getApplication(), settings)
        }
    }

    /** 读取最新提醒设置并重新安排闹钟。 */
    suspend fun refreshReminderAlarmsSync() {
        // Suspends until the stored settings are read; refreshReminderAlarms runs this in
        // viewModelScope.
        val settings = userRepo.reminderSettings.first()
        ReminderScheduler.applySettings(getApplication(), settings)
    }

    fun refreshReminderAlarms() {
        viewModelScope.launch { refreshReminderAlarmsSync() }
    }

    // === Preferences ===
    suspend fun setAppLanguage(tag: String) {
        userRepo.setAppLanguage(tag)
    }

    /**
     * Runs on IO; any exception from the repository propagates to the caller.
     */
    suspend fun exportBackupJson(): String =
        withContext(Dispatchers.IO) { backupRepo.exportToJsonString() }

    suspend fun restoreBackupJson(json: String): Unit =
        withContext(Dispatchers.IO) { backupRepo.restoreFromJsonString(json) }
}
