/*
 * Runs RutaTrackingService under Robolectric against a local PortalStandIn server. startTracking
 * builds the service with the route id in extra_ruta_id and delivers one start command. tearDown
 * destroys the service before stopping the server. The tests check that a started service posts
 * positions and notifies a change of next destination, that a restart with a null intent keeps
 * running while a session exists, and that the service stops itself without one.
 */
package com.weldador.conductores

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import com.weldador.conductores.model.AppSessionStore
import com.weldador.conductores.service.RutaTrackingService
import com.weldador.conductores.stubs.PortalStandIn
import com.weldador.conductores.stubs.giveLocation
import com.weldador.conductores.stubs.startStandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Job 15: the foreground tracking service sends positions and warns of order changes while the screen is away. */
@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: PortalStandIn
    private var service: ServiceController<RutaTrackingService>? = null

    @Before fun setUp() { server = startStandIns() }

    @After fun tearDown() {
        service?.destroy()
        server.stop()
    }

    private fun startTracking(routeId: Int): RutaTrackingService =
        Robolectric.buildService(RutaTrackingService::class.java, Intent().putExtra("extra_ruta_id", routeId))
            .create().startCommand(0, 1).also { service = it }.get()

    @Test
    fun sendsPositionsAndWarnsOfAnOrderChangeInTheBackground() {
        closeScreen(login(server)) // the screen showed FV-1001 as next, then went away
        // The server now puts FV-1003 first, so the next destination differs from what the closed
        // screen showed.
        server.reorder(101, "FV-1003")

        val tracking = startTracking(101)
        // An accuracy of 12 m is within the server's 100 m limit, so the position is accepted.
        giveLocation(4.7010, -74.0500, 12f)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        waitUntil(30_000) {
            server.trackingEvents().isNotEmpty() && notifications.allNotifications.any {
                it.extras.getString("android.title") == "Cambio de siguiente destino"
            }
        }
        val sent = server.trackingEvents().first()
        // Gson reads JSON numbers inside a Map as Double, hence 101.0 for the route id.
        assertEquals(listOf(101.0, server.drivers[0].documento, 4.7010), listOf(sent["ruta_id"], sent["conductor_documento"], sent["lat"]))
        // The service also records the change for route 101, and consuming it returns true.
        assertTrue(AppSessionStore(app).consumePendingOrderChange(101))
        assertTrue(shadowOf(tracking).lastForegroundNotification != null)
    }

    @Test
    fun stickyRestartResumesTheActiveRoute() {
        closeScreen(login(server))
        // The service is built without an intent or a start command; onStartCommand is called by
        // hand below.
        val tracking = Robolectric.buildService(RutaTrackingService::class.java).create().also { service = it }.get()

        assertEquals(Service.START_STICKY, tracking.onStartCommand(null, 0, 2)) // the system's restart after process death
        assertFalse(shadowOf(tracking).isStoppedBySelf)
    }

    @Test
    fun stopsItselfWithoutASession() {
        // No login was made, so there is no session, and the service stops itself on its first
        // start.
        assertTrue(shadowOf(startTracking(101)).isStoppedBySelf)
    }
}
