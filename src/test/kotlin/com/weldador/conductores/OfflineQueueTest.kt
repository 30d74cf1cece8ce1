/*
 * Checks the offline queue. One test drives the delivery screen against a local PortalStandIn
 * server, first with the network unvalidated and then validated. The other three work on
 * OfflineRouteStore and OfflineActionStore directly in the app's storage. The internal helpers at
 * the end mark the current delivery, read the connection banner and close a screen, and other test
 * classes in the package reuse them. A test that starts a server keeps it in server, so tearDown
 * stops it even after a failed assertion.
 */
package com.weldador.conductores

import android.app.Activity
import android.util.Base64
import android.view.View
import android.widget.TextView
import com.weldador.conductores.model.DocumentoEntregaDto
import com.weldador.conductores.model.OfflineActionStore
import com.weldador.conductores.model.OfflinePlanDto
import com.weldador.conductores.model.OfflineRouteStore
import com.weldador.conductores.model.PendingPortalAction
import com.weldador.conductores.model.ResumenDto
import com.weldador.conductores.model.RutaDto
import com.weldador.conductores.stubs.PortalStandIn
import com.weldador.conductores.stubs.giveLocation
import com.weldador.conductores.stubs.setNetwork
import com.weldador.conductores.stubs.startStandIns
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** Job 12: without validated internet actions are queued, shown at once, and synced when the network returns. */
@RunWith(RobolectricTestRunner::class)
class OfflineQueueTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var server: PortalStandIn? = null

    @After fun tearDown() { server?.stop() }

    @Test
    fun offlineDeliveryIsShownAtOnceAndSyncedWhenTheNetworkReturns() {
        val server = startStandIns().also { this.server = it }
        // Route 101 is set to iniciada on the server before login, so the screen opens on a route
        // already started.
        server.route(101).estado = "iniciada"
        val screen = login(server)

        setNetwork(validated = false)
        markCurrentComplete(screen)
        // The banner counts queued actions, so text starting with "Sin conexión · 1 " means the
        // one mark is held locally.
        waitUntil { connectionStatus(screen).startsWith("Sin conexión · 1 ") }
        // The screen has already moved on to FV-1002 while the server still has FV-1001 unmarked,
        // so the mark was applied locally before any upload.
        assertTrue(shownTexts(screen).contains("Factura: FV-1002"))
        assertNull(server.document("FV-1001").estado)

        setNetwork(validated = true)
        // Allows 30 s, twice waitUntil's default, for the queued mark to reach the server once the
        // network is validated.
        waitUntil(30_000) { connectionStatus(screen) == "Acciones pendientes sincronizadas." }
        assertEquals("COMPLETO", server.document("FV-1001").estado)
        assertEquals(0, OfflineActionStore(app).count())
    }

    @Test
    fun reducerReplaysTheQueueOverTheStoredRoute() {
        val store = OfflineRouteStore(app)
        // D1..D3 have orders 1..3, row hashes h1..h3 and two earlier attempts each; the stored
        // route has 3 pending and 2 not delivered.
        val docs = (1..3).map { DocumentoEntregaDto(row_hash = "h$it", documento = "D$it", orden = it, intentos = 2) }
        store.saveServerState(
            ResumenDto(ruta = RutaDto(id = 7, estado = "iniciada", pendientes = 3, no_entregados = 2), entrega_actual = docs[0]),
            OfflinePlanDto(ruta_id = 7, documentos = docs),
        )
        // Each pair becomes one queued action on appconductor/<name>, with event id e0, e1, ...
        // and created_at_ms 0, 1, ... taken from its index.
        fun effective(vararg actions: Pair<String, Int>) = store.getEffective(7, actions.mapIndexed { i, (path, doc) ->
            PendingPortalAction(
                device_event_id = "e$i", path = "appconductor/$path", created_at_ms = i.toLong(),
                payload = mapOf("ruta_id" to 7, "row_hash" to "h$doc", "documento_ref" to "D$doc", "estado" to "COMPLETO"),
            )
        })!!

        val postponed = effective("posponer" to 1)
        assertEquals("D2", postponed.entrega_actual?.documento)
        assertEquals(listOf("D1"), postponed.pospuestos.map { it.documento_ref })
        // D1 postponed, then D2 and D3 marked: D1 is the only document left, and it returns as
        // current with intentos 0, not its stored 2.
        val postponedLast = effective("posponer" to 1, "marcar" to 2, "marcar" to 3).entrega_actual!!
        assertEquals("D1" to 0, postponedLast.documento to postponedLast.intentos)

        val reactivated = effective("posponer" to 3, "activarPospuesto" to 3)
        assertEquals("D3" to 1, reactivated.entrega_actual!!.documento to reactivated.entrega_actual!!.intentos)
        assertTrue(reactivated.pospuestos.isEmpty())

        // The same mark replayed twice counts once: 1 complete and 2 of the 3 still pending.
        val markedTwice = effective("marcar" to 1, "marcar" to 1).ruta!!
        assertEquals(1 to 2, markedTwice.completos to markedTwice.pendientes)

        // Finishing after marking D1 makes D2 and D3 not delivered: 2 stored + 2 = 4, with nothing
        // pending and no current delivery.
        val finished = effective("marcar" to 1, "finalizar" to 0)
        assertEquals("finalizada", finished.ruta!!.estado)
        assertEquals(4 to 0, finished.ruta!!.no_entregados to finished.ruta!!.pendientes)
        assertNull(finished.entrega_actual)
    }

    @Test
    fun queueKeepsOneMarkPerDocumentAndOneCopyPerEvent() {
        val queue = OfflineActionStore(app)
        val mark = mapOf("ruta_id" to 7, "documento_ref" to "D1", "estado" to "COMPLETO")
        val first = queue.enqueue("appconductor/marcar", mark)
        // A second mark of D1 with another estado returns the first action's id, so only one mark
        // per document is queued.
        assertEquals(first, queue.enqueue("appconductor/marcar", mark + ("estado" to "NO_ENTREGADO")))
        // Two enqueues with the same eventId keep one copy, so the total is this novedad plus the
        // mark: 2.
        repeat(2) { queue.enqueue("appconductor/novedad", mapOf("ruta_id" to 7, "activa" to false), eventId = "novedad-1") }
        assertEquals(2, queue.count())
    }

    @Test
    fun queueLeftOnlyAsBackupStillReadsWithItsPhotoFile() {
        val photo = Base64.encodeToString(ByteArray(300) { it.toByte() }, Base64.NO_WRAP)
        val eventId = "appconductor_marcar_1700000000000_a1b2c3d4e5f6"
        OfflineActionStore(app).enqueue(
            "appconductor/marcar", mapOf("ruta_id" to 7, "documento_ref" to "D1", "foto_factura_base64" to photo), eventId,
        )
        val dir = File(app.filesDir, "offline_actions")
        // Only queue.json.bak is left on disk, so the new store below must load its actions from
        // that backup.
        assertTrue(File(dir, "queue.json").renameTo(File(dir, "queue.json.bak")))

        val queue = OfflineActionStore(app)
        val action = queue.all().single()
        // The photo lives outside the JSON, in a file named after the event id, and its key is
        // gone from the payload; materializePayload reads the file back into the same Base64
        // string.
        assertEquals("${eventId}_factura.jpg", action.photo_files["foto_factura_base64"])
        assertFalse(action.payload.containsKey("foto_factura_base64"))
        assertEquals(photo, queue.materializePayload(action)["foto_factura_base64"])
    }
}

// ---- steps shared by the offline and background tests ----

/** Marks the screen's current delivery complete (no photos), with a fresh GPS fix. */
internal fun markCurrentComplete(screen: Activity) {
    screen.findViewById<View>(R.id.btnCompleto)!!.performClick()
    clickInDialog(R.id.btnConfirmarMotivo)
    giveLocation(4.6951, -74.0602, 8f)
}

/**
 * Returns an empty string while the status box is hidden, so stale text in a hidden box never
 * matches the status a caller waits for.
 */
internal fun connectionStatus(screen: Activity): String =
    screen.findViewById<TextView>(R.id.txtConnectionStatus)!!.takeIf { screen.findViewById<View>(R.id.boxConnectionStatus)!!.isShown }
        ?.text?.toString().orEmpty()

/** The screen goes away as Android would take it: paused, stopped, destroyed. */
internal fun closeScreen(screen: Activity) {
    // Robolectric keeps the ActivityController in the shadow's private controller field; reading
    // it lets this close screens that were obtained without a controller, such as the one login()
    // returns.
    ReflectionHelpers.getField<ActivityController<*>>(shadowOf(screen), "controller").pause().stop().destroy()
}
