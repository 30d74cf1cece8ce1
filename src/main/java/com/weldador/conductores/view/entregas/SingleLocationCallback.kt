/*
 * A LocationCallback that classifies every location in each delivered batch and then runs one
 * completion check. It is built from the same Ref boxes, handler, token, client and continuation
 * as LocationCaptureListener. A reading that arrives here therefore updates the same best-fresh,
 * best-backup and count state as one arriving there.
 */
package com.weldador.conductores.view.entregas

import android.location.Location
import android.os.Handler
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.CancellationTokenSource
import com.weldador.conductores.model.LocationPayload
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class SingleLocationCallback(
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
) : LocationCallback() {
    /**
     * An empty batch stores nothing but still reaches the completion check below.
     */
    override fun onLocationResult(result: LocationResult) {
        // Readings taken after the capture started count as fresh; older ones only as backup.
        result.locations.forEach { candidate ->
            if (capturedAfterTouch(captureStartedElapsedMs, captureStartedWallMs, candidate)) {
                rememberBestFresh(
                    freshReadings,
                    bestFresh,
                    captureStartedElapsedMs,
                    captureStartedWallMs,
                    candidate
                )
            } else {
                rememberBestBackup(
                    bestBackup,
                    captureStartedElapsedMs,
                    captureStartedWallMs,
                    candidate
                )
            }
        }
        // This check runs once per batch rather than once per reading. With a batch of three
        // readings, all three are stored before the capture can finish, so a later reading in the
        // batch is never dropped because an earlier one ended it.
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
