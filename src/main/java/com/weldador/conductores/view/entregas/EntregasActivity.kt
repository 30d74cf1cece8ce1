/*
 * Shows the driver's route summary and current delivery, and turns each button into a dialog and
 * then a controller call run by runAction. resumen, the last rendered summary, is the shared state
 * every dialog reads. openDialogs and actionRunning together decide whether a live order update
 * may be applied. Actions tied to a place first capture a fresh location by combining a one-shot
 * fix, the last known fix and one-second updates, with shared Ref state so the capture finishes
 * once. While resumed, a handler tick refreshes the order every 15 s, and a validated network
 * starts connectivity recovery.
 */
package com.weldador.conductores.view.entregas

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.weldador.conductores.controller.EntregasController
import com.weldador.conductores.databinding.ActivityEntregasBinding
import com.weldador.conductores.databinding.DialogConfirmacionBinding
import com.weldador.conductores.databinding.DialogMensajeBinding
import com.weldador.conductores.databinding.DialogMotivoBinding
import com.weldador.conductores.databinding.DialogNovedadBinding
import com.weldador.conductores.databinding.DialogParcialBinding
import com.weldador.conductores.databinding.DialogPospuestosBinding
import com.weldador.conductores.model.AppSessionStore
import com.weldador.conductores.model.EntregaFotos
import com.weldador.conductores.model.LocationPayload
import com.weldador.conductores.model.OfflineActionStore
import com.weldador.conductores.model.OfflineRouteStore
import com.weldador.conductores.model.OfflineSyncManager
import com.weldador.conductores.model.ParcialSeleccion
import com.weldador.conductores.model.PortalApiClient
import com.weldador.conductores.model.PortalRepository
import com.weldador.conductores.model.ResumenDto
import com.weldador.conductores.model.RutaDto
import com.weldador.conductores.model.TrackingApiClient
import com.weldador.conductores.model.TrackingRepository
import com.weldador.conductores.service.RutaTrackingService
import com.weldador.conductores.view.login.LoginActivity
import com.weldador.conductores.view.login.friendlyMessage
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref

/**
 * Delay between order refresh ticks while the screen is resumed. orderRefreshBackoffMs holds the
 * longer delays keyed by a failure count.
 */
internal const val ORDER_REFRESH_MS = 15_000L
/**
 * Once this much time has passed, a capture that has at least one fresh reading finishes with it,
 * however accurate it is.
 */
private const val LOCATION_MIN_WAIT_MS = 2_500L
/**
 * The deadline task of a capture is posted at this delay after the touch.
 */
private const val LOCATION_DEADLINE_MS = 12_000L
/**
 * A fresh fix with an accuracy at or under 35 m ends the capture before the minimum wait.
 */
private const val LOCATION_GOOD_ACCURACY_M = 35f
/**
 * Earlier fixes more than two minutes old at the touch are not kept as a backup.
 */
private const val LOCATION_BACKUP_MAX_AGE_MS = 120_000L

class EntregasActivity : AppCompatActivity(), EntregasView {
    /**
     * All four lateinit fields are set in onCreate, and reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityEntregasBinding
    private lateinit var sessionStore: AppSessionStore
    internal lateinit var controller: EntregasController
    internal lateinit var offlineStore: OfflineActionStore

    /**
     * Set by the tick before it launches a refresh. A tick that fires while this is true does
     * nothing, so refreshes do not overlap.
     */
    internal var orderRefreshInFlight = false
    /**
     * Set on the main thread before recovery is launched, so repeated network callbacks in the
     * meantime start no second recovery.
     */
    internal var connectivityRecoveryInProgress = false
    internal var lastServerRecoveryCheckMs = 0L
    internal var orderRefreshFailureCount = 0

    /**
     * Last summary passed to renderResumen. Before the first render it is null, and then
     * abrirMotivo, abrirParcial and abrirNovedad do nothing.
     */
    private var resumen: ResumenDto? = null
    /**
     * Raised by trackAndShow and lowered by each dismiss. It feeds canApplyLiveOrderUpdate.
     */
    private var openDialogs = 0
    /**
     * True while a runAction block runs. It is a flag, not a counter.
     */
    private var actionRunning = false
    /**
     * True only between onResume and onPause. scheduleNextOrderRefresh posts nothing while it is
     * false.
     */
    private var orderRefreshActive = false
    /**
     * Callback for the one pending camera request. Each pedirFoto click replaces it, so only the
     * button pressed last receives the photo.
     */
    private var onPhotoTaken: ((String) -> Unit)? = null
    private var connectivityManager: ConnectivityManager? = null

