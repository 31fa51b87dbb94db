/*
 * Checks the GitHub releases endpoint for the latest release when the preference is tapped, and
 * offers to download it. onClick fetches and parses the JSON on the IO dispatcher, picks the first
 * asset whose name ends in .apk, and passes the release tag and installed version name to
 * VersionPreference.isNewerVersionStatic. The outcome is reported from a second coroutine:
 * promptDownload shows a confirmation dialog, or goes straight to startDownloadActivity when no
 * live Activity is at hand, and that method hands the URL and tag to UpdateDownloadActivity.
 */
package org.amnezia.awg.preference

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.widget.Toast
import androidx.preference.Preference
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.activity.UpdateDownloadActivity
import org.amnezia.awg.util.lifecycleScope
import org.json.JSONObject

internal class CheckUpdatePreference(
    context: Context,
    attrs: AttributeSet?
) : Preference(context, attrs) {

    override fun getTitle(): CharSequence = context.getString(R.string.check_update_title)

    override fun onClick() {
        // Any exception from the network read, JSON parsing or the package lookup reaches
        // onFailure and shows the error toast; code inside the nested launches runs outside this
        // runCatching.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                val connection = (URL("https://api.github.com/repos/example-owner/example-app/releases/latest").openConnection() as HttpURLConnection).apply {
                    // Both timeouts are in milliseconds, so connecting and each read give up after
                    // 5 seconds.
                    connectTimeout = 5000
                    readTimeout = 5000
                    setRequestProperty("Accept", "application/vnd.github+json")
                    setRequestProperty("User-Agent", "ExampleApp-Android")
                }

                val json = try {
                    connection.inputStream.use { input ->
                        input.readBytes().toString(Charsets.UTF_8)
                    }
                } finally {
                    // Runs in finally, so the connection is released whether reading succeeds or
                    // throws, after use has closed the stream.
                    connection.disconnect()
                }

                val root = JSONObject(json)
                // optString and optJSONArray don't throw on missing keys; a missing assets array
                // simply leaves apkUrl null.
                val latestTag = root.optString("tag_name")
                var apkUrl: String? = null
                val assets = root.optJSONArray("assets")
                if (assets != null) {
                    for (i in 0 until assets.length()) {
                        val asset = assets.getJSONObject(i)
                        val name = asset.optString("name")
                        // Only the first match counts and case is ignored: for assets named
                        // app.zip, app-release.APK and other.apk, the URL of app-release.APK is
                        // taken.
                        if (name.endsWith(".apk", ignoreCase = true)) {
                            apkUrl = asset.optString("browser_download_url")
                            break
                        }
                    }
                }
                // The fetched tag is compared against the installed version.
                val newVersionAvailable = VersionPreference.isNewerVersionStatic(
                    latestTag,
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName
                )

                lifecycleScope.launch {
                    // Both conditions must hold, so a newer tag without an .apk asset still shows
                    // the up-to-date toast.
                    if (newVersionAvailable && apkUrl != null) {
                        promptDownload(latestTag, apkUrl)
                    } else {
                        Toast.makeText(
                            context,
                            R.string.check_update_latest,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }.onFailure {
                lifecycleScope.launch {
                    Toast.makeText(
                        context,
                        context.getString(R.string.check_update_error),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun promptDownload(tag: String?, url: String) {
        val activity = context as? Activity
        // With no Activity, or one that is finishing, no dialog is shown and the download starts
        // without asking.
        if (activity == null || activity.isFinishing) {
            startDownloadActivity(tag ?: "", url)
            return
        }

        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.update_available_title)
            .setMessage(context.getString(R.string.update_available_description, tag))
            .setPositiveButton(R.string.update_now) { _, _ ->
                startDownloadActivity(tag ?: "", url)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun startDownloadActivity(tag: String, url: String) {
        val intent = Intent(context, UpdateDownloadActivity::class.java).apply {
            putExtra(UpdateDownloadActivity.EXTRA_URL, url)
            putExtra(UpdateDownloadActivity.EXTRA_VERSION, tag)
            // The flag is needed because context may not be an Activity, as in the fallback path
            // of promptDownload.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
