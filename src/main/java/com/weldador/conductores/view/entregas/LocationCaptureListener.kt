/*
 * Handles one optional location reading during a capture and then checks whether the capture can
 * finish. The mutable state lives in Ref boxes: freshReadings, bestFresh, bestBackup, completed
 * and callback. Any object built with the same boxes sees the same values. The capture start is
 * given both as elapsed-realtime and as wall-clock milliseconds, so a reading's age can be judged
 * either way.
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

internal class LocationCaptureListener(
    private val captureStartedElapsedMs: Long,
    private val captureStartedWallMs: Long,
    private val freshReadings: Ref.IntRef,
    private val bestFresh: Ref.ObjectRef<Location?>,
    private val bestBackup: Ref.ObjectRef<Location?>,
    private val completed: Ref.BooleanRef,
    private val handler: Handler,
    private val currentLocationToken: CancellationTokenSource,
    private val callback: Ref.ObjectRef<LocationCallback?>,
    private val client: FusedLocationProviderClient,
    private val cont: CancellableContinuation<LocationPayload>,
    private val activity: EntregasActivity
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        // A null reading changes nothing and skips the completion check entirely.
        location ?: return
        // Readings taken after the capture started count as fresh; older ones only as backup.
        if (capturedAfterTouch(captureStartedElapsedMs, captureStartedWallMs, location)) {
            rememberBestFresh(
                freshReadings,
                bestFresh,
                captureStartedElapsedMs,
                captureStartedWallMs,
                location
            )
        } else {
            rememberBestBackup(
                bestBackup,
                captureStartedElapsedMs,
                captureStartedWallMs,
                location
            )
        }
        // The check runs after every non-null reading, even one stored only as backup. It gets the
        // completed flag plus the same handler, token, callback and client that
        // CancelLocationRequest tears down.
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
