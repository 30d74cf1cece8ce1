/*
 * Queues background uploads of stored sync diagnostics through WorkManager, using one periodic
 * request every 15 minutes and one immediate one-time request under fixed unique names. Both
 * requests run only on a connected network and retry with exponential backoff starting at 30
 * seconds.
 */
package com.weldador.conductores.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object OfflineDiagnosticScheduler {
    private const val PERIODIC_WORK = "portal_conductores_diagnosticos_periodico_v25"
    private const val IMMEDIATE_WORK = "portal_conductores_diagnosticos_ahora_v25"

    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val manager = WorkManager.getInstance(context.applicationContext)
        val periodic = PeriodicWorkRequestBuilder<OfflineDiagnosticWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP leaves an already enqueued periodic chain untouched, so calling schedule again does
        // not restart its 15-minute timer.
        manager.enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, periodic)
        val immediate = OneTimeWorkRequestBuilder<OfflineDiagnosticWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // While an earlier immediate request is still pending or running, KEEP ignores this one,
        // so repeated calls cannot stack extra runs.
        manager.enqueueUniqueWork(IMMEDIATE_WORK, ExistingWorkPolicy.KEEP, immediate)
    }
}
