/*
 * Shared fixtures for the home tests: a record builder, a second day in the same month, a rule
 * chain that seeds state before launch, and a view-model accessor. The chain order matters.
 * Consent is stored first, then the repository inserts run, and only then does the compose rule
 * start the activity, so the activity reads data that is already stored.
 */
package me.brirenor.app.home

import android.content.Context
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import me.brirenor.app.AppStateRule
import me.brirenor.app.MainActivity
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.repository.CheckinRepository
import me.brirenor.app.viewmodel.MainViewModel
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule

/** A day of this month other than [today] (the 1st, or the 2nd when today is the 1st). */
internal fun otherDayThisMonth(today: LocalDate): LocalDate = today.withDayOfMonth(if (today.dayOfMonth > 1) 1 else 2)

/** A record of [date] at [time]; createdAt is that time in UTC, so the UTC day queries and the calendar's `date` agree. */
internal fun checkin(date: LocalDate, time: String, type: Int, note: String? = null) = CheckinRecord(
    date = date.toString(), time = time, bristolType = type, duration = 125, note = note,
    createdAt = date.atTime(LocalTime.parse(time)).toInstant(ZoneOffset.UTC).toEpochMilli(),
)

/** Privacy consent stored, then [records] inserted, then the activity launched by [compose]. */
internal fun homeRules(compose: TestRule, vararg records: CheckinRecord): RuleChain =
    RuleChain.outerRule(AppStateRule(privacyAccepted = true))
        .around(object : ExternalResource() {
            // runBlocking keeps before() from returning until every insert has finished, so the
            // activity never starts on a partly filled store.
            override fun before() = runBlocking {
                val repo = CheckinRepository(ApplicationProvider.getApplicationContext<Context>())
                records.forEach { repo.insertCheckin(it) }
            }
        })
        .around(compose)

/**
 * Reads the instance held in the activity's ViewModelStore. Every call returns that same instance
 * while the activity lives.
 */
internal val AndroidComposeTestRule<*, MainActivity>.viewModel: MainViewModel
    get() = ViewModelProvider(activity)[MainViewModel::class.java]