    /**
     * Main-looper handler, so the refresh tick and its flag checks run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val orderRefreshRunnable = Runnable {
        if (orderRefreshInFlight) return@Runnable
        orderRefreshInFlight = true
        // runCatching keeps an exception from orderRefreshRun from escaping the coroutine, so a
        // failed refresh does not crash the screen.
        lifecycleScope.launch { runCatching { orderRefreshRun() } }
    }

    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The grant map is not read here: granted or denied, the result always continues to
            // permissionLauncherRun.
            lifecycleScope.launch { permissionLauncherRun() }
        }

    private val takePicture =
        registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
            val target = onPhotoTaken
            // The callback is cleared before use, so a later result with no new request goes
            // nowhere. A cancelled capture returns a null bitmap, and then the button keeps its
            // label.
            onPhotoTaken = null
            if (bitmap != null) target?.invoke(bitmap.toBase64())
        }

    /**
     * ConnectivityManager delivers these callbacks on its own thread rather than the main thread,
     * which is why onNetworkCapabilities switches to the UI thread.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // getNetworkCapabilities can return null for a network that has just gone away, and
            // null is ignored downstream.
            onNetworkCapabilities(connectivityManager?.getNetworkCapabilities(network))
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            onNetworkCapabilities(capabilities)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEntregasBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // One PortalApiClient and one OfflineRouteStore are shared by the repository, the sync
        // manager and the controller, so all of them use the same session store and stored route.
        sessionStore = AppSessionStore(this)
        offlineStore = OfflineActionStore(this)
        val api = PortalApiClient(sessionStore)
        val repository = PortalRepository(api)
        val routeStore = OfflineRouteStore(this)
        controller = EntregasController(
            this,
            repository,
            TrackingRepository(TrackingApiClient()),
            sessionStore,
            offlineStore,
            routeStore,
            OfflineSyncManager(api, repository, offlineStore, routeStore),
        )

        val permisos = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so it is
        // requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permisos.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Runs on every creation. The system shows a prompt only for permissions not yet decided.
        permissionLauncher.launch(permisos.toTypedArray())

        connectivityManager = getSystemService(ConnectivityManager::class.java)
        // A default-network callback is called right away when a default network exists, so
        // recovery can start as soon as the screen is created.
        connectivityManager?.registerDefaultNetworkCallback(networkCallback)

        binding.cardRuta.setOnClickListener {
            val rutas = resumen?.rutas.orEmpty()
            // With one route or none, tapping the card does nothing.
            if (rutas.size > 1) elegirRuta(rutas)
        }
        binding.btnIniciarRuta.setOnClickListener {
            confirmar("Iniciar ruta", "¿Deseas iniciar la ruta ahora?") { ubicacionFrescaRuta() }
        }
        binding.btnCompleto.setOnClickListener { abrirMotivo("completo") }
        binding.btnNoEntregado.setOnClickListener { abrirMotivo("no") }
        binding.btnPosponer.setOnClickListener { abrirMotivo("posponer") }
        binding.btnParcial.setOnClickListener { abrirParcial() }
        binding.btnVerPospuestos.setOnClickListener { abrirPospuestos() }
        binding.btnNovedadEntrega.setOnClickListener { abrirNovedad() }
        binding.btnFinalizarRuta.setOnClickListener {
            confirmar("Finalizar ruta", "¿Deseas finalizar la ruta?") {
                // The location is captured before finalizarConPendientes, so a second confirmation
                // about pending deliveries reuses that fix instead of capturing again.
                ejecutarConUbicacionFresca { payload -> finalizarConPendientes(payload) }
            }
        }
        binding.btnCerrarSesion.setOnClickListener {
            confirmar("Cerrar sesión", "¿Deseas cerrar sesión?") { cerrarSesion() }
        }
        binding.btnAbrirMaps.setOnClickListener {
            val direccion = resumen?.entrega_actual?.direccion.orEmpty()
            // A blank address still opens navigation with an empty query. runCatching absorbs the
            // ActivityNotFoundException thrown when no app handles google.navigation.
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(direccion))))
            }
        }
        binding.btnVerProductos.setOnClickListener {
            val items = resumen?.entrega_actual?.items.orEmpty()
            // Quantities go through cantidad, so 3.0 shows as "3". An invoice with no items shows
            // the fallback text.
            showMessageDialog(
                "Productos",
                items.joinToString("\n") { "${it.nombre_articulo} × ${cantidad(it.cantidad)}" }
                    .ifBlank { "Esta factura no tiene productos." },
            )
        }
        binding.btnToggleAcciones.setOnClickListener {
            binding.layoutAccionesEntrega.visibility =
                if (binding.layoutAccionesEntrega.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        binding.boxConnectionStatus.setOnClickListener {
            // Tapping the status box starts a manual sync only when actions are queued; with an
            // empty queue the tap does nothing.
            if (offlineStore.count() > 0) runAction { controller.sincronizarPendientesManual() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Tells the tracking service whether this screen is in front. onPause clears it.
        RutaTrackingService.setEntregasVisible(true)
        lifecycleScope.launch {
            // The summary loads before the pending flags are read, so showOrderChanged uses the
            // delivery that was just loaded. The flag is consumed even when there is no current
            // delivery, and then nothing is shown.
            onResumeLoadSummary()
            val routeId = sessionStore.activeRouteId
            if (sessionStore.consumePendingOrderChange(routeId)) {
                resumen?.entrega_actual?.let { showOrderChanged(it.documento, it.orden) }
            }
            sessionStore.consumePendingTransferNotice(routeId)?.let { showTransferReceived(it) }
        }
        orderRefreshActive = true
        // The first tick comes 15 s after resume, not at once, because the summary load above
        // already covers the opening view.
        scheduleNextOrderRefresh(ORDER_REFRESH_MS)
    }

    override fun onPause() {
        RutaTrackingService.setEntregasVisible(false)
        orderRefreshActive = false
        // Removing the callbacks drops a pending tick, but a refresh already running keeps going.
        // Clearing orderRefreshActive first stops it from scheduling again.
        handler.removeCallbacks(orderRefreshRunnable)
        super.onPause()
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate. Without it, callbacks would keep reaching the
        // destroyed activity.
        connectivityManager?.unregisterNetworkCallback(networkCallback)
        super.onDestroy()
    }

    /**
     * Worked values: 1 failure gives 30 s, 2 give 60 s, 3 or more give 120 s. Zero or a negative
     * count also falls to the else branch and gives 120 s.
     */
    internal fun orderRefreshBackoffMs(failures: Int): Long = when (failures) {
        1 -> 30_000L
        2 -> 60_000L
        else -> 120_000L
    }

