/*
 * Checks which fix the route start sends by starting route 101 and reading the latitude of the
 * tracking event the portal records. A fix given after the confirm touch wins even when it is less
 * accurate. Idling the main looper 12 s passes the deadline, so the earlier fix is used. With no
 * last known fix nothing is sent and the route stays pendiente.
 */
package com.weldador.conductores

import android.location.LocationManager
import android.view.View
import com.weldador.conductores.stubs.PortalStandIn
import com.weldador.conductores.stubs.giveLocation
import com.weldador.conductores.stubs.startStandIns
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The fresh location an action waits for: a fix taken after the touch, else the best earlier one at the deadline, else none. */
@RunWith(RobolectricTestRunner::class)
class LocationCaptureTest {
    private lateinit var server: PortalStandIn

    @Before fun setUp() { server = startStandIns() }

    @After fun tearDown() = server.stop()

    /** Taps "Iniciar ruta" and confirms; the route start then waits for its location. */
    private fun startRoute() {
        val screen = login(server)
        screen.findViewById<View>(R.id.btnIniciarRuta)!!.performClick()
        clickInDialog(R.id.btnAceptarConfirmacion)
    }

    private fun startedAt(): Any? {
        waitUntil { server.route(101).estado == "iniciada" && server.trackingEvents().isNotEmpty() }
        // single() also fails unless exactly one tracking event was sent.
        return server.trackingEvents().single()["lat"]
    }

    @Test
    fun fixTakenAfterTheTouchWinsOverAMoreAccurateEarlierOne() {
        startRoute()
        giveLocation(4.7100, -74.0700, 20f)

        // 4.71 is the later 20 m fix, chosen over the earlier 4.6951 one.
        assertEquals(4.71, startedAt())
    }

    @Test
    fun atTheDeadlineTheEarlierFixIsUsed() {
        startRoute()
        // Twelve seconds of main-looper time pass the capture deadline with no new fix given.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS)

        assertEquals(4.6951, startedAt())
    }

    @Test
    fun withoutAnyFixNothingIsSent() {
        // Clearing the GPS last known location leaves no earlier fix to fall back on.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)!!)
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        startRoute()
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS)

        waitUntil { "No fue posible obtener tu ubicación" in dialogText() }
        assertEquals("pendiente", server.route(101).estado)
        assertTrue(server.trackingEvents().isEmpty())
    }
}
