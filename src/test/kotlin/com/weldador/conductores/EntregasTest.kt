package com.weldador.conductores

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.weldador.conductores.model.AppSessionStore
import com.weldador.conductores.service.RutaTrackingService
import com.weldador.conductores.stubs.PortalStandIn
import com.weldador.conductores.stubs.follow
import com.weldador.conductores.stubs.giveLocation
import com.weldador.conductores.stubs.setNetwork
import com.weldador.conductores.stubs.startStandIns
import com.weldador.conductores.view.entregas.EntregasActivity
import com.weldador.conductores.view.login.LoginActivity
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The deliveries screen, driven as a driver would against the stand-in portal. */
@RunWith(RobolectricTestRunner::class)
class EntregasTest {
    private lateinit var server: PortalStandIn
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { server = startStandIns() }

    @After fun tearDown() = server.stop()

    @Test
    fun summaryShowsTodaysRouteAndCurrentDelivery() {
        // After login the route has four invoices, all pending, and FV-1001 is the current
        // delivery.
        val shown = shownTexts(login(server))

        listOf("Conductor: Carlos Pérez", "Ruta: Ruta Norte", "Placa: WLD123", "Facturas: 4", "Clientes: 4",
            "Pendientes: 4", "Factura: FV-1001", "Tienda La Esquina", "Calle 80 # 20-15", "[Iniciar ruta]")
            .forEach { assertTrue(it, it in shown) }
    }

    @Test
    fun offlineWithNothingStoredShowsTheError() {
        // A session for today is written straight into preferences, so the screen opens as logged
        // in without a login request; with the network off and no route stored, the error is all
        // it can show.
        app.getSharedPreferences("portal_conductores_session", 0).edit()
            .putString("session_id", "0123456789abcdef0123456789abcdef")
            .putString("login_date", LocalDate.now().toString())
            .putString("conductor_doc", server.drivers[0].documento)
            .commit()
        setNetwork(validated = false)

        Robolectric.buildActivity(EntregasActivity::class.java).setup()

        waitUntil { "No hay conexión y todavía no existe una ruta guardada en este celular." in dialogText() }
    }

    @Test
    fun routeCardSwitchesToTheOtherRoute() {
        val screen = login(server)

        tap(screen, R.id.cardRuta)
        val choice = openDialog() as AlertDialog
        // The dialog lists the driver's two routes in this order, so item 1 picks the afternoon
        // route, whose first invoice is FV-2001.
        assertEquals(listOf("Ruta Norte", "Ruta Centro (tarde)"), shadowOf(choice).items.map { it.toString() })
        shadowOf(choice).clickOnItem(1)

        waitUntil { shownTexts(screen).let { "Ruta: Ruta Centro (tarde)" in it && "Factura: FV-2001" in it } }
    }