    /**
     * A refresh that ends after onPause does not post again, so the cycle stays stopped.
     */
    internal fun scheduleNextOrderRefresh(delayMs: Long) {
        // Removing first keeps at most one tick pending, so calling this twice does not double the
        // refresh rate.
        handler.removeCallbacks(orderRefreshRunnable)
        if (orderRefreshActive) handler.postDelayed(orderRefreshRunnable, delayMs)
    }

    private fun onNetworkCapabilities(capabilities: NetworkCapabilities?) {
        // Only a network that has internet and has also passed validation gets through. A
        // connected network still failing validation, such as a captive portal, is ignored.
        if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) != true ||
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        ) return
        // The flag is checked and set on the main thread, so two callbacks arriving together
        // cannot both launch recovery.
        runOnUiThread {
            if (!connectivityRecoveryInProgress) {
                connectivityRecoveryInProgress = true
                lifecycleScope.launch { recuperarConectividad() }
            }
        }
    }

    internal fun makeSpinnerAdapter(items: List<String>): ArrayAdapter<String> =
        ArrayAdapter(this, android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    /**
     * Runs a controller call from a click; whatever it throws is shown as an error.
     */
    private fun runAction(block: suspend () -> Unit) {
        lifecycleScope.launch {
            // While this is true, canApplyLiveOrderUpdate says no, so a refresh does not redraw
            // the screen under a running action.
            actionRunning = true
            try {
                block()
            } catch (throwable: Exception) {
                showError(throwable.message.orEmpty())
            } finally {
                actionRunning = false
            }
        }
    }

    override fun showLoading(show: Boolean) {
        // The text is reset on every call, so ejecutarConUbicacionFresca sets its own text after
        // calling this.
        binding.txtOverlayMensaje.text = "Cargando…"
        binding.overlayCarga.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showError(message: String) {
        showMessageDialog("Aviso", message)
    }

    override fun showTransferReceived(message: String) {
        showMessageDialog("Transferencia recibida", message)
    }

    /**
     * True only with no counted dialog open and no runAction block running.
     */
    override fun canApplyLiveOrderUpdate(): Boolean = openDialogs == 0 && !actionRunning

    override fun showOrderChanged(documento: String, orden: Int?) {
        // With no order number the suffix is left out, for example "Cambió tu siguiente destino:
        // factura F-12".
        binding.txtOrdenActualizado.text =
            "Cambió tu siguiente destino: factura $documento" + (orden?.let { " (orden $it)" } ?: "")
        binding.txtOrdenActualizado.visibility = View.VISIBLE
    }

    override fun startTrackingService(rutaId: Int) {
        RutaTrackingService.start(this, rutaId)
    }

    override fun stopTrackingService() {
        RutaTrackingService.stop(this)
    }

    override fun openLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun renderResumen(resumen: ResumenDto) {
        // Stored before anything is drawn, so dialogs opened afterwards read this summary.
        this.resumen = resumen
        val ruta = resumen.ruta
        val entrega = resumen.entrega_actual
        val estado = ruta?.estado

        binding.txtConductor.text = "Conductor: ${sessionStore.getConductorNombre()}"
        binding.txtFecha.text = "Fecha: ${resumen.fecha}"
        binding.txtRuta.text = if (ruta == null) "Sin ruta asignada" else
            "Ruta: ${nombreRuta(ruta)}" + if (resumen.rutas.size > 1) " (toca para cambiar)" else ""
        binding.txtPlaca.text = "Placa: ${ruta?.placa.orEmpty()}"
        binding.txtEstadoRuta.text = "Estado: ${estado.orEmpty()}"
        binding.txtFacturas.text = "Facturas: ${ruta?.cantidad_facturas ?: 0}"
        binding.txtClientes.text = "Clientes: ${ruta?.cantidad_clientes ?: 0}"
        binding.txtPendientes.text = "Pendientes: ${ruta?.pendientes ?: 0}"
        // The maximum is at least 1, so a route with zero invoices still has a valid bar.
        binding.progresoGeneral.max = (ruta?.cantidad_facturas ?: 0).coerceAtLeast(1)
        // Only completed, partial and not-delivered invoices count; pending and postponed ones do
        // not. Example: 10 invoices with 4 completos, 1 parcial and 2 no entregados give 7 of 10.
        binding.progresoGeneral.progress =
            (ruta?.completos ?: 0) + (ruta?.parciales ?: 0) + (ruta?.no_entregados ?: 0)
        binding.txtPospuestosCantidad.text = "Pospuestos: ${resumen.pospuestos.size}"
        binding.txtPospuestosResumen.text = resumen.pospuestos.joinToString("\n") {
            "${it.documento_ref} · ${it.cliente_nombre}"
        }.ifBlank { "No hay entregas pospuestas." }

        binding.cardEntrega.visibility = if (entrega != null) View.VISIBLE else View.GONE
        binding.cardSinEntrega.visibility = if (entrega == null) View.VISIBLE else View.GONE
        if (entrega != null) {
            binding.txtFacturaActual.text =
                "Factura: ${entrega.documento}" + (entrega.orden?.let { " · orden $it" } ?: "")
            binding.txtClienteActual.text = entrega.cliente
            binding.txtDireccionActual.text = entrega.direccion
            binding.txtObservacionActual.text = entrega.observacion?.takeIf { it.isNotBlank() }?.let { "Observación: $it" }.orEmpty()
            binding.txtResumenProductos.text =
                "Productos: ${entrega.items.size} en esta factura · ${cantidad(ruta?.cantidad_productos ?: 0.0)} en la ruta"
        } else {
            // Order of checks: no route comes first, then a finished route, then an active route
            // with nothing pending.
            binding.txtSinEntrega.text = when {
                ruta == null -> "No tienes ruta asignada para hoy."
                estado == "finalizada" -> "La ruta está finalizada."
                else -> "No hay entregas pendientes."
            }
        }
        // Only a novedad marked activa changes the label. An inactive one leaves plain "Novedad".
        binding.btnNovedadEntrega.text = resumen.novedad_activa?.takeIf { it.activa }
            ?.let { "Novedad: ${it.nombre}" } ?: "Novedad"

        // Delivery actions appear only when the state is exactly "iniciada", and the start button
        // only when it is "pendiente". Any other state hides both.
        val iniciada = estado == "iniciada"
        binding.btnIniciarRuta.visibility = if (ruta != null && estado == "pendiente") View.VISIBLE else View.GONE
        listOf(
            binding.btnCompleto,
            binding.btnNoEntregado,
            binding.btnPosponer,
            binding.btnParcial,
            binding.btnNovedadEntrega,
            binding.btnFinalizarRuta,
            binding.btnToggleAcciones,
        ).forEach { it.visibility = if (iniciada) View.VISIBLE else View.GONE }

        // Saves the route id, delivery hash and order on every render, using 0 and nulls when
        // there is no route or no current delivery.
        sessionStore.saveOrderMonitorSnapshot(ruta?.id ?: 0, entrega?.row_hash, entrega?.orden)
    }

    override fun showOfflineStatus(pendingCount: Int) {
        showConnectionStatus("Sin conexión · $pendingCount acciones pendientes por enviar", false)
    }

    override fun hideConnectionStatus() {
        binding.boxConnectionStatus.visibility = View.GONE
    }

    override fun showSyncStarted(pendingCount: Int) {
        showConnectionStatus("Sincronizando $pendingCount acciones pendientes…", true)
        // The bar's maximum is the pending count given when the sync starts. showSyncProgress
        // later replaces it with its own total.
        binding.progressOfflineSync.max = pendingCount
        binding.progressOfflineSync.progress = 0
    }

    override fun showSyncProgress(done: Int, total: Int) {
        showConnectionStatus("Sincronizando $done de $total…", true)
        binding.progressOfflineSync.max = total
        binding.progressOfflineSync.progress = done
    }

    override fun showSyncFinished() {
        showConnectionStatus("Acciones pendientes sincronizadas.", false)
    }

    override fun showSyncInterrupted(pendingCount: Int) {
        // The text asks for a tap, and the listener on boxConnectionStatus turns that tap into a
        // manual sync while the queue is not empty.
        showConnectionStatus("Sincronización pendiente: $pendingCount acciones. Toca para reintentar.", false)
    }

    private fun showConnectionStatus(text: String, progress: Boolean) {
        binding.boxConnectionStatus.visibility = View.VISIBLE
        binding.txtConnectionStatus.text = text
        // The progress bar appears only during an active sync. Offline, finished and interrupted
        // states hide it.
        binding.progressOfflineSync.visibility = if (progress) View.VISIBLE else View.GONE
    }

    private fun elegirRuta(rutas: List<RutaDto>) {
        val dialog = AlertDialog.Builder(this)
            .setTitle("Elige la ruta")
            .setItems(rutas.map { nombreRuta(it) }.toTypedArray()) { _, which ->
                runAction { seleccionarRutaRun(rutas[which]) }
            }
            .create()
        // Goes through trackAndShow, so this chooser also blocks live order updates while it is
        // open.
        trackAndShow(dialog)
    }

    private fun confirmar(title: String, message: String, onConfirm: suspend () -> Unit) {
        val dialogBinding = DialogConfirmacionBinding.inflate(layoutInflater)
        dialogBinding.txtTituloConfirmacion.text = title
        dialogBinding.txtMensajeConfirmacion.text = message
        val dialog = showDialog(dialogBinding.root)
        dialogBinding.btnCancelarConfirmacion.setOnClickListener { dialog.dismiss() }
        dialogBinding.btnAceptarConfirmacion.setOnClickListener {
            // The confirmation closes before the action runs, so it does not stay open behind the
            // action's loader or its own dialogs.
            dialog.dismiss()
            runAction { runConfirmAction(onConfirm) }
        }
    }

    private suspend fun finalizarConPendientes(payload: LocationPayload) {
        // Read from the last rendered summary. A missing route or a count of 0 or below skips the
        // warning.
        val pendientes = resumen?.ruta?.pendientes ?: 0
        if (pendientes <= 0) {
            solicitarFinalizacionRutaFirst(payload)
            return
        }
        confirmar(
            "Quedan entregas pendientes",
            "Aún quedan $pendientes entregas pendientes. Si finalizas, se registrarán como no entregadas. ¿Deseas finalizar de todas formas?",
        ) { solicitarFinalizacionRutaSecond(payload) }
    }

    /**
     * tipo is "completo", "no", or any other value for postponing.
     */
    private fun abrirMotivo(tipo: String) {
        val entrega = resumen?.entrega_actual ?: return
        val dialogBinding = DialogMotivoBinding.inflate(layoutInflater)
        val noEntregado = tipo == "no"
        // Any tipo other than "completo" and "no" is treated as posponer.
        val posponer = tipo != "completo" && !noEntregado
        dialogBinding.txtTituloDialogo.text = when {
            noEntregado -> "No entregado"
            posponer -> "Posponer entrega"
            else -> "Entrega completa"
        }
        dialogBinding.txtDescripcionDialogo.text = "Factura ${entrega.documento} · ${entrega.cliente}"

        // Visible fields by type: "no" shows causal, motive and photos; posponer shows only the
        // motive; "completo" shows only the photos.
        val conCausal = if (noEntregado) View.VISIBLE else View.GONE
        dialogBinding.txtLabelCausal.visibility = conCausal
        dialogBinding.spCausal.visibility = conCausal
        dialogBinding.txtLabelMotivo.visibility = if (tipo == "completo") View.GONE else View.VISIBLE
        dialogBinding.spMotivo.visibility = dialogBinding.txtLabelMotivo.visibility
        val conFotos = if (posponer) View.GONE else View.VISIBLE
        dialogBinding.txtLabelFotosMotivo.visibility = conFotos
        dialogBinding.txtAyudaFotosMotivo.visibility = conFotos
        dialogBinding.layoutFotosMotivo.visibility = conFotos

        if (noEntregado) {
            prepararCausales(dialogBinding.spCausal, dialogBinding.spMotivo)
        } else if (posponer) {
            dialogBinding.spMotivo.adapter = makeSpinnerAdapter(listOf("Seleccionar") + MOTIVOS_POSPONER)
        }

        // Captured by both photo callbacks. Each photo replaces just its own field, so taking a
        // photo again overwrites the earlier one.
        var fotos = EntregaFotos()
        pedirFoto(dialogBinding.btnFotoFacturaMotivo) { fotos = fotos.copy(fotoFacturaBase64 = it) }
        pedirFoto(dialogBinding.btnFotoFachadaMotivo) { fotos = fotos.copy(fotoFachadaBase64 = it) }

        val dialog = showDialog(dialogBinding.root)
        dialogBinding.btnCancelarMotivo.setOnClickListener { dialog.dismiss() }
        dialogBinding.btnConfirmarMotivo.setOnClickListener {
            val motivo = when {
                noEntregado -> motivoElegido(dialogBinding.spCausal, dialogBinding.spMotivo)
                // The list is shifted by one for the "Seleccionar" entry, so position 0 gives
                // getOrNull(-1), which is null.
                posponer -> MOTIVOS_POSPONER.getOrNull(dialogBinding.spMotivo.selectedItemPosition - 1)
                else -> null
            }
            // Only "completo" may go on without a motive. Photos are not checked here.
            if (tipo != "completo" && motivo == null) {
                showError("Selecciona el motivo.")
                return@setOnClickListener
            }
            val obs = dialogBinding.edtObservacion.text?.toString().orEmpty()
            dialog.dismiss()
            runAction { openMotivoDialogFresh(tipo, obs, fotos, motivo) }
        }
    }

    private fun abrirParcial() {
        val entrega = resumen?.entrega_actual ?: return
        val dialogBinding = DialogParcialBinding.inflate(layoutInflater)
        // One row per invoice item. The list of item-and-input pairs is read when the dialog is
        // confirmed.
        val entradas = entrega.items.map { item ->
            val input = EditText(this).apply {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                hint = "Entregado"
            }
            val fila = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(
                    TextView(this@EntregasActivity).apply {
                        text = "${item.nombre_articulo}\nPedido: ${cantidad(item.cantidad)}"
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
                // The 96 dp input width is converted to pixels with the screen density, for
                // example 288 px at density 3.
                addView(input, LinearLayout.LayoutParams((96 * resources.displayMetrics.density).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT))
            }
            dialogBinding.contenedorParciales.addView(fila)
            item to input
        }
        prepararCausales(dialogBinding.spCausalParcial, dialogBinding.spMotivoParcial)

        var fotos = EntregaFotos()
        pedirFoto(dialogBinding.btnFotoFacturaParcial) { fotos = fotos.copy(fotoFacturaBase64 = it) }
        pedirFoto(dialogBinding.btnFotoFachadaParcial) { fotos = fotos.copy(fotoFachadaBase64 = it) }

        val dialog = showDialog(dialogBinding.root)
        dialogBinding.btnCancelarParcial.setOnClickListener { dialog.dismiss() }
        dialogBinding.btnConfirmarParcial.setOnClickListener {
            val motivo = motivoElegido(dialogBinding.spCausalParcial, dialogBinding.spMotivoParcial)
            if (motivo == null) {
                showError("Selecciona el motivo.")
                return@setOnClickListener
            }
            // Every item is sent, including untouched ones. An input of "2.5" gives 2.5; a blank
            // or unparseable input gives 0.0.
            val seleccionados = entradas.map { (item, input) ->
                ParcialSeleccion(
                    articulo = item.articulo,
                    nombre = item.nombre_articulo,
                    cantidad = item.cantidad,
                    entregada = input.text?.toString()?.toDoubleOrNull() ?: 0.0,
                )
            }
            val obs = dialogBinding.edtObservacionParcial.text?.toString().orEmpty()
            dialog.dismiss()
            runAction { openParcialDialogFresh(motivo, obs, seleccionados, fotos) }
        }
    }

    private fun abrirPospuestos() {
        val pospuestos = resumen?.pospuestos.orEmpty()
        val dialogBinding = DialogPospuestosBinding.inflate(layoutInflater)
        dialogBinding.txtResumenPospuestosDialog.text = "Entregas pospuestas: ${pospuestos.size}"
        dialogBinding.txtEmptyPospuestosDialog.visibility = if (pospuestos.isEmpty()) View.VISIBLE else View.GONE
        // The dialog is shown first, and the rows are then added to its container while it is
        // open.
        val dialog = showDialog(dialogBinding.root)
        pospuestos.forEach { pospuesto ->
            val fila = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(this@EntregasActivity).apply {
                    text = "${pospuesto.documento_ref} · ${pospuesto.cliente_nombre}\n${pospuesto.direccion}" +
                        (pospuesto.motivo?.let { "\nMotivo: $it" } ?: "")
                })
                addView(AppCompatButton(this@EntregasActivity).apply {
                    text = "Activar"
                    setOnClickListener {
                        dialog.dismiss()
                        // The dialog closes before activation, so the list it showed is not left
                        // on screen.
                        runAction { activarPospuestoRun(pospuesto) }
                    }
                })
            }
            dialogBinding.contenedorPospuestosDialog.addView(fila)
        }
        dialogBinding.btnCerrarPospuestos.setOnClickListener { dialog.dismiss() }
    }

    private fun abrirNovedad() {
        val actual = resumen ?: return
        val activa = actual.novedad_activa?.takeIf { it.activa }
        val dialogBinding = DialogNovedadBinding.inflate(layoutInflater)
        val dialog = showDialog(dialogBinding.root)
        dialogBinding.btnCancelarNovedad.setOnClickListener { dialog.dismiss() }
        // While a novedad is active, the dialog offers only deactivation, so a second novedad
        // cannot be started on top of it.
        if (activa != null) {
            dialogBinding.txtNovedadFactura.text =
                "Novedad activa en ${activa.documento_ref}: ${activa.nombre}" + (activa.detalle?.let { " — $it" } ?: "")
            dialogBinding.spNovedad.visibility = View.GONE
            dialogBinding.edtDetalleNovedad.visibility = View.GONE
            dialogBinding.btnActivarNovedad.text = "Desactivar novedad"
            dialogBinding.btnActivarNovedad.setOnClickListener {
                dialog.dismiss()
                runAction { openNovedadDialogDeactivate() }
            }
            return
        }
        // With no current delivery, the label reads "Factura " with an empty number.
        dialogBinding.txtNovedadFactura.text = "Factura ${actual.entrega_actual?.documento.orEmpty()}"
        dialogBinding.spNovedad.adapter = makeSpinnerAdapter(listOf("Seleccionar") + NOVEDAD_TIPOS.map { it.second })
        dialogBinding.btnActivarNovedad.setOnClickListener {
            // Position 0 ("Seleccionar") gives null. Any other position gives the (codigo, nombre)
            // pair at position minus one.
            val tipo = NOVEDAD_TIPOS.getOrNull(dialogBinding.spNovedad.selectedItemPosition - 1)
            if (tipo == null) {
                showError("Selecciona el tipo de novedad.")
                return@setOnClickListener
            }
            val detalle = dialogBinding.edtDetalleNovedad.text?.toString().orEmpty()
            dialog.dismiss()
            runAction { openNovedadDialogActivate(tipo, detalle) }
        }
    }

    private fun prepararCausales(spCausal: Spinner, spMotivo: Spinner) {
        spCausal.adapter = makeSpinnerAdapter(listOf("Seleccionar") + ENTREGA_CAUSALES.map { it.nombre })
        // The motive spinner starts with only "Seleccionar" until a causal is picked. The causal
        // listener is given the motive spinner.
        spMotivo.adapter = makeSpinnerAdapter(listOf("Seleccionar"))
        spCausal.onItemSelectedListener = SpinnerMotivoListener(spMotivo, this)
    }

    private fun motivoElegido(spCausal: Spinner, spMotivo: Spinner): String? {
        // Both spinners need a real choice. Example: causal position 2 and motive position 1 give
        // "Establecimiento cerrado - Cerrado en horario de entrega".
        val causal = ENTREGA_CAUSALES.getOrNull(spCausal.selectedItemPosition - 1) ?: return null
        val detalle = causal.detalles.getOrNull(spMotivo.selectedItemPosition - 1) ?: return null
        return "${causal.nombre} - $detalle"
    }

    /**
     * The button keeps its label and gets a check mark once its photo arrived.
     */
    private fun pedirFoto(button: TextView, onPhoto: (String) -> Unit) {
        // The label is read once when the listener is set, so a second photo still shows one check
        // mark, not two.
        val label = button.text
        button.setOnClickListener {
            onPhotoTaken = { base64 ->
                onPhoto(base64)
                button.text = "$label ✓"
            }
            // A null input asks TakePicturePreview for a small in-memory bitmap; no file is
            // written.
            takePicture.launch(null)
        }
    }

    private fun Bitmap.toBase64(): String {
        val out = ByteArrayOutputStream()
        // JPEG at quality 80. NO_WRAP keeps the Base64 text on one line with no newlines.
        compress(Bitmap.CompressFormat.JPEG, 80, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * A blank obs_ruta falls back to the id, for example "Ruta 7".
     */
    private fun nombreRuta(ruta: RutaDto): String = ruta.obs_ruta.ifBlank { "Ruta ${ruta.id}" }

    private fun cantidad(value: Double): String =
        if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

    /**
     * Shows the loader while one location is captured, then runs the action with it. Without any
     * fix the capture throws and the action never runs.
     */
    internal suspend fun ejecutarConUbicacionFresca(action: suspend (LocationPayload) -> Unit) {
        showLoading(true)
        // Set after showLoading, because showLoading resets the text to "Cargando…".
        binding.txtOverlayMensaje.text = "Obteniendo tu ubicación…"
        val payload = try {
            capturarUbicacion()
        } finally {
            showLoading(false)
        }
        // The action runs after the loader is hidden, so its own loader or dialogs are not
        // covered.
        action(payload)
    }

    private suspend fun capturarUbicacion(): LocationPayload = suspendCancellableCoroutine { cont ->
        val client = LocationServices.getFusedLocationProviderClient(this)
        // A handler of its own: finishing the capture clears every post on it.
        val captureHandler = Handler(Looper.getMainLooper())
        val token = CancellationTokenSource()
        val callback = Ref.ObjectRef<LocationCallback?>()
        val completed = Ref.BooleanRef()
        val freshReadings = Ref.IntRef()
        val bestFresh = Ref.ObjectRef<Location?>()
        val bestBackup = Ref.ObjectRef<Location?>()
        // Both clocks are recorded because a fix's age is measured on the elapsed clock when the
        // fix has it, and on the wall clock otherwise.
        val startElapsedMs = SystemClock.elapsedRealtime()
        val startWallMs = System.currentTimeMillis()
        // The cancellation cleanup is registered before any request starts, so cancelling the
        // coroutine at any point stops every source.
        cont.invokeOnCancellation(CancelLocationRequest(captureHandler, token, callback, client))

        val listener = LocationCaptureListener(
            startElapsedMs, startWallMs, freshReadings, bestFresh, bestBackup, completed,
            captureHandler, token, callback, client, cont, this,
        )
        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, token.token)
            .addOnSuccessListener(SuccessListenerAdapter { listener(it as Location?) })
            .addOnFailureListener(IgnoreLocationFailure)
        val rememberBackup = RememberBackupLocation(bestBackup, startElapsedMs, startWallMs)
        // The last known fix is used only as a backup candidate. rememberBestBackup drops it when
        // it is over two minutes old.
        client.lastLocation
            .addOnSuccessListener(SuccessListenerAdapter { (it as Location?)?.let(rememberBackup) })
            .addOnFailureListener(IgnoreLocationFailure)
        val updates = SingleLocationCallback(
            startElapsedMs, startWallMs, freshReadings, bestFresh, bestBackup, completed,
            captureHandler, token, callback, client, cont, this,
        )
        // Stored before updates are requested, so finishing can remove this exact callback.
        callback.element = updates
        // Updates every 1000 ms on the main looper. Because every source and timer runs on the
        // main thread, the shared Ref state is not touched concurrently.
        client.requestLocationUpdates(
            LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L).build(),
            updates,
            Looper.getMainLooper(),
        )
        // Minimum-wait check, posted on captureHandler 2.5 s after the touch.
        captureHandler.postDelayed(
            MinimumWaitRunnable(bestFresh, freshReadings, startElapsedMs, completed, captureHandler, token, callback, client, cont, this),
            LOCATION_MIN_WAIT_MS,
        )
        // Deadline task, posted 12 s after the touch.
        captureHandler.postDelayed(
            SingleLocationTimeoutTask(bestFresh, bestBackup, completed, captureHandler, token, callback, client, cont, this),
            LOCATION_DEADLINE_MS,
        )
    }

    private fun showDialog(root: View): AlertDialog {
        val dialog = AlertDialog.Builder(this)
            .setView(root)
            .create()
            .also { safeDialog ->
                safeDialog.setOnShowListener {
                    safeDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    safeDialog.window?.setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                    )
                }
            }
        trackAndShow(dialog)
        // The transparent background and the full-screen size are set right after show as well as
        // in the show listener.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
        )
        return dialog
    }

    /**
     * Counts open dialogs so no live order update lands under one.
     */
    private fun trackAndShow(dialog: AlertDialog) {
        openDialogs++
        dialog.setOnDismissListener { openDialogs-- }
        dialog.show()
    }

    private fun showMessageDialog(title: String, message: String) {
        // A window cannot be added for an activity that is finishing or destroyed, so messages
        // that arrive then are dropped.
        if (isFinishing || isDestroyed) return
        val dialogBinding = DialogMensajeBinding.inflate(layoutInflater)
        dialogBinding.txtTituloMensaje.text = title
        // The text passes through friendlyMessage before it is displayed.
        dialogBinding.txtMensajeModal.text = friendlyMessage(message)
        val dialog = showDialog(dialogBinding.root)
        dialogBinding.btnCerrarMensaje.setOnClickListener { dialog.dismiss() }
    }

    data class Causal(val nombre: String, val detalles: List<String>)

    companion object {
        /**
         * Order matters: spinner positions minus one index this list and each causal's detalles.
         */
        val ENTREGA_CAUSALES = listOf(
            Causal("Cliente ausente", listOf("No hay quien reciba", "No contesta el teléfono", "Pidió volver otro día")),
            Causal("Establecimiento cerrado", listOf("Cerrado en horario de entrega", "Cerrado definitivamente")),
            Causal("Rechazo del cliente", listOf("No hizo el pedido", "Producto en mal estado", "Sin dinero para pagar")),
            Causal("Dirección errada", listOf("Dirección no existe", "Cliente ya no vive ahí", "Dirección incompleta")),
        )

        private val MOTIVOS_POSPONER = listOf(
            "Cliente pide entregar más tarde",
            "Establecimiento cerrado por el momento",
            "Vía o acceso bloqueado",
        )

        /** Novelty types as (codigo, nombre). */
        private val NOVEDAD_TIPOS = listOf(
            "ESPERA" to "Espera prolongada en el cliente",
            "TRAFICO" to "Tráfico o vía cerrada",
            "VEHICULO" to "Falla del vehículo",
            "DESCARGUE" to "Demora en el descargue",
        )

        /**
         * Ends one capture exactly once: stops every request, then resumes with the fix, or with
         * an error when there is none.
         */
        internal fun finishSingleLocation(
            completed: Ref.BooleanRef,
            handler: Handler,
            currentLocationToken: CancellationTokenSource,
            callback: Ref.ObjectRef<LocationCallback?>,
            client: FusedLocationProviderClient,
            cont: CancellableContinuation<LocationPayload>,
            activity: EntregasActivity,
            location: Location?,
        ) {
            // Several sources can reach this point. Only the first one finishes the capture,
            // because resuming a continuation twice throws IllegalStateException.
            if (completed.element) return
            completed.element = true
            // Cleanup happens before resuming, so location updates and posted timers stop whether
            // the result is a fix or an error.
            CancelLocationRequest(handler, currentLocationToken, callback, client).invoke(null)
            if (location == null) {
                // runAction shows this message in the Aviso dialog.
                cont.resumeWithException(
                    IllegalStateException("No fue posible obtener tu ubicación. Verifica que el GPS esté activo e intenta nuevamente.")
                )
                return
            }
            // Speed, bearing and accuracy are null when the fix lacks them. capturada_en formats
            // the fix's epoch time in the device's default time zone, and Locale.US keeps ASCII
            // digits.
            cont.resume(
                LocationPayload(
                    lat = location.latitude,
                    lng = location.longitude,
                    precision_m = if (location.hasAccuracy()) location.accuracy else null,
                    velocidad_m_s = if (location.hasSpeed()) location.speed else null,
                    rumbo_grados = if (location.hasBearing()) location.bearing else null,
                    capturada_en = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(location.time)),
                )
            )
        }
    }
}

