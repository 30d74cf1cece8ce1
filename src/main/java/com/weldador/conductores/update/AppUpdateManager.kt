/*
 * Decides at startup whether a newer build should be offered and, if so, runs the whole in-app
 * update: version lookup, dialog, install-permission grant, resumable APK download, hash check,
 * and handing the file to the Android installer. checkAndContinue is the entry point; it fetches
 * version info off the main thread and then either calls onContinue at once or shows the dialog.
 * The dialog's buttons lead through requestPermissionOrDownload, an optional permission-polling
 * loop and startDownloadAndInstall. The download runs on Dispatchers.IO in downloadApk, which
 * retries downloadOrResumeOnce and keeps a .part file in the cache so a later attempt can resume
 * with an HTTP Range request. isDownloading, permissionWatcherActive and updateDialog are shared
 * by the dialog callbacks, the polling Runnable and the coroutine, and all of them touch these
 * fields on the main thread.
 */
package com.weldador.conductores.update

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson
import com.weldador.conductores.R
import com.weldador.conductores.model.AppSessionStore
import com.weldador.conductores.model.AppVersionResponse
import com.weldador.conductores.model.PortalApiClient
import com.weldador.conductores.model.ServerAddress

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * Owns one update flow per activity; the dialog, the polling Handler and the coroutines are tied
 * to the activity passed in, and most steps first check whether that activity is finishing or
 * destroyed.
 */
