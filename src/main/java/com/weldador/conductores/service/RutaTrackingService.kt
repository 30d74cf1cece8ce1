/*
 * Runs a foreground service for an active delivery route. It reports the driver's position to the
 * tracking backend and polls the portal for changes to the route's delivery order or for
 * transfers. Fused location fixes arrive on the main looper, are filtered, and are kept as the
 * latest observation. A coroutine loop on the IO dispatcher wakes every five seconds, checks the
 * day's session, runs the order check and the portal keep-alive, then asks choosePayload whether a
 * fix is due; a failed send is held and retried with growing backoff. Order checks start from that
 * loop, from each fix and from network availability, and one AtomicBoolean lets only one run at a
 * time. Route changes and transfers raise high-priority notifications plus a spoken phrase or a
 * tone.
 */
package com.weldador.conductores.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.weldador.conductores.R
import com.weldador.conductores.model.AppSessionStore
import com.weldador.conductores.model.LocationPayload
import com.weldador.conductores.model.OfflineActionStore
import com.weldador.conductores.model.PortalApiClient
import com.weldador.conductores.model.PortalRepository
import com.weldador.conductores.model.TrackingApiClient
import com.weldador.conductores.model.TrackingRepository
import com.weldador.conductores.view.entregas.EntregasActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Binding returns null, so all work comes from start intents, the location and network callbacks,
 * and the sender loop.
 */
class RutaTrackingService : Service() {
    /**
     * SupervisorJob keeps a failing child, such as a voice or order-check coroutine, from
     * cancelling the sender loop, and IO suits the blocking network calls; onDestroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * True while an order check is running; compareAndSet in checkOrderChangeIfNeeded lets just
     * one caller through when the loop, a location fix and a network callback fire together.
     */
    private val orderCheckInFlight = AtomicBoolean(false)

    private lateinit var sessionStore: AppSessionStore
    private lateinit var trackingRepository: TrackingRepository
    private lateinit var portalApiClient: PortalApiClient
    private lateinit var portalRepository: PortalRepository
    private lateinit var fusedClient: FusedLocationProviderClient
    private lateinit var connectivityManager: ConnectivityManager

    private var networkCallbackRegistered = false

    /**
     * Zero or negative means no route: order checks are skipped and onStartCommand stops the
     * service. Volatile because main-thread callbacks and IO coroutines both read it.
     */
    @Volatile private var routeId: Int = 0
    /**
     * Trimmed again from the session store on every start command and sent with each location
     * upload.
     */
    private var conductorDoc: String = ""

    /**
     * Held so runSenderLoop can tell whether a loop is already active and onDestroy can cancel it.
     */
    private var senderJob: Job? = null

    /**
     * Latest fix that passed isUsableLocation, with the wall-clock time it arrived; choosePayload
     * ignores it once it is more than 75 whole seconds old.
     */
    private var lastObservedLocation: LocationPayload? = null
    private var lastObservedAtMs: Long = 0L

    /**
     * Position and time of the last fix the server accepted; null or zero until the first
     * acceptance, which makes choosePayload send the next fix at once.
     */
    private var lastSentLat: Double? = null
    private var lastSentLng: Double? = null
    private var lastSentAtMs: Long = 0L
    /**
     * Counters capped at 3, updated by updateMotionState from consecutive observations and read by
     * isMoving.
     */
    private var movingReadings: Int = 0
    private var stillReadings: Int = 0

    /**
     * A fix whose upload failed or returned not ok, with its event id, so the retry sends the same
     * fix under the same id; choosePayload returns it ahead of any newer fix.
     */
    private var pendingLocation: LocationPayload? = null
    private var pendingEventId: String? = null

    /**
     * Consecutive send failures; sets the step in scheduleBackoff and goes back to zero after an
     * accepted or soft-rejected send.
     */
    private var failedAttempts: Int = 0
    /**
     * The sender loop does not upload before this wall-clock time; zero lets it send on the next
     * tick.
     */
    private var nextNetworkAttemptAtMs: Long = 0L

    /**
     * Volatile because triggerBackgroundOrderCheck reads it on the main thread while checks update
     * it from IO coroutines.
     */
    @Volatile private var nextOrderCheckAtMs: Long = 0L
    /**
     * Capped at 3, so orderCheckBackoffMs never goes past its longest step.
     */
    private var orderCheckFailures: Int = 0

    private var lastRouteActiveCheckAtMs: Long = 0L
    /**
     * A successful order check also resets this, because that check already contacted the portal,
     * so it postpones the separate keep-alive request.
     */
    private var lastPortalSessionKeepAliveAtMs: Long = 0L

