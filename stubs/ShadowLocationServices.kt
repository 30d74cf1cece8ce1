// Stands in for Google Play services' fused location provider (and the phone's GPS) under Robolectric: LocationServices
// hands out a client that serves the positions a run gives to Android's LocationManager (GPS_PROVIDER).
package com.weldador.conductores.stubs

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        private val updates = HashMap<LocationCallback, LocationListener>()

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = client(context)

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = client(activity)

        private fun client(context: Context): FusedLocationProviderClient {
            val manager = context.getSystemService(LocationManager::class.java)!!
            val gps = LocationManager.GPS_PROVIDER
            val type = FusedLocationProviderClient::class.java
            return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
                val a = args.orEmpty()
                // Any method not matched below, such as flushLocations or setMockMode, throws
                // here, whereas the real client serves it.
                when {
                    // Only the GPS provider's last known position is read here, whereas the real
                    // client fuses GPS, network and other sources.
                    method.name == "getLastLocation" && a.isEmpty() -> Tasks.forResult(manager.getLastKnownLocation(gps))
                    method.name == "getCurrentLocation" -> {
                        // The priority at a[0] is ignored here, unlike the real client, which uses
                        // it to choose among sources.
                        val token = a[1] as CancellationToken?
                        val source = if (token != null) TaskCompletionSource<Location?>(token) else TaskCompletionSource()
                        val signal = CancellationSignal()
                        token?.onCanceledRequested { signal.cancel() }
                        manager.getCurrentLocation(gps, signal, context.mainExecutor) { source.trySetResult(it) }
                        source.task
                    }
                    method.name == "requestLocationUpdates" && a.size == 3 && a[1] is LocationCallback -> {
                        val callback = a[1] as LocationCallback
                        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
                        synchronized(updates) { updates.put(callback, listener) }?.let { manager.removeUpdates(it) }
                        // Every position the run gives is forwarded: the run sets the pace, not the request's interval.
                        manager.requestLocationUpdates(gps, 0L, 0f, listener, a[2] as Looper? ?: Looper.getMainLooper())
                        Tasks.forResult<Void>(null)
                    }
                    method.name == "removeLocationUpdates" && a.size == 1 && a[0] is LocationCallback -> {
                        synchronized(updates) { updates.remove(a[0]) }?.let { manager.removeUpdates(it) }
                        Tasks.forResult<Void>(null)
                    }
                    method.name == "equals" -> proxy === a[0]
                    method.name == "hashCode" -> System.identityHashCode(proxy)
                    method.name == "toString" -> "FusedLocationProviderClient stand-in"
                    else -> throw UnsupportedOperationException("FusedLocationProviderClient.${method.name} has no stand-in")
                }
            } as FusedLocationProviderClient
        }
    }
}