/**
 * A fix with no accuracy counts as infinitely poor, so it loses every comparison and never meets
 * the 35 m threshold.
 */
private fun accuracyOf(location: Location): Float =
    if (location.hasAccuracy()) location.accuracy else Float.MAX_VALUE

/**
 * Milliseconds from the fix to the touch, on the elapsed clock when the fix has it, else on the
 * wall clock. Negative means taken after the touch.
 */
private fun ageAtTouchMs(startElapsedMs: Long, startWallMs: Long, location: Location): Long =
    if (location.elapsedRealtimeNanos > 0) startElapsedMs - location.elapsedRealtimeNanos / 1_000_000
    else startWallMs - location.time

/**
 * Example: a touch at elapsed 100000 ms and a fix at elapsed 100800 ms give an age of -800, so the
 * fix counts as fresh. A fix exactly at the touch (age 0) also counts.
 */
internal fun capturedAfterTouch(startElapsedMs: Long, startWallMs: Long, location: Location): Boolean =
    ageAtTouchMs(startElapsedMs, startWallMs, location) <= 0

/**
 * Counts the fresh reading and keeps the most accurate one.
 */
internal fun rememberBestFresh(
    freshReadings: Ref.IntRef,
    bestFresh: Ref.ObjectRef<Location?>,
    startElapsedMs: Long,
    startWallMs: Long,
    location: Location,
) {
    // Every fresh reading is counted, even one less accurate than the current best. The strict "<"
    // keeps the earlier reading on a tie.
    freshReadings.element++
    val current = bestFresh.element
    if (current == null || accuracyOf(location) < accuracyOf(current)) bestFresh.element = location
}

