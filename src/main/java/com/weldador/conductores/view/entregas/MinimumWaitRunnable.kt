/*
 * A Runnable that repeats the listeners' completion check with no new reading. It only uses the
 * elapsed-realtime start, not the wall-clock one. So the outcome depends only on what has already
 * been stored in bestFresh and freshReadings at the moment it runs.
 */
package com.weldador.conductores.view.entregas

import android.location.Location
import android.os.Handler
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.tasks.CancellationTokenSource
import com.weldador.conductores.model.LocationPayload
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class MinimumWaitRunnable(
    private val bestFresh: Ref.ObjectRef<Location?>,
    private val freshReadings: Ref.IntRef,
    private val captureStartedElapsedMs: Long,
    private val completed: Ref.BooleanRef,
    private val handler: Handler,
    private val currentLocationToken: CancellationTokenSource,
    private val callback: Ref.ObjectRef<LocationCallback?>,
    private val client: FusedLocationProviderClient,
    private val cont: CancellableContinuation<LocationPayload>,
    private val activity: EntregasActivity
) : Runnable {
    override fun run() {
        // Nothing is recorded here. If no fresh reading has been stored yet, the check sees the
        // same empty state the listeners left.
        maybeFinishWithFreshCandidate(
            bestFresh,
            freshReadings,
            captureStartedElapsedMs,
            completed,
            handler,
            currentLocationToken,
            callback,
            client,
            cont,
            activity
        )
    }
}