    @Test
    fun startingTheRouteReachesThePortalAndStartsTracking() {
        startedRoute()

        assertEquals("iniciada", server.route(101).estado)
        assertEquals(RutaTrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun completeWithBothPhotosMovesToTheNextDelivery() {
        val screen = startedRoute()

        // Completing takes two photos: each photo button opens the camera and answerCamera returns
        // its result to the screen, which is why the portal ends up holding 2 photos.
        tap(screen, R.id.btnCompleto)
        clickInDialog(R.id.btnFotoFacturaMotivo)
        answerCamera(screen)
        clickInDialog(R.id.btnFotoFachadaMotivo)
        answerCamera(screen)
        confirmWithFix(R.id.btnConfirmarMotivo)

        // The screen moves on only after the completion is handled, so this wait also orders the
        // portal checks that follow.
        waitUntil { "Factura: FV-1002" in shownTexts(screen) }
        assertEquals("COMPLETO", server.document("FV-1001").estado)
        assertEquals(2, server.document("FV-1001").fotos)
    }

    @Test
    fun notDeliveredAndPartialReachThePortalWithCauseAndQuantities() {
        val screen = startedRoute()

        tap(screen, R.id.btnNoEntregado)
        // Spinner positions index the dialog's lists; cause 1 with reason 2 gives the combined
        // text asserted below.
        pick(R.id.spCausal, 1)
        pick(R.id.spMotivo, 2)
        confirmWithFix(R.id.btnConfirmarMotivo)
        waitUntil { "Factura: FV-1002" in shownTexts(screen) }
        assertEquals("NO_ENTREGADO", server.document("FV-1001").estado)
        assertEquals("Cliente ausente - No contesta el teléfono", server.document("FV-1001").motivo)

        tap(screen, R.id.btnParcial)
        // Child 1 of each partial row is the quantity field; entering 4 on the first row yields
        // the single AZC-1K entry of 4.0.
        val row = openDialog()!!.findViewById<ViewGroup>(R.id.contenedorParciales)!!.getChildAt(0) as ViewGroup
        (row.getChildAt(1) as EditText).setText("4")
        pick(R.id.spCausalParcial, 3)
        pick(R.id.spMotivoParcial, 2)
        confirmWithFix(R.id.btnConfirmarParcial)
        waitUntil { "Factura: FV-1003" in shownTexts(screen) }
        assertEquals("PARCIAL", server.document("FV-1002").estado)
        assertEquals(mapOf("AZC-1K" to 4.0), server.document("FV-1002").parciales)
    }

    @Test
    fun postponedDeliveryIsListedAndReactivated() {
        val screen = startedRoute()
        tap(screen, R.id.btnPosponer)
        pick(R.id.spMotivo, 1)
        confirmWithFix(R.id.btnConfirmarMotivo)
        waitUntil { "Factura: FV-1002" in shownTexts(screen) }
        assertTrue(server.document("FV-1001").pospuesto)

        tap(screen, R.id.btnVerPospuestos)
        assertTrue(dialogText(), "FV-1001 · Tienda La Esquina" in dialogText())
        // Child 1 of the first postponed row reactivates it, making FV-1001 current again and
        // clearing its postponed flag on the portal.
        val row = openDialog()!!.findViewById<ViewGroup>(R.id.contenedorPospuestosDialog)!!.getChildAt(0) as ViewGroup
        row.getChildAt(1).performClick()

        waitUntil { "Factura: FV-1001" in shownTexts(screen) }
        assertFalse(server.document("FV-1001").pospuesto)
    }

    @Test
    fun noveltyIsActivatedAndDeactivated() {
        val screen = startedRoute()

        tap(screen, R.id.btnNovedadEntrega)
        // Position 2 of the novelty spinner is the traffic novelty, which reaches the portal with
        // code TRAFICO.
        pick(R.id.spNovedad, 2)
        clickInDialog(R.id.btnActivarNovedad)
        waitUntil { "[Novedad: Tráfico o vía cerrada]" in shownTexts(screen) }
        assertEquals("TRAFICO", server.route(101).novedad!!["codigo"])

        // Pressing the same button while a novelty is active turns it off: the label returns to
        // plain [Novedad] and the route has no novelty.
        tap(screen, R.id.btnNovedadEntrega)
        clickInDialog(R.id.btnActivarNovedad)
        waitUntil { "[Novedad]" in shownTexts(screen) }
        assertNull(server.route(101).novedad)
    }

    @Test
    fun finishingWithPendingAsksAgainAndStopsTracking() {
        val screen = startedRoute()

        tap(screen, R.id.btnFinalizarRuta)
        // With deliveries still pending, the first confirmation only brings a second warning, and
        // the route stays iniciada until that warning is accepted.
        confirmWithFix(R.id.btnAceptarConfirmacion)
        waitUntil { "se registrarán como no entregadas" in dialogText() }
        assertEquals("iniciada", server.route(101).estado)
        clickInDialog(R.id.btnAceptarConfirmacion)

        waitUntil { server.route(101).estado == "finalizada" }
        assertTrue(server.route(101).documentos.all { it.estado == "NO_ENTREGADO" })
        // Finishing the route must also stop the tracking service started when the route began.
        waitUntil { shadowOf(app).nextStoppedService?.component?.className == RutaTrackingService::class.java.name }
    }

    @Test
    fun logoutOpensLoginAndSchedulesSyncForQueuedActions() {
        val screen = startedRoute()
        // With the network off the completion is queued, and the banner counts one pending action.
        setNetwork(validated = false)
        tap(screen, R.id.btnCompleto)
        confirmWithFix(R.id.btnConfirmarMotivo)
        waitUntil { "Sin conexión · 1 acciones pendientes por enviar" in shownTexts(screen) }
        val work = WorkManager.getInstance(app)
        // Cancelling the work that queuing scheduled leaves it CANCELLED, so a non-cancelled entry
        // found after logout can only come from the logout itself.
        work.cancelUniqueWork("portal_conductores_offline_sync").result.get() // the one queuing scheduled

        tap(screen, R.id.btnCerrarSesion)
        clickInDialog(R.id.btnAceptarConfirmacion)

        assertTrue(follow() is LoginActivity)
        // Logout clears the stored session id.
        assertEquals("", AppSessionStore(app).sessionId)
        assertTrue(work.getWorkInfosForUniqueWork("portal_conductores_offline_sync").get().any { it.state != WorkInfo.State.CANCELLED })
    }

    @Test
    fun mapProductsAndActionPanel() {
        val screen = login(server)

        tap(screen, R.id.btnAbrirMaps)
        // Opening maps starts a VIEW intent whose decoded URI contains the delivery address.
        val maps = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        assertTrue(maps.dataString, "Calle 80 # 20-15" in Uri.decode(maps.dataString))

        tap(screen, R.id.btnVerProductos)
        assertTrue(dialogText(), "Arroz 500 g × 12" in dialogText() && "Aceite 1 L × 6" in dialogText())

        val panel = screen.findViewById<View>(R.id.layoutAccionesEntrega)!!
        // The toggle hides the action panel, and a second tap shows it again.
        tap(screen, R.id.btnToggleAcciones)
        assertEquals(View.GONE, panel.visibility)
        tap(screen, R.id.btnToggleAcciones)
        assertEquals(View.VISIBLE, panel.visibility)
    }

    /**
     * Logs in, starts route 101 and confirms with a fix; the complete button turning visible is
     * the sign that the start went through.
     */
    private fun startedRoute(): Activity {
        val screen = login(server)
        tap(screen, R.id.btnIniciarRuta)
        confirmWithFix(R.id.btnAceptarConfirmacion)
        waitUntil { screen.findViewById<View>(R.id.btnCompleto)!!.visibility == View.VISIBLE }
        return screen
    }

    /**
     * Clicks a view and idles the main looper so posted work and dialogs are done before the
     * caller checks anything.
     */
    private fun tap(screen: Activity, id: Int) {
        screen.findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Confirms an action that takes a fresh location, and the GPS then gives a fix (one taken after the touch). */
    private fun confirmWithFix(id: Int) {
        clickInDialog(id)
        giveLocation(4.6951, -74.0602, 8f)
    }

    /**
     * Selects a spinner position in the open dialog, then idles the main looper so the selection's
     * listeners have run.
     */
    private fun pick(spinner: Int, position: Int) {
        openDialog()!!.findViewById<Spinner>(spinner)!!.setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