class AppUpdateManager(
    private val activity: AppCompatActivity,
    private val sessionStore: AppSessionStore
) {
    private val gson = Gson()

    // Evita que el usuario inicie dos descargas simultáneas.
    private var isDownloading = false
    /**
     * True while the one-second polling loop in watchInstallPermission is scheduled, so repeated
     * taps on the permission button do not stack extra loops.
     */
    private var permissionWatcherActive = false

    /**
     * The dialog currently shown, kept so that a second showUpdateDialog call can dismiss it and
     * so the permission poller can stop once it is no longer showing.
     */
    private var updateDialog: AlertDialog? = null

    /**
     * Used for both the public version lookup and the APK download. A callTimeout of 0 means
     * OkHttp puts no limit on the whole call, so a large download is bounded only by the 120 s
     * per-read timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .protocols(listOf(Protocol.HTTP_1_1))
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Calls onContinue directly when there is no usable update info or the offered versionCode is
     * not newer; otherwise it leaves the decision to the dialog. Because lifecycleScope runs on
     * the main thread, onContinue and the dialog both run there.
     */
    fun checkAndContinue(onContinue: () -> Unit) {
        activity.lifecycleScope.launch {
            val update = withContext(Dispatchers.IO) {
                fetchUpdateOrNull()
            }

            if (update == null) {
                onContinue()
                return@launch
            }

            // 27: versionCode instalado.
            if (update.versionCode <= 27) {
                onContinue()
                return@launch
            }

            // From here onContinue is called only by the dialog's "later" button or its cancel
            // listener. For a mandatory update neither is reachable, so nothing in this class
            // calls onContinue.
            showUpdateDialog(update, onContinue)
        }
    }

    /**
     * Runs on the IO dispatcher and blocks. Any exception, non-2xx status, blank body, ok=false or
     * blank apkUrl produces null, and the caller treats null as "no update".
     */
    private fun fetchUpdateOrNull(): AppVersionInfo? {
        // Con sesión válida se consulta primero la ruta protegida.
        if (sessionStore.hasValidSessionToday()) {
            try {
                val json = PortalApiClient(sessionStore).get("appconductor/version")
                val wrapped = gson.fromJson(json, AppVersionResponse::class.java)
                val version = wrapped?.version
                // The protected answer is used only when the wrapper reports ok and carries a
                // non-blank apkUrl; any other result falls through to the public route below
                // rather than returning null.
                if (wrapped != null && wrapped.ok && version != null && version.apkUrl.isNotBlank()) {
                    return AppVersionInfo(
                        ok = version.ok,
                        versionCode = version.versionCode,
                        versionName = version.versionName,
                        obligatoria = version.obligatoria,
                        mensaje = version.mensaje,
                        cambios = version.cambios,
                        apkUrl = version.apkUrl,
                        sha256 = version.sha256,
                        apkSizeBytes = version.apkSizeBytes
                    )
                }
            } catch (_: Throwable) {
                // Si la ruta protegida falla, se intenta la ruta pública.
            }
        }

        // Ruta pública de respaldo.
        try {
            // The millisecond timestamp gives each request a distinct URL
            // (…version.json?t=<millis>), so no intermediate cache can serve an older version
            // file.
            val cacheBust = "${ServerAddress.resolve(VERSION_JSON_URL)}?t=${System.currentTimeMillis()}"
            val request = Request.Builder()
                .url(cacheBust)
                .get()
                .addHeader("Accept", "application/json")
                .addHeader("Cache-Control", "no-store")
                .addHeader("User-Agent", "PortalConductores/4.0.24 Android")
                .addHeader("Connection", "close")
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string().orEmpty().trim()
                if (body.isBlank()) return null
                // Gson returns null for an empty JSON document, which is treated the same as a
                // missing update.
                val parsed = gson.fromJson(body, AppVersionInfo::class.java) ?: return null
                if (!parsed.ok) return null
                if (parsed.apkUrl.isBlank()) return null
                return parsed
            }
        } catch (_: Throwable) {
            return null
        }
    }

    /**
     * Any earlier dialog is dismissed and both flags are reset, so a fresh call always starts
     * idle. Dismissing does not fire the old cancel listener, so the earlier onContinue is not
     * triggered.
     */
    private fun showUpdateDialog(info: AppVersionInfo, onContinue: () -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) return

        updateDialog?.dismiss()
        isDownloading = false
        permissionWatcherActive = false

        // A mandatory update hides the "later" button and makes the dialog non-cancelable, which
        // leaves updating as the only exit.
        val mandatory = info.obligatoria

        val messageView = TextView(activity).apply {
            text = buildUpdateMessage(info)
            textSize = 17f
            setTextColor(Color.parseColor("#6b7280"))
            setPadding(0, dp(18), 0, dp(18))
        }

        val progress = ProgressBar(activity).apply {
            visibility = View.GONE
            isIndeterminate = true
        }

        val btnUpdate = AppCompatButton(activity).apply {
            text = "Actualizar ahora"
            textSize = 17f
            setTextColor(Color.WHITE)
            background = activity.getDrawable(R.drawable.bg_button_primary)
            minHeight = dp(58)
            isAllCaps = false
        }

        val btnLater = AppCompatButton(activity).apply {
            text = "Más tarde"
            textSize = 16f
            setTextColor(Color.parseColor("#156AA0"))
            background = activity.getDrawable(R.drawable.bg_button_outline)
            minHeight = dp(54)
            isAllCaps = false
            visibility = if (mandatory) View.GONE else View.VISIBLE
        }

        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(28), dp(28), dp(24))
            gravity = Gravity.CENTER_VERTICAL
            background = activity.getDrawable(R.drawable.bg_dialog_surface)

            addView(TextView(activity).apply {
                text = "Actualización disponible"
                textSize = 25f
                setTextColor(Color.parseColor("#1f2937"))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            })

            addView(messageView)

            addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(18)
            })

            addView(btnUpdate, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            addView(btnLater, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(12)
            })
        }

        val dialog = AlertDialog.Builder(activity)
            .setView(container)
            .setCancelable(!mandatory)
            .create()
        updateDialog = dialog

        // dismiss() does not fire the cancel listener below, so onContinue runs exactly once on
        // this path.
        btnLater.setOnClickListener {
            dialog.dismiss()
            onContinue()
        }
        // Back or a tap outside leaves an optional update for later too.
        dialog.setOnCancelListener { onContinue() }

        // The same handler serves the first tap, the "open permission" state and "try again",
        // because requestPermissionOrDownload re-checks the permission and the isDownloading flag
        // on every tap.
        btnUpdate.setOnClickListener {
            requestPermissionOrDownload(info, messageView, progress, btnUpdate, btnLater)
        }

        // A transparent window background and a full-screen layout let the container's own
        // drawable be the only visible surface.
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        dialog.show()
        // Se aplica también justo después de mostrar el diálogo.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Example: with a blank versionName and versionCode 28, the second line reads "Nueva versión:
     * 28"; a blank mensaje is replaced by the default prompt and a blank cambios omits the changes
     * section.
     */
    private fun buildUpdateMessage(info: AppVersionInfo): String {
        val sb = StringBuilder()
        sb.append(if (info.mensaje.isBlank()) "Hay una nueva versión disponible. Actualiza la app para continuar." else info.mensaje)
        sb.append("\n\nVersión actual: 4.0.24")
        sb.append("\nNueva versión: ").append(if (info.versionName.isBlank()) info.versionCode.toString() else info.versionName)
        if (!info.cambios.isBlank()) {
            sb.append("\n\nCambios:\n").append(info.cambios.trim())
        }
        return sb.toString()
    }

    /**
     * When the install permission is missing, it sends the user to system settings and starts
     * polling; the download then starts by itself once the permission is granted, and the user
     * does not have to tap again.
     */
    private fun requestPermissionOrDownload(
        info: AppVersionInfo,
        message: TextView,
        progress: ProgressBar,
        btnUpdate: AppCompatButton,
        btnLater: AppCompatButton
    ) {
        if (isDownloading) return

        if (!canInstallPackages()) {
            showInlineMessage(
                message,
                "Para actualizar, activa el permiso de instalar apps desde esta fuente. Cuando vuelvas a la app, la descarga continuará automáticamente."
            )
            btnUpdate.text = "Abrir permiso de instalación"
            btnUpdate.isEnabled = true
            // "Later" stays disabled while the app waits for the permission, but the main button
            // remains enabled so another tap reopens the settings screen.
            btnLater.isEnabled = false
            openUnknownAppsPermission()
            watchInstallPermission(info, message, progress, btnUpdate, btnLater)
            return
        }

        startDownloadAndInstall(info, message, progress, btnUpdate, btnLater)
    }

    /**
     * Re-checks every 1000 ms on the main looper. The loop ends when the activity goes away, the
     * dialog is no longer showing, a download has started, or the permission is granted, and in
     * that last case it starts the download itself.
     */
    private fun watchInstallPermission(
        info: AppVersionInfo,
        message: TextView,
        progress: ProgressBar,
        btnUpdate: AppCompatButton,
        btnLater: AppCompatButton
    ) {
        // Only one loop can run; a tap while the loop is active still reopens settings but does
        // not schedule a second Runnable.
        if (permissionWatcherActive) return
        permissionWatcherActive = true
        val handler = Handler(Looper.getMainLooper())
        val check = object : Runnable {
            override fun run() {
                if (activity.isFinishing || activity.isDestroyed || updateDialog?.isShowing != true || isDownloading) {
                    permissionWatcherActive = false
                    return
                }
                if (canInstallPackages()) {
                    permissionWatcherActive = false
                    startDownloadAndInstall(info, message, progress, btnUpdate, btnLater)
                } else {
                    btnUpdate.text = "Abrir permiso de instalación"
                    btnUpdate.isEnabled = true
                    handler.postDelayed(this, 1000)
                }
            }
        }
        handler.postDelayed(check, 1000)
    }

    /**
     * The isDownloading guard covers both callers, the button path and the permission poller, so
     * they cannot start two downloads.
     */
    private fun startDownloadAndInstall(
        info: AppVersionInfo,
        message: TextView,
        progress: ProgressBar,
        btnUpdate: AppCompatButton,
        btnLater: AppCompatButton
    ) {
        if (isDownloading) return

        isDownloading = true
        btnUpdate.isEnabled = false
        btnLater.isEnabled = false
        progress.visibility = View.VISIBLE
        btnUpdate.text = "Descargando actualización..."
        showInlineMessage(message, "Descargando la nueva versión. Por favor no cierres la app.", warning = false)

        // Download and hash check run on IO; the UI updates and installApk run back on the main
        // thread after withContext returns.
        activity.lifecycleScope.launch {
            try {
                val apk = withContext(Dispatchers.IO) {
                    val downloaded = downloadApk(info)
                    verifySha256IfPresent(downloaded, info.sha256)
                    downloaded
                }

                btnUpdate.text = "Abriendo instalador..."
                showInlineMessage(message, "Descarga completa. Se abrirá el instalador de Android para finalizar la actualización.", warning = false)
                // startActivity returns at once, so the controls are restored right away even
                // though the installer is still open.
                installApk(apk)
                // The driver may back out of the installer, so the dialog is usable again.
                isDownloading = false
                progress.visibility = View.GONE
                btnUpdate.isEnabled = true
                btnLater.isEnabled = !info.obligatoria
                btnUpdate.text = "Actualizar ahora"
            } catch (t: Throwable) {
                isDownloading = false
                progress.visibility = View.GONE
                btnUpdate.isEnabled = true
                btnLater.isEnabled = !info.obligatoria
                btnUpdate.text = "Intentar nuevamente"
                showInlineMessage(
                    message,
                    t.message ?: "No fue posible descargar la actualización. Revisa la conexión e intenta nuevamente."
                )
            }
        }
    }

    /**
     * Warnings use the darker warning colour; progress notices pass warning = false to keep the
     * normal grey.
     */
    private fun showInlineMessage(messageView: TextView, text: String, warning: Boolean = true) {
        messageView.text = text
        messageView.setTextColor(Color.parseColor(if (warning) "#7c2d12" else "#6b7280"))
    }

    /**
     * Reports whether the user has allowed this app to install packages, which the system
     * installer requires before it will accept the APK.
     */
    private fun canInstallPackages(): Boolean {
        return activity.packageManager.canRequestPackageInstalls()
    }

    /**
     * Opens the system "install unknown apps" screen for this package; the result is not returned
     * here and is picked up only by the polling loop.
     */
    private fun openUnknownAppsPermission() {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            data = Uri.parse("package:${activity.packageName}")
        }
        activity.startActivity(intent)
    }

    /**
     * Returns the completed APK or throws after six attempts. A leftover .part file for the same
     * versionCode survives between calls so the next attempt resumes; a finished APK from an
     * earlier run is deleted, so tapping update again after leaving the installer downloads from
     * zero.
     */
    private fun downloadApk(info: AppVersionInfo): File {
        val updatesDir = File(activity.cacheDir, "updates")
        if (!updatesDir.exists() && !updatesDir.mkdirs()) {
            throw IllegalStateException("No fue posible preparar la carpeta de actualización.")
        }

        val partFile = File(updatesDir, "portal-conductores-${info.versionCode}.apk.part")
        val finalFile = File(updatesDir, "portal-conductores-${info.versionCode}.apk")

        // Se elimina el APK final previo y los archivos de otras versiones; el parcial se conserva.
        if (finalFile.exists()) {
            finalFile.delete()
        }
        // Only files with the shared prefix are removed, for example .part files left by another
        // versionCode; other files in the updates folder are left alone.
        updatesDir.listFiles()?.forEach { oldFile ->
            if (oldFile != partFile && oldFile != finalFile && oldFile.name.startsWith("portal-conductores-")) {
                oldFile.delete()
            }
        }

        var lastThrowable: Throwable? = null
        // Waits after failed attempts 0–4 are 1 s, 2 s, 4 s, 8 s and 8 s (23 s in total) on the IO
        // thread; the sixth failure throws without waiting.
        repeat(6) { attemptIndex ->
            try {
                downloadOrResumeOnce(info, partFile)
                val expectedSize = info.apkSizeBytes
                // A size mismatch is thrown as an ordinary failure, so the next attempt either
                // resumes a short file or, through downloadOrResumeOnce, deletes an oversized one.
                if (expectedSize > 0L && partFile.length() != expectedSize) {
                    throw IllegalStateException("La descarga quedó incompleta (${partFile.length()} de $expectedSize bytes).")
                }
                if (!partFile.exists() || partFile.length() <= 0L) {
                    throw IllegalStateException("La descarga del APK quedó vacía.")
                }

                // renameTo can fail, for example across filesystems; copying and then deleting the
                // part file gives the same end state.
                if (!partFile.renameTo(finalFile)) {
                    FileInputStream(partFile).use { input ->
                        FileOutputStream(finalFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    partFile.delete()
                }
                return finalFile
            } catch (t: Throwable) {
                lastThrowable = t
                if (attemptIndex < 5) {
                    val wait = when (attemptIndex + 1) {
                        1 -> 1000L
                        2 -> 2000L
                        3 -> 4000L
                        else -> 8000L
                    }
                    Thread.sleep(wait)
                }
            }
        }

        // The last underlying error is kept as the cause, while the message tells the user that
        // the partial file is kept for a later retry.
        throw IllegalStateException(
            "La descarga se interrumpió varias veces. La app conservará el avance para continuar al intentar nuevamente.",
            lastThrowable
        )
    }

    /**
     * Makes one request and appends to or rewrites partFile. It returns normally even if the
     * stream ended early when the length is unknown; downloadApk's size check covers that case.
     */
    private fun downloadOrResumeOnce(info: AppVersionInfo, partFile: File) {
        val existingBytes = if (partFile.exists()) partFile.length() else 0L
        val expectedSize = info.apkSizeBytes

        // Si quedó un archivo parcial más grande que el esperado, se reinicia para evitar un APK corrupto.
        if (expectedSize > 0L && existingBytes > expectedSize) {
            // Example: expected 10,000,000 bytes but 10,200,000 on disk, so the file is deleted
            // and this attempt downloads from zero.
            partFile.delete()
        }

        var actualExistingBytes = if (partFile.exists()) partFile.length() else 0L

        val requestBuilder = Request.Builder()
            .url(info.apkUrl)
            .get()
            .addHeader("Cache-Control", "no-store")
            .addHeader("Accept-Encoding", "identity")
            .addHeader("User-Agent", "PortalConductores/4.0.24 Android")
            .addHeader("Connection", "close")

        // Example: 3,000,000 bytes already on disk produces "Range: bytes=3000000-", asking only
        // for the rest.
        if (actualExistingBytes > 0L) {
            requestBuilder.addHeader("Range", "bytes=$actualExistingBytes-")
        }

        // 416 means the requested range starts at or past the end; when the part already equals
        // the expected size, that counts as complete.
        client.newCall(requestBuilder.build()).execute().use { response ->
            if (response.code == 416 && expectedSize > 0L && actualExistingBytes == expectedSize) {
                return
            }

            if (!response.isSuccessful) {
                throw IllegalStateException("No fue posible descargar la actualización. Código HTTP ${response.code}.")
            }

            val body = response.body ?: throw IllegalStateException("El servidor no devolvió el APK.")
            // Only a 206 reply to a ranged request continues the file; a 200 reply holds the whole
            // APK, so the old bytes are discarded and the file is rewritten with append off.
            val isPartial = actualExistingBytes > 0L && response.code == 206
            if (actualExistingBytes > 0L && !isPartial) {
                // El servidor no confirmó soporte Range. Se reinicia desde cero.
                partFile.delete()
                actualExistingBytes = 0L
            }

            FileOutputStream(partFile, isPartial && partFile.exists()).use { byteOutput ->
                BufferedOutputStream(byteOutput, DOWNLOAD_BUFFER_SIZE).use { output ->
                    BufferedInputStream(body.byteStream(), DOWNLOAD_BUFFER_SIZE).use { input ->
                        val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            if (read == 0) continue
                            output.write(buffer, 0, read)
                        }
                        output.flush()
                    }
                }
            }

            // contentLength is -1 when the server sends none, and the check is skipped. Example:
            // resuming at 3,000,000 with a 7,000,000-byte body requires at least 10,000,000 bytes
            // on disk.
            val contentLength = body.contentLength()
            if (contentLength > 0L) {
                val expectedBytesThisResponse = actualExistingBytes + contentLength
                if (partFile.length() < expectedBytesThisResponse) {
                    throw IllegalStateException("La conexión se cerró antes de terminar la descarga.")
                }
            }
        }
    }

    /**
     * A blank expected hash skips verification; otherwise the hex digest of the file is compared
     * without regard to case.
     */
    private fun verifySha256IfPresent(apkFile: File, expectedSha256: String) {
        val expected = expectedSha256.trim().lowercase(Locale.ROOT)
        if (expected.isBlank()) return

        val digest = MessageDigest.getInstance("SHA-256")
        apkFile.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        val actual = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        if (!actual.equals(expected, ignoreCase = true)) {
            // The deleted file is the renamed final APK with no .part left behind, so the next try
            // downloads the whole file again.
            apkFile.delete()
            throw IllegalStateException("La actualización descargada no coincide con el archivo publicado. Intenta nuevamente.")
        }
    }

    /**
     * The APK is shared through a content URI with a temporary read grant, since the installer
     * cannot open a file inside this app's cache directly.
     */
    private fun installApk(apkFile: File) {
        // getUriForFile throws unless a FileProvider with this authority is declared and its paths
        // cover the cache "updates" folder.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apkFile
        )

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        activity.startActivity(intent)
    }

    /**
     * Truncates toward zero: at density 2.75, dp(18) gives 49.
     */
    private fun dp(value: Int): Int {
        return (value * activity.resources.displayMetrics.density).toInt()
    }

    companion object {
        // Ruta pública; con sesión válida se usa primero la ruta protegida appconductor/version.
        private const val VERSION_JSON_URL = "https://updates.example/v1/public/app-conductores/version.json"

        /**
         * 128 KiB is used for both buffered streams and the copy array in downloadOrResumeOnce.
         */
        private const val DOWNLOAD_BUFFER_SIZE = 128 * 1024
    }
}
