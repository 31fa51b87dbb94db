/*
 * Downloads an APK from the URL in the launching intent through the system DownloadManager, shows
 * its progress, and passes it to the package installer only when its signers match the running
 * app's. onCreate clears old .apk files and checks the extras. startDownload then enqueues the
 * request and starts a coroutine that polls the download row on the IO dispatcher and posts UI
 * changes to the main thread. On success, isSignedLikeInstalledApp decides whether installApk
 * runs. When install permission is missing, the URI waits in pendingInstallUri until
 * onActivityResult retries, and onDestroy cancels the polling job.
 */
package org.amnezia.awg.activity

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.amnezia.awg.R

class UpdateDownloadActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_VERSION = "version"
        /**
         * The update notification is cancelled by this id when the screen opens, so it has to
         * match the id used when that notification was posted.
         */
        const val UPDATE_NOTIFICATION_ID = 1337
    }

    /**
     * onActivityResult uses this request code to recognise the return from the unknown-sources
     * settings screen.
     */
    private val REQ_UNKNOWN_APP = 9001
    /**
     * Stays -1 until enqueue succeeds; the polling query filters on this id.
     */
    private var downloadId: Long = -1L
    /**
     * Set only while the app waits for install permission, and cleared in onActivityResult before
     * it is used.
     */
    private var pendingInstallUri: Uri? = null
    /**
     * Kept so that onDestroy can stop the polling loop.
     */
    private var progressJob: Job? = null
    
    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_download)

        progressIndicator = findViewById(R.id.update_progress)
        statusText = findViewById(R.id.update_status)

        NotificationManagerCompat.from(this).cancel(UPDATE_NOTIFICATION_ID)

        // Removes APKs left by earlier runs from the app-specific downloads folder. A null
        // directory skips this step, and failed deletes are ignored.
        val dl = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        dl?.listFiles()?.forEach { f ->
            if (f.name.endsWith(".apk", ignoreCase = true)) {
                runCatching { f.delete() }
            }
        }

        val url = intent.getStringExtra(EXTRA_URL)
        val version = intent.getStringExtra(EXTRA_VERSION)
        // Both extras are needed, because the URL is fetched and the version names both the file
        // and the download title.
        if (url.isNullOrBlank() || version.isNullOrBlank()) {
            finish()
            return
        }
        
        startDownload(url, version)
    }

    private fun startDownload(url: String, version: String) {
        val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Every "v" is stripped from the version, so "v1.2.0" gives STR_BYPASS_1.2.0.apk, and the
        // success branch rebuilds the path from this same name.
        val fileName = "STR_BYPASS_${version.replace("v", "")}.apk"
        
        val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(getString(R.string.check_update_downloading, version))
                .setDescription(getString(R.string.app_name))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
        // If setting the destination or enqueueing throws, the error is shown and the screen
        // closes before any polling starts.
        try {
            // Makes sure the app-specific downloads directory exists
            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
            downloadId = dm.enqueue(request)
        } catch (t: Throwable) {
            Toast.makeText(this, "Download error: ${t.message}", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Each launch(Dispatchers.Main) inside this loop is a child of progressJob, so cancelling
        // the job also drops UI updates and finish calls that have not run yet.
        progressJob = lifecycleScope.launch(Dispatchers.IO) {
            val query = DownloadManager.Query().setFilterById(downloadId)
            
            while (isActive) {
                val cursor = dm.query(query)
                if (cursor != null && cursor.moveToFirst()) {
                    val statusCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                    val status = cursor.getInt(statusCol)
                    
                    val totalCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                    val soFarCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                    val total = cursor.getLong(totalCol)
                    val soFar = cursor.getLong(soFarCol)
                    
                    launch(Dispatchers.Main) {
                        if (total > 0) {
                            // Bytes are multiplied by 100 before dividing, in Long, so the percent
                            // keeps its precision. For example, 3,000,000 of 12,000,000 bytes
                            // gives 25.
                            val progress = ((soFar * 100) / total).toInt()
                            progressIndicator.isIndeterminate = false
                            progressIndicator.progress = progress
                            statusText.text = getString(R.string.update_progress_format, progress)
                        } else {
                            progressIndicator.isIndeterminate = true
                            statusText.text = getString(R.string.check_update_downloading_no_progress)
                        }
                    }

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        cursor.close()
                        val fd = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
                        // An exception during the signer check counts as a mismatch. A mismatched
                        // file is deleted, and the user sees the same "Download failed" as a
                        // network failure.
                        val sameSigner = runCatching { isSignedLikeInstalledApp(fd) }.getOrDefault(false)
                        if (!sameSigner) runCatching { fd.delete() }
                        launch(Dispatchers.Main) {
                            if (!sameSigner) {
                                Toast.makeText(this@UpdateDownloadActivity, "Download failed", Toast.LENGTH_LONG).show()
                                finish()
                                return@launch
                            }
                            // getUriForFile throws unless a FileProvider with this package-based
                            // authority is configured to cover the downloads folder.
                            val uri = FileProvider.getUriForFile(
                                this@UpdateDownloadActivity,
                                "${packageName}.provider",
                                fd
                            )
                            installApk(uri)
                        }
                        break
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        cursor.close()
                        launch(Dispatchers.Main) {
                            Toast.makeText(this@UpdateDownloadActivity, "Download failed", Toast.LENGTH_LONG).show()
                            finish()
                        }
                        break
                    }
                } else {
                    // The row is gone when the download was cancelled or removed: the screen closes.
                    cursor?.close()
                    launch(Dispatchers.Main) { finish() }
                    break
                }
                // This closes the cursor for pending, running and paused states.
                cursor?.close()
                // Polling repeats every 500 ms until success, failure, removal or cancellation.
                delay(500)
            }
        }
    }

    /**
     * A null URI closes the screen. With install permission, the installer intent is tried first,
     * then ACTION_VIEW. Without permission, the URI is stored and the per-app unknown-sources
     * settings screen opens.
     */
    fun installApk(uri: Uri?) {
        val u = uri ?: run { finish(); return }
        if (packageManager.canRequestPackageInstalls()) {
            // The MIME type comes from the provider, falling back to the APK type when the
            // provider returns null.
            val type = contentResolver.getType(u) ?: "application/vnd.android.package-archive"
            val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                putExtra(Intent.EXTRA_RETURN_RESULT, false)
                // NEW_TASK lets the installer outlive this activity, which finishes right after,
                // and the read grant lets the installer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                setDataAndType(u, type)
            }
            try {
                startActivity(intent)
            } catch (t: Throwable) {
                try {
                    val fallback = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(u, type)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivity(fallback)
                } catch (t2: Throwable) {
                    Toast.makeText(this, "Installer launch failed: ${t2.message}", Toast.LENGTH_LONG).show()
                }
            }
            // Runs whether or not an installer started, so the screen always closes on this
            // branch.
            finish()
        } else {
            pendingInstallUri = u
            val allow = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
            startActivityForResult(allow, REQ_UNKNOWN_APP)
        }
    }

    /**
     * On P and later both flags are requested, so signingInfo is filled and the legacy signatures
     * stay available as a fallback. The result is false for an unparseable archive, a different
     * package name, or missing or empty signer lists.
     */
    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalledApp(apk: File): Boolean {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
        else PackageManager.GET_SIGNATURES
        val archive = packageManager.getPackageArchiveInfo(apk.absolutePath, flags) ?: return false
        if (archive.packageName != packageName) return false
        val installed = packageManager.getPackageInfo(packageName, flags)
        val archiveSigners: Array<Signature> =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.signingInfo?.apkContentsSigners else null)
                ?: archive.signatures ?: return false
        val installedSigners: Array<Signature> =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) installed.signingInfo?.apkContentsSigners else null)
                ?: installed.signatures ?: return false
        if (archiveSigners.isEmpty() || installedSigners.isEmpty()) return false
        // Set equality ignores order and duplicates. For example, archive signers [A, B] match
        // installed [B, A], but [A] does not match [A, B].
        return archiveSigners.toSet() == installedSigners.toSet()
    }

    override fun onDestroy() {
        // Cancelling before super stops the loop and its queued main-thread children from touching
        // views or calling finish after destruction.
        progressJob?.cancel()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not trusted, and permission is checked again instead. If it is
        // granted, installApk runs and closes the screen. If it is denied, a message appears and
        // the screen stays open.
        if (requestCode == REQ_UNKNOWN_APP) {
            val pending = pendingInstallUri
            pendingInstallUri = null
            if (pending != null && packageManager.canRequestPackageInstalls()) installApk(pending)
            else {
                Toast.makeText(this, R.string.install_permission_denied, Toast.LENGTH_LONG).show()
            }
        }
    }
}
