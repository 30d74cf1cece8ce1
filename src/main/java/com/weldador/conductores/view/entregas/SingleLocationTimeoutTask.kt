/*
 * Timeout runnable for a single location request. It reads the best locations gathered so far
 * through shared Ref holders and passes one to EntregasActivity.finishSingleLocation. That call
 * also gets the completion flag, handler, cancellation token, callback holder, client, activity
 * and the continuation awaiting a LocationPayload.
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

// Se invoca al vencer el plazo: usa el mejor fix fresco si llegó, o cae a la ubicación de respaldo.
internal class SingleLocationTimeoutTask(
    private val bestFresh: Ref.ObjectRef<Location?>,
    private val bestBackup: Ref.ObjectRef<Location?>,
    private val completed: Ref.BooleanRef,
    private val handler: Handler,
    private val currentLocationToken: CancellationTokenSource,
    private val callback: Ref.ObjectRef<LocationCallback?>,
    private val client: FusedLocationProviderClient,
    private val cont: CancellableContinuation<LocationPayload>,
    private val activity: EntregasActivity
) : Runnable {

    override fun run() {
        // The value is read when run executes, not when the task is built, so any fix stored
        // before the timeout is used.
        val fresh = bestFresh.element
        if (fresh != null) {
            EntregasActivity.finishSingleLocation(completed,
                handler,
                currentLocationToken,
                callback,
                client,
                cont,
                activity,
                fresh)
        } else {
            // The backup may still be null here, and it is passed on as is.
            val backup = bestBackup.element
            EntregasActivity.finishSingleLocation(completed,
                handler,
                currentLocationToken,
                callback,
                client,
                cont,
                activity,
                backup
            )
        }
    }
}