    /**
     * Triggers an immediate order check when a default network becomes available, for example
     * after signal returns, without waiting out the failure backoff.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val now = System.currentTimeMillis()
            // Limits network-driven checks to one per 15 s, so repeated availability callbacks do
            // not flood the portal.
            if (now - lastNetworkOrderCheckAtMs < NETWORK_ORDER_CHECK_MIN_GAP_MS) return
            lastNetworkOrderCheckAtMs = now
            // Clearing the failure count and due time makes the next scheduled check run at once,
            // even if a long backoff was pending.
            orderCheckFailures = 0
            nextOrderCheckAtMs = 0L
            triggerBackgroundOrderCheck(force = true)
        }
    }

    /**
     * Declared after the callback object, but onAvailable can only run after onCreate registers
     * it, by which time this field is set.
     */
    private var lastNetworkOrderCheckAtMs: Long = 0L

    /**
     * Runs on the main looper as requested in startLocationUpdates; it only stores the fix, and
     * the sender loop decides later whether to upload it.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val location = result.lastLocation ?: return
            // Stale or very inaccurate fixes are dropped here, before they can affect the motion
            // counters or be sent.
            if (!isUsableLocation(location)) return
            val payload = location.toPayload()
            // Must run before lastObservedLocation is replaced, because it measures distance from
            // the previous observation to this one.
            updateMotionState(payload)
            lastObservedLocation = payload
            lastObservedAtMs = System.currentTimeMillis()
            // Non-forced, so this only starts a check when nextOrderCheckAtMs has passed; with
            // fixes about every 15 s this also drives checks when the loop's timing drifts.
            triggerBackgroundOrderCheck(force = false)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Builds the clients once per service instance; onStartCommand relies on them and may run
     * several times afterwards.
     */
    override fun onCreate() {
        super.onCreate()
        sessionStore = AppSessionStore(this)
        trackingRepository = TrackingRepository(TrackingApiClient())
        portalApiClient = PortalApiClient(sessionStore)
        portalRepository = PortalRepository(portalApiClient)
        fusedClient = LocationServices.getFusedLocationProviderClient(this)
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A failed registration is tolerated; the flag tells onDestroy whether there is anything
        // to unregister.
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
        } catch (_: Throwable) {
            networkCallbackRegistered = false
        }
        createChannel()
        createOrderChangeChannel()
        createTransferChannel()
        initRouteChangeVoice()
        // Goes foreground straight from onCreate, as a service started with startForegroundService
        // must; the three channels are created first so the notifications have a channel to post
        // to.
        startForeground(NOTIFICATION_ID, buildNotification("Ruta activa \u00b7 rastreo en tiempo real"))
    }

    /**
     * Can run many times for one instance: for the first start, for a new route, or for a sticky
     * restart.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra, or the null intent of a sticky restart, falls back to the stored active
        // route.
        val incomingRouteId = intent?.getIntExtra(EXTRA_RUTA_ID, sessionStore.activeRouteId) ?: sessionStore.activeRouteId
        // A route change resets the per-route retry and order-check state but keeps the last sent
        // position and the motion counters.
        val routeChanged = incomingRouteId != routeId
        if (routeChanged) {
            routeId = incomingRouteId
            // A failed send of the previous route is not retried under the new one.
            pendingLocation = null
            pendingEventId = null
            // The first order check after a route switch is deferred by one full interval instead
            // of running at once.
            nextOrderCheckAtMs = System.currentTimeMillis() + ORDER_CHECK_INTERVAL_MS
            orderCheckFailures = 0
        } else if (routeId <= 0) {
            routeId = incomingRouteId
        }

        // Tracking needs a positive route, a non-blank conductor document and a session valid for
        // today; if any is missing the service stops and asks not to be restarted.
        conductorDoc = sessionStore.conductorDocumento.trim()
        if (routeId <= 0 || conductorDoc.isBlank() || !sessionStore.hasValidSessionToday()) {
            stopSelf()
            return START_NOT_STICKY
        }
        startLocationUpdates()
        // Safe to call on every start: it returns early while the existing loop is still active,
        // so repeated starts never run two loops.
        runSenderLoop()
        // Sticky, so if the system kills the process the service is recreated with a null intent
        // and recovers the route from the session store.
        return START_STICKY
    }

    /**
     * Stops location updates and the network callback before cancelling the loop, so no callback
     * can run against a cancelled scope.
     */
    override fun onDestroy() {
        stopLocationUpdates()
        // The isInitialized check covers a destroy that happens before onCreate finished assigning
        // the manager.
        if (networkCallbackRegistered && this::connectivityManager.isInitialized) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            } catch (_: Throwable) {
            }
            networkCallbackRegistered = false
        }
        senderJob?.cancel()
        try {
            routeChangeTts?.stop()
            routeChangeTts?.shutdown()
        } catch (_: Throwable) {
        }
        routeChangeTts = null
        routeChangeTtsReady = false
        // Cancelling the scope also ends any pending voice, tone-release and order-check
        // coroutines.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Either fine or coarse permission is enough to request updates; with neither, the foreground
     * notification reports the pending permission and no fixes arrive.
     */
    private fun startLocationUpdates() {
        val hasFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Returning here leaves the sender loop running, but choosePayload finds no observation
        // and sends nothing.
        if (!hasFine && !hasCoarse) {
            updateNotification("Ruta activa \u00b7 permiso de ubicaci\u00f3n pendiente")
            return
        }

        try {
            // Asks for a high-accuracy fix about every 15 s, no sooner than every 7.5 s, and lets
            // the provider batch for up to 20 s; it does not wait for an accurate first fix.
            val request = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                LOCATION_INTERVAL_MS,
            ).apply {
                setMinUpdateIntervalMillis(LOCATION_MIN_INTERVAL_MS)
                setMaxUpdateDelayMillis(LOCATION_MAX_DELAY_MS)
                setWaitForAccurateLocation(false)
            }.build()

            // Delivery on the main looper means locationCallback and the fields it writes run on
            // the main thread, while the sender loop reads them on IO threads.
            fusedClient.requestLocationUpdates(
                request,
                locationCallback,
                Looper.getMainLooper(),
            )
            updateNotification("Ruta activa \u00b7 rastreo en tiempo real")
        } catch (_: SecurityException) {
            updateNotification("Ruta activa \u00b7 permiso de ubicaci\u00f3n pendiente")
        } catch (_: Throwable) {
            updateNotification("Ruta activa \u00b7 esperando ubicaci\u00f3n")
        }
    }

    private fun stopLocationUpdates() {
        try {
            if (this::fusedClient.isInitialized) {
                fusedClient.removeLocationUpdates(locationCallback)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Each tick, every five seconds, checks the session, runs the due order check and keep-alive,
     * then uploads at most one fix.
     */
    private fun runSenderLoop() {
        // Guards against a second loop when onStartCommand runs again for the same or a new route.
        if (senderJob?.isActive == true) return
        senderJob = scope.launch {
            while (isActive) {
                val now = System.currentTimeMillis()
                try {
                    // An expired session stops the service from inside the loop; break ends this
                    // tick loop right away.
                    if (!sessionStore.hasValidSessionToday()) {
                        stopSelf()
                        break
                    }

                    // Called without force, so it only contacts the portal when nextOrderCheckAtMs
                    // has passed and no other check is running.
                    checkOrderChangeIfNeeded(now)
                    keepPortalSessionAliveIfNeeded(now)

                    val payload = choosePayload(now)
                    // A due payload still waits while nextNetworkAttemptAtMs, set by backoff or a
                    // soft reject, is in the future.
                    if (payload != null && now >= nextNetworkAttemptAtMs) {
                        sendPayload(payload, eventTypeFor(payload, now))
                    }
                } catch (_: Throwable) {
                    // Any exception in the tick counts as a send failure and pushes the next
                    // upload back by the backoff schedule.
                    scheduleBackoff()
                }

                // The delay sits outside the try, so cancelling the job during the wait ends the
                // loop.
                delay(SENDER_TICK_MS)
            }
        }
    }

    /**
     * At most every 240 s it sends a GET to the portal summary for the current route; the response
     * and any error are ignored.
     */
    private fun keepPortalSessionAliveIfNeeded(now: Long) {
        if (now - lastPortalSessionKeepAliveAtMs < PORTAL_SESSION_KEEPALIVE_MS) return
        // The timestamp is set before the call, so a failed request still waits a full interval
        // before the next attempt.
        lastPortalSessionKeepAliveAtMs = now
        runCatching {
            portalApiClient.get("appconductor/resumen", mapOf("ruta_id" to routeId.toString()))
        }
    }

    /**
     * Reads the server's order version for the route and, comparing it with stored state, detects
     * a transfer away from the driver, newly received transferred invoices, and changes to the row
     * hash, alerting for each.
     */
    private suspend fun checkOrderChangeIfNeeded(now: Long, force: Boolean = false) {
        if (entregasVisible) return
        if (routeId <= 0) return
        // force bypasses only the due time; visibility, the route id and the in-flight flag still
        // apply.
        if (!force && now < nextOrderCheckAtMs) return
        // Atomically claims the in-flight flag; the finally block releases it on every path,
        // including the early returns below.
        if (!orderCheckInFlight.compareAndSet(false, true)) return

        try {
            val version = portalRepository.ordenVersion(routeId)
            // Checked again after the network call because the deliveries screen may have opened
            // in the meantime; the result is then discarded and the next check simply rescheduled.
            if (entregasVisible) {
                nextOrderCheckAtMs = now + ORDER_CHECK_INTERVAL_MS
                return
            }
            // A route transferred away raises an alert, clears the stored snapshot and stops
            // tracking; a blank server message is replaced by the default text.
            if (version.transferida) {
                val transferMessage = version.mensaje_transferencia?.trim()?.takeIf { it.isNotBlank() }
                    ?: "Esta ruta fue transferida a otro conductor. No realices m\u00e1s gestiones sobre ella."
                showBackgroundTransferAlert(transferMessage, received = false)
                sessionStore.clearOrderMonitorSnapshot()
                stopSelf()
                return
            }
            // Transfer event ids only alert when they are larger than the stored one, and the id
            // is saved before alerting, so each event is announced once; for example, stored 4 and
            // received 5 alerts, while a repeated 5 does not.
            val transferEventId = version.transferencia_evento_id ?: 0
            val previousTransferEventId = sessionStore.getTransferEventId(routeId)
            if (transferEventId > 0 && transferEventId > previousTransferEventId) {
                val transferMessage = version.transferencia_evento_mensaje?.trim()?.takeIf { it.isNotBlank() }
                    ?: "Recibiste facturas transferidas. Fueron agregadas al final de tu ruta actual."
                sessionStore.saveTransferEventId(routeId, transferEventId)
                sessionStore.markPendingTransferNotice(routeId, transferMessage)
                showBackgroundTransferAlert(transferMessage, received = true)
            }
            // The first snapshot for a route, or one with a blank hash, is stored as a baseline
            // without an alert; after that only a non-blank hash that differs from the stored one
            // counts as a change.
            val nextHash = version.row_hash?.trim().orEmpty()
            val snapshot = sessionStore.getOrderMonitorSnapshot(routeId)
            if (snapshot == null || snapshot.rowHash.isBlank()) {
                sessionStore.saveOrderMonitorSnapshot(routeId, nextHash, version.orden)
            } else {
                // Example: stored "a1" and received "b2" sets the pending flag and alerts. A blank
                // hash is stored without alerting, so the next non-blank hash becomes a new
                // baseline.
                val changed = nextHash.isNotBlank() && nextHash != snapshot.rowHash
                sessionStore.saveOrderMonitorSnapshot(routeId, nextHash, version.orden)
                if (changed) {
                    sessionStore.markPendingOrderChange(routeId)
                    showBackgroundOrderChangeAlert()
                }
            }
            // On success the failure count resets and the next check is due one interval from now,
            // measured after the request returned.
            orderCheckFailures = 0
            nextOrderCheckAtMs = System.currentTimeMillis() + ORDER_CHECK_INTERVAL_MS
            lastPortalSessionKeepAliveAtMs = System.currentTimeMillis()
        } catch (_: Throwable) {
            // Failures back off to 2, 5 and then 10 minutes, and stay at 10 minutes because the
            // count stops at 3.
            orderCheckFailures = (orderCheckFailures + 1).coerceAtMost(3)
            nextOrderCheckAtMs = System.currentTimeMillis() + orderCheckBackoffMs(orderCheckFailures)
        } finally {
            // Released in finally so an exception or early return can never leave checks blocked.
            orderCheckInFlight.set(false)
        }
    }

    /**
     * Starts an order check from a callback on its own coroutine, holding a partial wake lock so
     * the device stays awake during the request.
     */
    private fun triggerBackgroundOrderCheck(force: Boolean) {
        if (entregasVisible || routeId <= 0) return
        val now = System.currentTimeMillis()
        if (!force && now < nextOrderCheckAtMs) return
        // These pre-checks only avoid launching a coroutine needlessly; the compareAndSet inside
        // checkOrderChangeIfNeeded is what keeps checks from overlapping.
        if (orderCheckInFlight.get()) return
        scope.launch {
            var wakeLock: PowerManager.WakeLock? = null
            try {
                val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
                // Not reference counted, so a single release frees it, and the 20 s timeout frees
                // it even if the release is never reached; if the lock cannot be created, the
                // check runs without one.
                wakeLock = try {
                    powerManager?.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "$packageName:route-order-monitor",
                    )?.apply {
                        setReferenceCounted(false)
                        acquire(ORDER_CHECK_WAKELOCK_MS)
                    }
                } catch (_: Throwable) {
                    null
                }
                // The time is read again inside the coroutine, since it may start later than the
                // moment the trigger was evaluated.
                checkOrderChangeIfNeeded(System.currentTimeMillis(), force = force)
            } finally {
                try {
                    if (wakeLock?.isHeld == true) wakeLock.release()
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Posts the order-change notification when allowed and then always announces it by voice or
     * tone, even without notification permission.
     */
    private fun showBackgroundOrderChangeAlert() {
        // POST_NOTIFICATIONS is a runtime permission only on Android 13 and later; older versions
        // can always post.
        val canNotify = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

        if (canNotify) {
            try {
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val intent = Intent(this, EntregasActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                // The request code matches this alert's notification id, so its PendingIntent
                // stays separate from the transfer alert's; FLAG_IMMUTABLE is required on Android
                // 12 and later.
                val contentIntent = PendingIntent.getActivity(
                    this,
                    ORDER_CHANGE_NOTIFICATION_ID,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                // Posted under a fixed id, so a new change replaces the previous notification, and
                // setOnlyAlertOnce(false) makes each replacement sound and vibrate again.
                val notification = NotificationCompat.Builder(this, ORDER_CHANGE_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_app_badge)
                    .setContentTitle("Cambio de siguiente destino")
                    .setContentText("Han cambiado tu siguiente destino. Revisa la aplicación de transportes.")
                    .setStyle(NotificationCompat.BigTextStyle().bigText("Han cambiado tu siguiente destino. Revisa la aplicación de transportes."))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(false)
                    .build()
                // Failures while posting are swallowed so the voice announcement below still runs.
                manager.notify(ORDER_CHANGE_NOTIFICATION_ID, notification)
            } catch (_: Throwable) {
            }
        }

        announceRouteChangeByVoice()
    }

    /**
     * Same flow as the order-change alert on the transfer channel; received picks the title and
     * the spoken text, and message becomes the body.
     */
    private fun showBackgroundTransferAlert(message: String, received: Boolean) {
        val canNotify = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
        if (canNotify) {
            try {
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val intent = Intent(this, EntregasActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                val contentIntent = PendingIntent.getActivity(
                    this,
                    TRANSFER_NOTIFICATION_ID,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                val notification = NotificationCompat.Builder(this, TRANSFER_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_app_badge)
                    .setContentTitle(if (received) "Transferencia de ruta recibida" else "Ruta transferida")
                    .setContentText(message)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(false)
                    .build()
                manager.notify(TRANSFER_NOTIFICATION_ID, notification)
            } catch (_: Throwable) {
            }
        }
        // Runs whether or not the notification was posted.
        announceTransferByVoice(received)
    }

    /**
     * Speaks one of two fixed phrases when the voice engine is ready; otherwise plays a short
     * acknowledgement tone.
     */
    private fun announceTransferByVoice(received: Boolean) {
        val text = if (received) {
            "Has recibido una transferencia de ruta. Las nuevas facturas fueron agregadas al final de tu secuencia. Revisa la aplicación de transportes."
        } else {
            "Tu ruta fue transferida a otro conductor. No realices m\u00e1s gestiones en esta ruta."
        }
        // A 10 s partial wake lock keeps the device awake through the 650 ms delay and the start
        // of speech; it is released right after speak is called.
        if (routeChangeTtsReady) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
            val wakeLock: PowerManager.WakeLock? = try {
                powerManager?.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "$packageName:route-transfer",
                )?.apply {
                    setReferenceCounted(false)
                    acquire(10_000L)
                }
            } catch (_: Throwable) {
                null
            }
            scope.launch(Dispatchers.Main) {
                delay(650)
                try {
                    // QUEUE_FLUSH drops any phrase still queued or speaking, so a newer alert
                    // replaces an older one.
                    routeChangeTts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "route-transfer-bg")
                } catch (_: Throwable) {
                }
                try {
                    if (wakeLock?.isHeld == true) wakeLock.release()
                } catch (_: Throwable) {
                }
            }
            return
        }
        // Without a usable voice, fall back to a short tone.
        try {
            // Tone at volume 85 on the notification stream for 450 ms; the generator is released
            // 700 ms later, after the tone has finished.
            val beep = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85)
            beep.startTone(ToneGenerator.TONE_PROP_ACK, 450)
            scope.launch(Dispatchers.Main) {
                delay(700)
                try { beep.release() } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * The channel is created only if absent, so an existing channel keeps the settings it already
     * has.
     */
    private fun createTransferChannel() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(TRANSFER_CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                TRANSFER_CHANNEL_ID,
                "Transferencias de ruta",
                NotificationManager.IMPORTANCE_HIGH,
            )
            channel.description = "Avisa cuando una ruta o sus facturas son transferidas entre conductores."
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.enableVibration(true)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Written only by the voice engine's init callback; until it reports a supported Spanish
     * voice, announcements fall back to the tone.
     */
    private var routeChangeTtsReady: Boolean = false
    private var routeChangeTts: TextToSpeech? = null

    /**
     * Creates the voice engine, whose init callback runs later; a constructor failure leaves no
     * engine and the tone fallback in place.
     */
    private fun initRouteChangeVoice() {
        try {
            routeChangeTts = TextToSpeech(applicationContext) { status ->
                routeChangeTtsReady = false
                if (status != TextToSpeech.SUCCESS) return@TextToSpeech
                // Reads the field inside the callback; if the engine was already cleared, it stays
                // not ready.
                val tts = routeChangeTts ?: return@TextToSpeech
                try {
                    tts.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                } catch (_: Throwable) {
                }
                // Prefer Colombian Spanish, fall back to Spain Spanish.
                var language = tts.setLanguage(Locale("es", "CO"))
                if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
                    language = tts.setLanguage(Locale("es", "ES"))
                }
                // Ready only when one of the two Spanish locales is usable; the slightly slower
                // speech rate is applied only then.
                routeChangeTtsReady = language != TextToSpeech.LANG_MISSING_DATA && language != TextToSpeech.LANG_NOT_SUPPORTED
                if (routeChangeTtsReady) {
                    try { tts.setSpeechRate(0.95f) } catch (_: Throwable) {}
                }
            }
        } catch (_: Throwable) {
            routeChangeTts = null
            routeChangeTtsReady = false
        }
    }

    /**
     * Same voice-or-tone flow as the transfer announcement, with the order-change phrase and its
     * own wake-lock tag and utterance id.
     */
    private fun announceRouteChangeByVoice() {
        if (routeChangeTtsReady) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
            val wakeLock: PowerManager.WakeLock? = try {
                powerManager?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:order-change")?.apply {
                    setReferenceCounted(false)
                    acquire(10_000L)
                }
            } catch (_: Throwable) {
                null
            }
            scope.launch(Dispatchers.Main) {
                delay(650)
                try {
                    routeChangeTts?.speak(
                        "Han cambiado tu siguiente destino. Revisa la pantalla de la aplicación de transportes.",
                        TextToSpeech.QUEUE_FLUSH,
                        null,
                        "route-order-change-bg",
                    )
                } catch (_: Throwable) {
                }
                try {
                    if (wakeLock?.isHeld == true) wakeLock.release()
                } catch (_: Throwable) {
                }
            }
            return
        }
        // Without a usable voice, fall back to a short tone.
        try {
            val beep = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85)
            beep.startTone(ToneGenerator.TONE_PROP_ACK, 450)
            scope.launch(Dispatchers.Main) {
                delay(700)
                try { beep.release() } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Created only when absent; high importance lets these alerts sound and appear as pop-ups,
     * unlike the low-importance tracking channel.
     */
    private fun createOrderChangeChannel() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(ORDER_CHANGE_CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                ORDER_CHANGE_CHANNEL_ID,
                "Cambios de siguiente destino",
                NotificationManager.IMPORTANCE_HIGH,
            )
            channel.description = "Avisa cuando administración cambia la factura que el conductor debe entregar a continuación."
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.enableVibration(true)
            manager.createNotificationChannel(channel)
        }
    }

    // A failed send is retried first; otherwise the latest fix is sent once enough time or distance has passed.
    private fun choosePayload(now: Long): LocationPayload? {
        // A pending retry wins over any newer fix, so uploads stay strictly in order until it is
        // accepted or soft-rejected.
        pendingLocation?.let { return it }

        val current = lastObservedLocation ?: return null
        // Integer seconds: an observation 75.9 s old still counts as 75 and passes, while one 76 s
        // old is skipped.
        if ((now - lastObservedAtMs) / 1_000L > MAX_OBSERVED_AGE_SECONDS) return null
        val lastLat = lastSentLat
        val lastLng = lastSentLng
        // Nothing accepted yet, so the first fresh fix is sent at once.
        if (lastSentAtMs == 0L || lastLat == null || lastLng == null) {
            return current
        }

        val elapsedSeconds = (now - lastSentAtMs) / 1_000L
        val distance = haversineMeters(lastLat, lastLng, current.lat, current.lng)
        // The distance threshold is 110% of the reported precision, between 30 and 140 m:
        // precision 50 gives 55 m, no precision gives 88 m, and precision 200 is capped at 140 m.
        val dynamicDistance = max(
            BASE_DISTANCE_METERS,
            min(140.0, (current.precision_m?.toDouble() ?: 80.0) * 1.1),
        )
        val isMoving = isMoving(current, distance, dynamicDistance)

        // A moving vehicle sends every 45 s; a still one sends a keep-alive every 300 s.
        val shouldSendNormal = if (isMoving) {
            elapsedSeconds >= MOVING_SEND_SECONDS
        } else {
            elapsedSeconds >= STILL_KEEPALIVE_SECONDS
        }
        // A jump of 90 m or more forces a send after 30 s. Example: 35 s since the last send and
        // 100 m away sends now, although the 45 s moving interval has not passed.
        val shouldSendByDistance = distance >= FORCE_DISTANCE_METERS && elapsedSeconds >= MIN_FORCE_SEND_SECONDS

        return if (shouldSendNormal || shouldSendByDistance) current else null
    }

    /**
     * Labels an upload: the first one ever is "heartbeat". After that, "keepalive" is used when
     * not moving or when more than 300 s have passed, and "heartbeat" otherwise.
     */
    private fun eventTypeFor(payload: LocationPayload, now: Long): String {
        // For the moving test it uses the fixed 30 m threshold instead of the precision-based one
        // in choosePayload.
        if (lastSentAtMs == 0L) return "heartbeat"
        val elapsedSeconds = (now - lastSentAtMs) / 1_000L
        val distance = if (lastSentLat != null && lastSentLng != null) {
            haversineMeters(lastSentLat!!, lastSentLng!!, payload.lat, payload.lng)
        } else {
            0.0
        }
        val isMoving = isMoving(payload, distance, BASE_DISTANCE_METERS)
        // Example: last send 50 s ago, 40 m away, so moving gives "heartbeat"; 2 m away with no
        // speed and no moving readings gives "keepalive".
        return if (!isMoving || elapsedSeconds > STILL_KEEPALIVE_SECONDS) "keepalive" else "heartbeat"
    }

    /**
     * Uploads one fix and updates the retry state from the result, so the next tick knows whether
     * to retry, wait or send fresh data.
     */
    private suspend fun sendPayload(payload: LocationPayload, eventType: String) {
        // Reuses the id of a pending retry; otherwise creates a new id whose prefix carries the
        // event type.
        val eventId = pendingEventId ?: OfflineActionStore.newEventId("tracking_$eventType")
        runCatching {
            trackingRepository.registrarUbicacion(
                routeId,
                conductorDoc,
                payload,
                eventType,
                eventId,
            )
        }.onSuccess { response ->
            if (!response.ok) {
                // An explicit not-ok reply is handled like a network failure: keep the fix and id,
                // and back off.
                pendingLocation = payload
                pendingEventId = eventId
                scheduleBackoff()
                updateNotification("Ruta activa \u00b7 reintentando sincronizaci\u00f3n")
            } else if (response.accepted) {
                rememberSent(payload)
                pendingLocation = null
                pendingEventId = null
                failedAttempts = 0
                nextNetworkAttemptAtMs = 0L
                updateNotification("Ruta activa \u00b7 ubicación sincronizada")
            } else {
                // Rejected by the server without an error: drop this fix and wait before the next one.
                pendingLocation = null
                pendingEventId = null
                failedAttempts = 0
                nextNetworkAttemptAtMs = System.currentTimeMillis() + softRejectDelay(response.reason)
                updateNotification("Ruta activa \u00b7 esperando mejor ubicación")
            }
        }.onFailure {
            pendingLocation = payload
            pendingEventId = eventId
            scheduleBackoff()
            updateNotification("Ruta activa \u00b7 sin se\u00f1al, se reintentará autom\u00e1tico")
        }
    }

    /**
     * Counts motion between consecutive observations, not against the last sent fix. The threshold
     * is 90% of precision, clamped to 25 to 80 m: precision 20 gives 25 m, 60 gives 54 m, and no
     * precision gives 72 m.
     */
    private fun updateMotionState(current: LocationPayload) {
        val last = lastObservedLocation ?: return
        val distance = haversineMeters(last.lat, last.lng, current.lat, current.lng)
        val speed = current.velocidad_m_s ?: 0.0f
        val dynamicDistance = max(25.0, min(80.0, (current.precision_m?.toDouble() ?: 80.0) * 0.9))
        // A speed of at least 0.8 m/s or a jump past the threshold counts as a moving reading and
        // clears the still streak.
        if (speed >= SPEED_MOVING_M_S || distance >= dynamicDistance) {
            movingReadings = min(3, movingReadings + 1)
            stillReadings = 0
        } else {
            stillReadings = min(3, stillReadings + 1)
            // Moving is cleared only after three still readings in a row, so a single moving
            // reading keeps isMoving true through up to two later still readings.
            if (stillReadings >= 3) {
                movingReadings = 0
            }
        }
    }

    /**
     * Any one signal is enough: reported speed of at least 0.8 m/s, a recent moving reading, or
     * distance from the last sent fix at or above the given threshold.
     */
    private fun isMoving(payload: LocationPayload, distanceFromLastSent: Double, dynamicDistance: Double): Boolean {
        return (payload.velocidad_m_s ?: 0.0f) >= SPEED_MOVING_M_S ||
            movingReadings >= 1 ||
            distanceFromLastSent >= dynamicDistance
    }

    /**
     * Uses the wall-clock time of acceptance, not the fix's own timestamp, for later elapsed-time
     * checks.
     */
    private fun rememberSent(payload: LocationPayload) {
        lastSentAtMs = System.currentTimeMillis()
        lastSentLat = payload.lat
        lastSentLng = payload.lng
    }

    /**
     * Each failure pushes the next send back further: 30 s, then 60 s, then 120 s, then 300 s for
     * every further failure.
     */
    private fun scheduleBackoff() {
        failedAttempts += 1
        val delayMs = when (failedAttempts) {
            1 -> 30_000L
            2 -> 60_000L
            3 -> 120_000L
            else -> 300_000L
        }
        nextNetworkAttemptAtMs = System.currentTimeMillis() + delayMs
    }

    /**
     * A bad_accuracy rejection waits 45 s; rate_limited, any other reason and null wait 30 s.
     */
    private fun softRejectDelay(reason: String?): Long {
        return when (reason) {
            "rate_limited" -> 30_000L
            "bad_accuracy" -> 45_000L
            else -> 30_000L
        }
    }

    /**
     * Rejects a fix older than 90 s by the wall clock, or one that reports an accuracy radius
     * above 220 m; a fix with no accuracy value is accepted.
     */
    private fun isUsableLocation(location: Location): Boolean {
        val ageMs = System.currentTimeMillis() - location.time
        if (ageMs > MAX_RAW_LOCATION_AGE_MS) return false
        if (location.hasAccuracy() && location.accuracy > MAX_ACCEPTED_ACCURACY_M) return false
        return true
    }

    /**
     * Values the Location lacks become null in the payload.
     */
    private fun Location.toPayload(): LocationPayload {
        // The timestamp is formatted in the device's default time zone, and a new formatter is
        // built for each fix.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return LocationPayload(
            latitude,
            longitude,
            if (hasAccuracy()) accuracy else null,
            if (hasSpeed()) speed else null,
            if (hasBearing()) bearing else null,
            sdf.format(Date(time)),
        )
    }

    /**
     * Builds the ongoing tracking notification on the low-importance channel; setOnlyAlertOnce
     * keeps status updates silent.
     */
    private fun buildNotification(content: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Portal Conductores")
            .setContentText(content)
            .setSmallIcon(R.drawable.ic_app_badge)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Reposting under the foreground id replaces the text of the service's own notification
     * instead of adding a new one.
     */
    private fun updateNotification(content: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification(content))
    }

    private fun createChannel() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Rastreo de ruta",
                NotificationManager.IMPORTANCE_LOW,
            )
            channel.description = "Envía la ubicación del vehículo mientras la ruta está iniciada."
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Great-circle distance on a sphere; for example, 0.001 degrees of latitude is about 111 m.
     */
    private fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val earthRadius = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2.0) * sin(dLat / 2.0) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2.0) * sin(dLng / 2.0)
        // atan2 keeps the angle accurate for very small separations, which are typical between
        // consecutive fixes.
        val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
        return earthRadius * c
    }

    companion object {
        private const val CHANNEL_ID = "portal_conductores_ruta"
        private const val NOTIFICATION_ID = 4807
        private const val ORDER_CHANGE_CHANNEL_ID = "portal_conductores_order_change"
        private const val ORDER_CHANGE_NOTIFICATION_ID = 4811
        private const val TRANSFER_CHANNEL_ID = "portal_conductores_route_transfer"
        private const val TRANSFER_NOTIFICATION_ID = 4812
        /**
         * Names ending in _MS are milliseconds; the _SECONDS values are compared against whole
         * elapsed seconds from integer division.
         */
        private const val ORDER_CHECK_INTERVAL_MS = 15_000L
        private const val ORDER_CHECK_WAKELOCK_MS = 20_000L
        private const val NETWORK_ORDER_CHECK_MIN_GAP_MS = 15_000L
        private const val PORTAL_SESSION_KEEPALIVE_MS = 240_000L
        private const val LOCATION_INTERVAL_MS = 15_000L
        private const val LOCATION_MIN_INTERVAL_MS = 7_500L
        private const val LOCATION_MAX_DELAY_MS = 20_000L
        private const val SENDER_TICK_MS = 5_000L
        private const val MAX_RAW_LOCATION_AGE_MS = 90_000L
        private const val MAX_OBSERVED_AGE_SECONDS = 75L
        private const val MAX_ACCEPTED_ACCURACY_M = 220f
        private const val MOVING_SEND_SECONDS = 45L
        private const val STILL_KEEPALIVE_SECONDS = 300L
        private const val MIN_FORCE_SEND_SECONDS = 30L
        private const val BASE_DISTANCE_METERS = 30.0
        private const val FORCE_DISTANCE_METERS = 90.0
        private const val SPEED_MOVING_M_S = 0.8f

        // While the deliveries screen is shown, it handles order changes itself.
        @Volatile
        private var entregasVisible: Boolean = false

        /**
         * Kept in the companion, so the flag outlives any one service instance and is shared by
         * all of them.
         */
        fun setEntregasVisible(visible: Boolean) {
            entregasVisible = visible
        }

        fun isEntregasVisible(): Boolean = entregasVisible

        /**
         * Delay before the next order check after the given number of consecutive failures.
         */
        private fun orderCheckBackoffMs(failures: Int): Long = when (failures) {
            1 -> 120_000L
            2 -> 300_000L
            else -> 600_000L
        }
        private const val EXTRA_RUTA_ID = "extra_ruta_id"

        /**
         * startForegroundService requires the service to call startForeground soon after, which
         * onCreate does.
         */
        fun start(context: Context, rutaId: Int) {
            val intent = Intent(context, RutaTrackingService::class.java).apply {
                putExtra(EXTRA_RUTA_ID, rutaId)
            }
            // A second call while the service runs goes to onStartCommand on the same instance,
            // which applies the new route id.
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Stopping runs onDestroy, which removes location updates, unregisters the network
         * callback and shuts down the voice engine.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, RutaTrackingService::class.java))
        }
    }
}
