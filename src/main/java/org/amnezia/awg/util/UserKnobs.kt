/*
 * Reads and writes the app's settings in the Preferences DataStore from Application. Each flow
 * maps every stored snapshot to one value with a default, so a missing key reads as false, an
 * empty set or null. Each setter is a suspending edit of a single key.
 */
package org.amnezia.awg.util

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.amnezia.awg.Application

/** The app's stored settings. */
object UserKnobs {
    private val GLOBAL_APPLICATIONS_ARE_EXCLUDED = booleanPreferencesKey("global_applications_are_excluded")
    private val GLOBAL_INCLUDED_APPLICATIONS = stringSetPreferencesKey("global_included_applications")
    private val GLOBAL_EXCLUDED_APPLICATIONS = stringSetPreferencesKey("global_excluded_applications")
    private val LAST_WARP_GENERATION_TIME = longPreferencesKey("last_warp_generation_time")

    /**
     * Each tunnel gets its own key from the given string: alpha yields
     * tunnel_session_start_time_alpha.
     */
    private fun tunnelSessionStartTime(key: String) = longPreferencesKey("tunnel_session_start_time_$key")

    /**
     * The store is looked up on each access, so the flows are built on whatever store Application
     * returns at that time.
     */
    private val data
        get() = Application.getPreferencesDataStore().data

    val globalApplicationsAreExcluded: Flow<Boolean>
        get() = data.map { it[GLOBAL_APPLICATIONS_ARE_EXCLUDED] ?: false }

    val globalIncludedApplications: Flow<Set<String>>
        get() = data.map { it[GLOBAL_INCLUDED_APPLICATIONS] ?: emptySet() }

    val globalExcludedApplications: Flow<Set<String>>
        get() = data.map { it[GLOBAL_EXCLUDED_APPLICATIONS] ?: emptySet() }

    suspend fun setGlobalApplicationsAreExcluded(excluded: Boolean) {
        Application.getPreferencesDataStore().edit { it[GLOBAL_APPLICATIONS_ARE_EXCLUDED] = excluded }
    }

    suspend fun setGlobalIncludedApplications(applications: Set<String>) {
        Application.getPreferencesDataStore().edit { it[GLOBAL_INCLUDED_APPLICATIONS] = applications }
    }

    suspend fun setGlobalExcludedApplications(applications: Set<String>) {
        Application.getPreferencesDataStore().edit { it[GLOBAL_EXCLUDED_APPLICATIONS] = applications }
    }

    /**
     * Emits null while no time is stored for that key, including after
     * clearTunnelSessionStartTime.
     */
    fun getTunnelSessionStartTime(key: String): Flow<Long?> = data.map { it[tunnelSessionStartTime(key)] }

    suspend fun setTunnelSessionStartTime(key: String, time: Long) {
        Application.getPreferencesDataStore().edit { it[tunnelSessionStartTime(key)] = time }
    }

    /**
     * Removing the key, rather than writing a value, is what makes the flow above emit null again.
     */
    suspend fun clearTunnelSessionStartTime(key: String) {
        Application.getPreferencesDataStore().edit { it.remove(tunnelSessionStartTime(key)) }
    }

    suspend fun setLastWarpGenerationTime(time: Long) {
        Application.getPreferencesDataStore().edit { it[LAST_WARP_GENERATION_TIME] = time }
    }
}
