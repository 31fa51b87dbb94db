/*
 * Shows the app's own version as the title and the tunnel backend's name and version as the
 * summary, then checks the latest published release and swaps in an update notice when it is newer
 * than the installed one. The init block drives this: each step writes versionSummary and calls
 * notifyChanged, so the row redraws through getSummary. Tapping the row opens a fixed web page.
 */
package org.amnezia.awg.preference

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.Toast
import androidx.preference.Preference
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.R
import org.amnezia.awg.backend.AwgQuickBackend
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.util.ErrorMessages
import org.amnezia.awg.util.lifecycleScope
import org.json.JSONObject

class VersionPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    Preference(context, attrs) {

    /**
     * Text returned by getSummary; null until the init coroutine sets the first placeholder.
     */
    private var versionSummary: String? = null
    private var latestVersionName: String? = null
    private var downloadUrl: String? = null

    companion object {
        /**
         * Compares dotted numbers part by part, padding the shorter list with zeros: "v1.10"
         * against "1.9.2" parses to [1,10] and [1,9,2] and returns true at 10 > 9, while "1.2"
         * against "1.2.0" ties and returns false. A blank latest is never newer.
         */
        fun isNewerVersionStatic(latest: String?, current: String): Boolean {
            if (latest.isNullOrBlank()) return false
            val latestParts = parse(latest)
            val currentParts = parse(current)
            val max = maxOf(latestParts.size, currentParts.size)
            for (i in 0 until max) {
                val l = latestParts.getOrNull(i) ?: 0
                val c = currentParts.getOrNull(i) ?: 0
                if (l != c) return l > c
            }
            return false
        }

        // Drops everything before the first digit, e.g. "v1.2" -> "1.2"
        private fun clean(s: String): String {
            val trimmed = s.trim()
            val index = trimmed.indexOfFirst { it.isDigit() }
            // With no digit at all nothing is kept, so parse returns an empty list that compares
            // as all zeros.
            return if (index != -1) trimmed.substring(index) else ""
        }

        private fun parse(s: String): List<Int> {
            // Parts that are not whole numbers are dropped, not zeroed: "1.2-beta" yields [1],
            // because "2-beta" fails toIntOrNull.
            return clean(s).split(".").mapNotNull { it.toIntOrNull() }
        }

        /**
         * Any other backend type gets no display name.
         */
        private fun getBackendPrettyName(context: Context, backend: Backend): String = when (backend) {
            is GoBackend -> context.getString(R.string.type_name_go_userspace)
            is AwgQuickBackend -> context.getString(R.string.type_name_kernel_module)
            else -> ""
        }
    }

    init {
        lifecycleScope.launch {
            val backend = Application.getBackend()
            
            // Placeholder shown while the backend is queried.
            versionSummary = context.getString(
                R.string.version_summary_checking,
                getBackendPrettyName(context, backend).lowercase()
            )
            notifyChanged()

            versionSummary = try {
                val name = getBackendPrettyName(context, backend)
                // Reading the version can block, so it runs on the IO dispatcher; any throwable
                // from it gives the unknown-version summary.
                val version = withContext(Dispatchers.IO) { backend.version }
                context.getString(R.string.version_summary, name, version)
            } catch (e: Throwable) {
                context.getString(
                    R.string.version_summary_unknown,
                    getBackendPrettyName(context, backend).lowercase()
                )
            }
            // The release check runs in its own coroutine, so the next notifyChanged shows the
            // backend version first and the check may overwrite it later.
            checkForUpdates()
            notifyChanged()
        }
    }

    /**
     * Reads versionName from the package manager on every call.
     */
    override fun getTitle(): String {
        return context.getString(R.string.version_title, context.packageManager.getPackageInfo(context.packageName, 0).versionName)
    }

    override fun getSummary(): String? {
        return versionSummary
    }

    override fun onClick() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://bypass-app.example/"))
        try {
            context.startActivity(intent)
        } catch (e: Throwable) {
            Toast.makeText(context, ErrorMessages.get(e), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Fetches the latest release JSON with 5-second connect and read timeouts. A missing tag_name
     * gives a blank string, which isNewerVersionStatic treats as not newer. Any failure leaves the
     * summary unchanged.
     */
    private fun checkForUpdates() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val conn = URL("https://api.github.com/repos/example-user/example-app/releases/latest").openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.setRequestProperty("Accept", "application/vnd.github+json")
                conn.setRequestProperty("User-Agent", "UpdateCheck-Android")
                
                try {
                    conn.inputStream.use { input ->
                        val jsonStr = input.readBytes().toString(StandardCharsets.UTF_8)
                        val json = JSONObject(jsonStr)
                        latestVersionName = json.optString("tag_name")
                        downloadUrl = json.optString("html_url")
                    }
                } finally {
                    conn.disconnect()
                }

                // Only a strictly newer tag replaces the backend summary; an equal or older one
                // keeps it.
                if (latestVersionName != null && isNewerVersion(latestVersionName!!, context.packageManager.getPackageInfo(context.packageName, 0).versionName)) {
                    versionSummary = context.getString(R.string.update_available_summary, latestVersionName)
                }
            } catch (e: Throwable) {
            }

            // The redraw runs in a new coroutine on lifecycleScope's own context rather than
            // Dispatchers.IO, whether or not the check succeeded.
            lifecycleScope.launch {
                notifyChanged()
            }
        }
    }
    
    private fun isNewerVersion(latest: String, current: String): Boolean {
        return isNewerVersionStatic(latest, current)
    }
}
