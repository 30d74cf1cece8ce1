package com.weldador.conductores

import android.os.Looper
import android.widget.TextView
import com.weldador.conductores.service.RutaTrackingService
import com.weldador.conductores.stubs.PortalStandIn
import com.weldador.conductores.stubs.startStandIns
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 13: the deliveries screen checks the order silently every 15 s, with backoff after a failure. */
@RunWith(RobolectricTestRunner::class)
class LiveOrderTest {
    private lateinit var server: PortalStandIn

    @Before fun setUp() {
        server = startStandIns()
        server.route(101).estado = "iniciada"
    }

    @After fun tearDown() = server.stop()

    /**
     * Advances the main looper's clock so that checks scheduled within that time become due and
     * run.
     */
    private fun secondsPass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun screenFollowsOrderChangesAndTransfers() {
        val notice = login(server).findViewById<TextView>(R.id.txtOrdenActualizado)!!

        server.reorder(101, "FV-1003")
        secondsPass(16)
        waitUntil { notice.text.contains("factura FV-1003") }

        server.transferInvoices(101, "FV-2001")
        secondsPass(16)
        waitUntil { dialogText().contains("Recibiste 1 factura(s) transferida(s): FV-2001") }
        clickInDialog(R.id.btnCerrarMensaje)

        server.transferRoute(101, server.drivers[1].documento)
        secondsPass(16)
        waitUntil { dialogText().contains("Esta ruta fue transferida a Marta Gómez") }
        val stopped = shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService
        assertEquals(RutaTrackingService::class.java.name, stopped?.component?.className)
    }

    @Test
    fun failedCheckWaitsThirtySecondsForTheNext() {
        val notice = login(server).findViewById<TextView>(R.id.txtOrdenActualizado)!!
        server.stop()
        secondsPass(16)
        Thread.sleep(1_000) // the check fails at once: nothing listens on the portal's port
        shadowOf(Looper.getMainLooper()).idle()
        // The restarted portal's address goes into the conductores.server property before the next
        // check is due.
        System.setProperty("conductores.server", server.start())
        server.reorder(101, "FV-1003")

        secondsPass(16)
        Thread.sleep(1_500)
        shadowOf(Looper.getMainLooper()).idle()
        // At 16 s after the failure the backed-off check is not yet due, so the notice stays
        // empty; 15 more seconds, 31 in all, lets it run.
        assertEquals("", notice.text.toString())
        secondsPass(15)
        waitUntil { notice.text.contains("factura FV-1003") }
    }
}
