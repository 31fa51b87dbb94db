/*
 * Checks the GitHub releases API in the background for a newer release and, if it has an APK
 * asset, posts a notification offering the update. schedule fetches the latest release, skips it
 * if it is not newer than the installed version or was ignored, then passes the tag and APK link
 * to showNotification. The notification's actions lead to UpdateDownloadActivity or
 * UpdateActionReceiver. downloadApk and installApk queue the APK with DownloadManager and open the
 * installer when it finishes. The "updates" preferences hold the ignored version and the download
 * id.
 */
package org.amnezia.awg.util

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.net.URL
import org.amnezia.awg.R
import org.amnezia.awg.activity.UpdateDownloadActivity
import org.amnezia.awg.preference.VersionPreference
import org.json.JSONObject

object UpdateChecker {
    private const val PREFS_UPDATES = "updates"
    private const val KEY_IGNORED_VERSION = "ignored_version"
    private const val DOWNLOAD_PREF = "update_download_id"
    private const val CHANNEL_ID = "updates"
    const val NOTIFICATION_ID = 1337

    fun schedule(context: Context) {
        // Runs on a new IO scope so the network call stays off the caller's thread. Any exception,
        // from the network, JSON parsing or the package lookup, ends the check silently with no
        // notification.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val conn = URL("https://api.github.com/repos/example-owner/example-repo/releases/latest").openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.setRequestProperty("Accept", "application/vnd.github+json")
                conn.setRequestProperty("User-Agent", "STR-BYPASS-Android")
                // Disconnects in finally, so the connection is released even when reading throws.
                // An HTTP error status makes inputStream throw, which also ends the check.
                val body = try { conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) } } finally { conn.disconnect() }
                val json = JSONObject(body)
                val latest = json.optString("tag_name")
                // Compared against the installed version
                if (!VersionPreference.isNewerVersionStatic(latest, context.packageManager.getPackageInfo(context.packageName, 0).versionName)) return@launch
                val prefs = context.getSharedPreferences(PREFS_UPDATES, Context.MODE_PRIVATE)
                // Only an exact match with the stored tag suppresses the notice, so any different
                // tag notifies again.
                if (prefs.getString(KEY_IGNORED_VERSION, null) == latest) return@launch
                val assets = json.optJSONArray("assets") ?: return@launch
                var apkUrl: String? = null
                for (i in 0 until assets.length()) {
                    val o = assets.getJSONObject(i)
                    val name = o.optString("name")
                    // Takes the first asset whose name ends in ".apk", ignoring case. Later APK
                    // assets are not considered.
                    if (name.endsWith(".apk", true)) { apkUrl = o.optString("browser_download_url"); break }
                }
                if (apkUrl == null) return@launch
                showNotification(context, latest, apkUrl)
            } catch (_: Throwable) {
            }
        }
    }

    private fun downloadApk(context: Context, version: String, url: String) {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Every "v" is removed from the version, so "v1.2.3" gives "STR_BYPASS_1.2.3.apk".
        val fileName = "STR_BYPASS_${version.replace("v", "")}.apk"
        val req = DownloadManager.Request(Uri.parse(url))
            .setTitle(context.getString(R.string.check_update_downloading, version))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        val id = dm.enqueue(req)
        val prefs = context.getSharedPreferences(PREFS_UPDATES, Context.MODE_PRIVATE)
        prefs.edit().putLong(DOWNLOAD_PREF, id).apply()
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                val d = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                // The completion broadcast fires for every DownloadManager download. A different
                // id, a missing extra (giving -1) or a null intent is therefore ignored.
                if (d != id) return
                // Unregistering first means this receiver acts on its download only once.
                context.unregisterReceiver(this)
                installApk(context, dm.getUriForDownloadedFile(id))
            }
        }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    /**
     * Opens the system installer on the downloaded file. NEW_TASK is required because the context
     * may not be an activity. The read grant lets the installer open the content URI.
     */
    private fun installApk(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
        Toast.makeText(context, context.getString(R.string.update_downloaded), Toast.LENGTH_LONG).show()
    }

    private fun showNotification(context: Context, version: String, url: String) {
        createChannelIfNeeded(context)
        val intent = Intent(context, UpdateDownloadActivity::class.java).apply {
            putExtra(UpdateDownloadActivity.EXTRA_URL, url)
            putExtra(UpdateDownloadActivity.EXTRA_VERSION, version)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, so a repeat check
        // carries the newest URL and version. FLAG_IMMUTABLE is added from Android 12, where a
        // mutability flag is required.
        val pi = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        )
        val iLater = Intent(context, UpdateActionReceiver::class.java).apply {
            action = UpdateActionReceiver.ACTION_LATER
            putExtra(UpdateActionReceiver.EXTRA_VERSION, version)
        }
        val piLater = PendingIntent.getBroadcast(
            context, 1, iLater, PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        )
        // Tapping the body and tapping "update now" fire the same intent. Because NOTIFICATION_ID
        // is fixed, a later notice replaces an earlier one.
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.update_available_title))
            .setContentText(context.getString(R.string.update_available_description, version))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .addAction(0, context.getString(R.string.update_now), pi)
            .addAction(0, context.getString(R.string.update_later), piLater)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notif)
    }

    private fun createChannelIfNeeded(context: Context) {
        // Channels exist only from Android 8. Creating a channel that already exists adds no
        // duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL_ID, context.getString(R.string.update_available_title), NotificationManager.IMPORTANCE_HIGH)
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(ch)
        }
    }
}
