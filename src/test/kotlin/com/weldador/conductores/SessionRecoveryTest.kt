/*
 * Checks how PortalApiClient deals with a session the portal no longer knows. With credentials
 * stored at login, it logs in once more and retries. Without them, it fails with a message meant
 * for the driver. The second test also covers postAsOfflineOwner and loginOfflineOwner.
 */
package com.weldador.conductores

import com.weldador.conductores.model.AppSessionStore
import com.weldador.conductores.model.PortalApiClient
import com.weldador.conductores.model.PortalRepository
import com.weldador.conductores.stubs.PortalStandIn
import com.weldador.conductores.stubs.startStandIns
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionRecoveryTest {
    private lateinit var server: PortalStandIn
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { server = startStandIns() }

    @After fun tearDown() = server.stop()

    @Test
    fun expiredSessionLogsInAgainWithStoredCredentialsAndRetries() {
        login(server)
        val store = AppSessionStore(app)
        val oldSession = store.sessionId
        val logins = server.loginCount
        // The server forgets every session, so the stored sessionId now gets a 401 reply.
        server.expireAllSessions()

        val resumen = runBlocking { PortalRepository(PortalApiClient(store)).resumen() }

        assertEquals(101, resumen.ruta?.id)
        // Exactly one new login: the client logged in again once with the stored credentials, and
        // the retried resumen returned route 101.
        assertEquals(logins + 1, server.loginCount)
        assertNotEquals(oldSession, store.sessionId)
    }

    @Test
    fun withoutCredentialsTheExpiredSessionIsReportedAndOwnerSessionIdsAreChecked() {
        // A session of today the portal no longer knows, and no stored credentials.
        app.getSharedPreferences("portal_conductores_session", 0).edit()
            .putString("session_id", "0123456789abcdef0123456789abcdef")
            .putString("login_date", LocalDate.now().toString())
            .commit()
        val api = PortalApiClient(AppSessionStore(app))

        val expired = assertThrows(IllegalStateException::class.java) { runBlocking { PortalRepository(api).resumen() } }
        assertEquals("Tu sesión finalizó. Ingresa nuevamente para continuar.", expired.message)
        // No credentials were stored, so the client must not try to log in at all.
        assertEquals(0, server.loginCount)

        // A session id holding ';' must be rejected; in a Cookie header the ';' would end the
        // PHPSESSID pair.
        assertThrows(IllegalArgumentException::class.java) { api.postAsOfflineOwner("appconductor/resumen", null, "bad;id") }
        val owner = api.loginOfflineOwner(AppSessionStore.StoredCredentials("cperez", "ruta123"))
        // The session id from loginOfflineOwner is accepted by the server for a resumen call.
        assertTrue(api.postAsOfflineOwner("appconductor/resumen", null, owner.session_id!!).contains("\"ok\":true"))
    }
}
