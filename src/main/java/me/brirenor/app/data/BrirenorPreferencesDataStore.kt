/*
 * Exposes one preferences DataStore per process, kept in a fixed file name, as a Context
 * extension.
 */
package me.brirenor.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.brirenorPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(name = "lashisme_prefs")
