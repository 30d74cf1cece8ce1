package com.weldador.conductores

import android.view.View
import android.widget.TextView
import androidx.work.WorkManager
import com.weldador.conductores.model.AppSessionStore
import com.weldador.conductores.model.OfflineRouteStore
import com.weldador.conductores.stubs.PortalStandIn
import com.weldador.conductores.stubs.startStandIns
import com.weldador.conductores.view.entregas.EntregasActivity
import com.weldador.conductores.view.login.LoginActivity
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

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: PortalStandIn
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { server = startStandIns() }

    @After fun tearDown() = server.stop()

    @Test
    fun loginSavesSessionCredentialsRouteAndSyncThenOpensDeliveries() {
        assertTrue(login(server) is EntregasActivity)

        val store = AppSessionStore(app)
        assertTrue(store.hasValidSessionToday())
        assertEquals("1032456789", store.conductorDocumento)
        assertEquals(AppSessionStore.StoredCredentials("cperez", "ruta123"), store.getStoredCredentials())
        // All session preference values are joined into one string, so a missing password shows it
        // is not stored there as plain text.
        val prefs = app.getSharedPreferences("portal_conductores_session", 0).all.values.joinToString()
        assertFalse(prefs.contains("ruta123"))
        assertEquals(101, OfflineRouteStore(app).getLastSummary()?.ruta?.id)
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("portal_conductores_offline_sync").get().isNotEmpty())
    }

    @Test
    fun blankFieldsAndWrongPasswordShowTheMessage() {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fun submit(user: String, password: String) {
            screen.findViewById<TextView>(R.id.edtUsuario)!!.text = user
            screen.findViewById<TextView>(R.id.edtClave)!!.text = password
            screen.findViewById<View>(R.id.btnIngresar)!!.performClick()
        }

        // A password of only spaces counts as blank.
        submit("cperez", "  ")
        waitUntil { "Debes ingresar usuario y contraseña." in dialogText() }
        // A zero login count shows the blank check runs on the device before any request.
        assertEquals(0, server.loginCount)
        clickInDialog(R.id.btnCerrarMensaje)

        submit("cperez", "otra")
        waitUntil { "Usuario o contraseña incorrectos." in dialogText() }
        assertFalse(AppSessionStore(app).hasValidSessionToday())
    }
}
