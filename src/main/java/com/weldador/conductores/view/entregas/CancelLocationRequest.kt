/*
 * Tears down a location capture when called with any throwable or null. It drops every pending
 * message and callback on the handler, cancels the current-location token, and unregisters the
 * update callback.
 */
package com.weldador.conductores.view.entregas

import android.os.Handler
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.jvm.internal.Ref

internal class CancelLocationRequest(
    private val handler: Handler,
    private val currentLocationToken: CancellationTokenSource,
    private val callback: Ref.ObjectRef<LocationCallback?>,
    private val client: FusedLocationProviderClient
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        handler.removeCallbacksAndMessages(null)
        currentLocationToken.cancel()
        // The callback slot may still be empty if updates were never registered. Any exception
        // from removal is swallowed so the teardown still finishes.
        callback.element?.let { registeredCallback ->
            runCatching { client.removeLocationUpdates(registeredCallback) }
        }
    }
}
