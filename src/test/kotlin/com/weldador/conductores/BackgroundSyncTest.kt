package com.weldador.conductores

import android.view.View
import com.weldador.conductores.model.OfflineActionStore
import com.weldador.conductores.model.OfflineSyncDiagnosticStore
import com.weldador.conductores.stubs.PortalStandIn
import com.weldador.conductores.stubs.follow
import com.weldador.conductores.stubs.setNetwork
import com.weldador.conductores.stubs.startStandIns
import com.weldador.conductores.view.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 16 and 17: WorkManager sends a logged-out driver's queue with his own credentials and uploads the outcomes. */
@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: PortalStandIn

    @Before fun setUp() {
        server = startStandIns()
        // Marking route 101 started on the portal lets the driver complete FV-1001 at once,
        // without the start-route flow.
        server.route(101).estado = "iniciada"
    }

    @After fun tearDown() = server.stop()

    /** Driver 0 completes FV-1001 offline and logs out; the queue keeps the action until the network returns. */
    private fun queueDeliveryAndLogOut() {
        val screen = login(server)
        setNetwork(validated = false)
        markCurrentComplete(screen)
        // Exactly one queued action shows the completion was stored locally before logout.
        waitUntil { OfflineActionStore(app).count() == 1 }
        screen.findViewById<View>(R.id.btnCerrarSesion)!!.performClick()
        clickInDialog(R.id.btnAceptarConfirmacion)
        assertTrue(follow() is LoginActivity)
        closeScreen(screen)
    }

    @Test
    fun queuedDeliveryIsSentWithItsDriversCredentialsAfterLogout() {
        queueDeliveryAndLogOut()

        setNetwork(validated = true)
        waitUntil(30_000) { server.document("FV-1001").estado == "COMPLETO" }
        waitUntil { OfflineActionStore(app).count() == 0 }
    }

    @Test
    fun refusedSendIsRecordedThenUploadedAndForgotten() {
        queueDeliveryAndLogOut()
        // Moving FV-1001 to route 102 before the network returns makes the portal refuse the
        // queued send.
        server.transferInvoices(102, "FV-1001")

        setNetwork(validated = true)
        waitUntil(30_000) {
            server.diagnostics().any {
                it["documento_ref"] == "FV-1001" && it["resultado"] == "FALLIDO" && it["categoria"] == "rechazo_portal" &&
                    it["conductor"] == server.drivers[0].documento
            }
        }
        // The local diagnostic store empties only after its records have reached the portal.
        waitUntil { OfflineSyncDiagnosticStore(app).all().isEmpty() }
        // The refused action stays queued after its diagnostic is uploaded and cleared.
        assertEquals(1, OfflineActionStore(app).count())
    }
}
