/*
 * Queues OfflineSyncWorker runs through WorkManager, each gated on a connected network: a periodic
 * job every 15 minutes and a one-time job, both under fixed unique names so repeated calls do not
 * stack copies. When the worker returns retry, WorkManager waits 30 seconds, then lengthens the
 * wait exponentially.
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

/**
 * Agenda la sincronización del outbox offline con WorkManager:
 * un trabajo inmediato (o diferido) y una recuperación periódica cada 15 minutos,
 * ambos solo con red disponible.
 */
object OfflineSyncScheduler {
    private const val UNIQUE_WORK = "portal_conductores_offline_sync"
    private const val PERIODIC_WORK = "portal_conductores_offline_recovery_15m"

    fun schedule(context: Context, initialDelayMs: Long = 0L) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val immediate = OneTimeWorkRequestBuilder<OfflineSyncWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .apply {
                // A delay of zero or less adds no initial delay, so the job may run as soon as the
                // network is up.
                if (initialDelayMs > 0L) {
                    setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS)
                }
            }
            .build()

        val periodic = PeriodicWorkRequestBuilder<OfflineSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()

        val workManager = WorkManager.getInstance(context.applicationContext)
        workManager.enqueueUniquePeriodicWork(
            PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            periodic
        )
        // Under KEEP, a one-time job of this name that is still pending or running causes this
        // request, and its delay, to be dropped.
        workManager.enqueueUniqueWork(
            UNIQUE_WORK,
            ExistingWorkPolicy.KEEP,
            immediate
        )
    }
}
