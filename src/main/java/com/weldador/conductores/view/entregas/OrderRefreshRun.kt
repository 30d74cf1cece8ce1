/*
 * Runs a silent order refresh and schedules the next one from its result.
 */
package com.weldador.conductores.view.entregas

import android.os.SystemClock

internal suspend fun EntregasActivity.orderRefreshRun() {
    // Clears the in-flight flag even if the refresh throws, then rethrows.
    val updated = try { controller.actualizarOrdenSilencioso() } catch (t: Throwable) { orderRefreshInFlight = false; throw t }
    orderRefreshInFlight = false
    // The recovery check runs at most once every 60 s, and only while offline items wait and
    // internet is validated.
    if (!connectivityRecoveryInProgress && offlineStore.count() > 0 && offlineStore.hasValidatedInternet()) { val now = SystemClock.elapsedRealtime(); if (now - lastServerRecoveryCheckMs >= 60_000L || lastServerRecoveryCheckMs == 0L) { lastServerRecoveryCheckMs = now; controller.onServerRecoveryCheck() } }
    val delay = when (updated) {
        true -> { orderRefreshFailureCount = 0; ORDER_REFRESH_MS }
        // The counter caps at 3, so the backoff input stops growing after three straight failures.
        false -> { orderRefreshFailureCount = (orderRefreshFailureCount + 1).coerceAtMost(3); orderRefreshBackoffMs(orderRefreshFailureCount) }
        null -> ORDER_REFRESH_MS
    }
    scheduleNextOrderRefresh(delay)
}
