/*
 * Checks the optional-update dialog that MainActivity shows when the update host announces a newer
 * version. Choosing later or pressing back continues to login. Updating asks for install
 * permission, then downloads the APK, recovers from a cut connection and opens the installer.
 * startWithUpdate publishes version 28 and waits for the dialog. button and tap find a dialog
 * button by its exact text and click it.
 */
package com.weldador.conductores

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.weldador.conductores.stubs.PortalStandIn
import com.weldador.conductores.stubs.follow
import com.weldador.conductores.stubs.startStandIns
import com.weldador.conductores.view.login.LoginActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private lateinit var server: PortalStandIn
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { server = startStandIns() }

    @After fun tearDown() = server.stop()

    private fun startWithUpdate() {
        // Version 28 with PortalStandIn's default 200 KiB APK, published as optional, as the later
        // and back tests need.
        server.publishVersion(28, "4.0.25", obligatoria = false)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { "Actualización disponible" in dialogText() }
    }

    private fun button(text: String): Button {
        // Searches the dialog's views depth first for a Button whose text equals the label
        // exactly; returns null when none matches.
        fun find(v: View): Button? = when {
            v is Button && v.text == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(openDialog()!!.window!!.decorView)!!
    }

    private fun tap(text: String) {
        button(text).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun laterContinuesToLogin() {
        startWithUpdate()
        assertTrue("4.0.25" in dialogText())

        tap("Más tarde")

        assertTrue(follow() is LoginActivity)
    }

    @Test
    fun backOnAnOptionalUpdateAlsoContinues() {
        startWithUpdate()

        openDialog()!!.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(follow() is LoginActivity)
    }

    @Test
    fun updateNowAsksForInstallPermissionThenResumesDownloadAndOpensInstaller() {
        startWithUpdate()
        tap("Actualizar ahora")
        // Install permission is not yet granted, so the first tap opens the unknown-sources
        // settings for this package.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        // The next APK download is cut after 100 KiB, so reaching the full 200 KiB checked below
        // needs a second request after the cut.
        server.interruptDownloads(afterBytes = 100 * 1024, times = 1)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        tap("Abrir permiso de instalación")

        var installer: Intent? = null
        // nextStartedActivity removes the intent it returns, so the first non-null one is kept in
        // installer.
        waitUntil(20_000) { shadowOf(app).nextStartedActivity?.also { installer = it } != null }
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        assertEquals("content", installer!!.data!!.scheme)
        assertEquals("com.weldador.conductores.fileprovider", installer!!.data!!.authority)
        assertEquals(200 * 1024L, File(app.cacheDir, "updates/portal-conductores-28.apk").length())
        assertTrue(button("Actualizar ahora").isEnabled) // usable again if the driver backs out of the installer
    }
}
