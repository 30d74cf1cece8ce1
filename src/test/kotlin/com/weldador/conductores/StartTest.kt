/*
 * Checks where MainActivity sends the driver on start. A stored session dated another day is
 * cleared along with its active route, and the login screen opens. A session made today by a real
 * login opens the deliveries screen.
 */
package com.weldador.conductores

import com.weldador.conductores.model.AppSessionStore
import com.weldador.conductores.stubs.PortalStandIn
import com.weldador.conductores.stubs.follow
import com.weldador.conductores.stubs.startStandIns
import com.weldador.conductores.view.entregas.EntregasActivity
import com.weldador.conductores.view.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var server: PortalStandIn

    @Before fun setUp() { server = startStandIns() }

    @After fun tearDown() = server.stop()

    @Test
    fun sessionFromAnotherDayIsClearedAndLoginOpens() {
        val app = RuntimeEnvironment.getApplication()
        // The prefs are written directly, dated 2020-01-01 and holding route 101, so the date
        // alone makes the session stale.
        app.getSharedPreferences("portal_conductores_session", 0).edit()
            .putString("session_id", "0123456789abcdef0123456789abcdef")
            .putString("login_date", "2020-01-01")
            .putInt("ruta_id", 101)
            .commit()

        Robolectric.buildActivity(MainActivity::class.java).setup()

        assertTrue(follow() is LoginActivity)
        // activeRouteId reads 0 once the stored route has been cleared.
        assertEquals(0, AppSessionStore(app).activeRouteId)
    }

    @Test
    fun todaysSessionOpensDeliveries() {
        login(server)

        Robolectric.buildActivity(MainActivity::class.java).setup()

        assertTrue(follow() is EntregasActivity)
    }
}