/**
 * Keeps the most accurate earlier fix (the newer on a tie), ignoring fixes older than the backup
 * limit.
 */
internal fun rememberBestBackup(
    bestBackup: Ref.ObjectRef<Location?>,
    startElapsedMs: Long,
    startWallMs: Long,
    location: Location,
) {
    // Example: a fix taken 130 s before the touch has age 130000 > 120000 and is skipped. A fix
    // with a negative age, taken after the touch, passes.
    if (ageAtTouchMs(startElapsedMs, startWallMs, location) > LOCATION_BACKUP_MAX_AGE_MS) return
    val current = bestBackup.element
    if (current == null || accuracyOf(location) < accuracyOf(current) ||
        (accuracyOf(location) == accuracyOf(current) && location.time > current.time)
    ) {
        bestBackup.element = location
    }
}

/**
 * Finishes early with the best fresh fix when it is accurate enough, or when the minimum wait has
 * passed.
 */
internal fun maybeFinishWithFreshCandidate(
    bestFresh: Ref.ObjectRef<Location?>,
    freshReadings: Ref.IntRef,
    startElapsedMs: Long,
    completed: Ref.BooleanRef,
    handler: Handler,
    currentLocationToken: CancellationTokenSource,
    callback: Ref.ObjectRef<LocationCallback?>,
    client: FusedLocationProviderClient,
    cont: CancellableContinuation<LocationPayload>,
    activity: EntregasActivity,
) {
    // With no fresh reading yet, the capture keeps waiting for more readings or the deadline.
    if (freshReadings.element == 0) return
    val fresh = bestFresh.element ?: return
    // Examples: 20 m at 0.8 s finishes at once; 50 m at 1.2 s keeps waiting; the same 50 m fix
    // checked at 2.6 s finishes.
    val waitedMs = SystemClock.elapsedRealtime() - startElapsedMs
    if (accuracyOf(fresh) <= LOCATION_GOOD_ACCURACY_M || waitedMs >= LOCATION_MIN_WAIT_MS) {
        EntregasActivity.finishSingleLocation(
            completed, handler, currentLocationToken, callback, client, cont, activity, fresh,
        )
    }
}
