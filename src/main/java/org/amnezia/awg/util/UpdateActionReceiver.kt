/*
 * Handles an update-notification action by recording the version carried in the intent as ignored
 * in the private "updates" preferences and dismissing the update notification.
 */
package org.amnezia.awg.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

class UpdateActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without a version extra nothing is stored and the notification stays shown.
        val version = intent.getStringExtra(EXTRA_VERSION) ?: return
        // apply writes asynchronously, and each later write replaces the single stored ignored
        // version.
        context.getSharedPreferences(PREFS_UPDATES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_IGNORED_VERSION, version)
            .apply()
        NotificationManagerCompat.from(context).cancel(UpdateChecker.NOTIFICATION_ID)
    }

    companion object {
        const val ACTION_LATER = "org.amnezia.awg.ACTION_UPDATE_LATER"
        const val EXTRA_VERSION = "version"
        const val PREFS_UPDATES = "updates"
        const val KEY_IGNORED_VERSION = "ignored_version"
    }
}
